/*
 * Handles the ad-config response. Each array entry becomes an AdConfig saved by id through
 * createOrUpdate, so a slot id seen again replaces its earlier row. The startpage slot is passed
 * to the callback once the loop ends.
 */
package com.cynerel.util;

import com.cynerel.model.AdConfig;
import com.cynerel.util.dao.CynerelDatabaseHelper;
import com.loopj.android.http.JsonHttpResponseHandler;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the ad slots of [{"id","url","link","timestart","timeend","available","duration"}, ...]
 * and hands on the "startpage" slot, or null when the answer has none.
 */
public class JsonADParser extends JsonHttpResponseHandler {

	private final CynerelDatabaseHelper mHelper;
	private final GetADCallBack mCallBack;

	public interface GetADCallBack {
		void onComplete(AdConfig mStartPage);
	}

	public JsonADParser(CynerelDatabaseHelper helper, GetADCallBack callBack) {
		mHelper = helper;
		mCallBack = callBack;
	}

	@Override
	public void onSuccess(JSONArray response) {
		AdConfig mStartPage = null;
		try {
			for (int i = 0; i < response.length(); i++) {
				JSONObject jo = response.getJSONObject(i);
				AdConfig ad = new AdConfig();
				ad.id = jo.getString("id");
				ad.url = jo.optString("url");
				ad.link = jo.optString("link");
				ad.timestart = jo.optString("timestart");
				ad.timeend = jo.optString("timeend");
				// Missing fields default to an empty string, an available flag of "false" and a
				// duration of 3.
				ad.available = jo.optString("available", "false");
				ad.duration = jo.optInt("duration", 3);
				mHelper.getAdConfigDao().createOrUpdate(ad);
				if (ad.id.equals("startpage")) {
					mStartPage = ad;
				}
			}
		} catch (Exception e) {
			// Any failure, such as an entry without an id, stops the loop; rows saved before it
			// stay, and onComplete still runs with whatever startpage was found so far.
			e.printStackTrace();
		}
		mCallBack.onComplete(mStartPage);
	}
}
