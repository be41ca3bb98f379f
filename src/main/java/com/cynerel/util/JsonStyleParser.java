package com.cynerel.util;

import android.content.Context;

import com.cynerel.settings.XingYunLocalSP;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Saves the styles config {"h1":{...}, ".author":{...}, ...}: each tag or class name with its
 * style object, as XingYunLocalSP.saveClassMapping(Context) writes the defaults.
 */
public class JsonStyleParser extends JsonHttpResponseHandler {

	private final Context mContext;

	public JsonStyleParser(Context context, int screenWidth, int screenHeight) {
		mContext = context;
	}

	@Override
	public void onSuccess(JSONObject response) {
		// Names the answer leaves out keep whatever style was saved for them before.
		Iterator<String> keys = response.keys();
		while (keys.hasNext()) {
			String name = keys.next();
			// Each style object is stored as its JSON text under its tag or class name.
			XingYunLocalSP.saveClassMapping(mContext, name, response.opt(name).toString());
		}
	}
}
