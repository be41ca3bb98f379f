/*
 * Records the membership answer in GlobalSettings and then notifies the optional callback, which
 * runs only after both values are saved.
 */
package com.cynerel.util;

import android.content.Context;

import com.cynerel.settings.GlobalSettings;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

/**
 * Saves the member's VIP state from {"vip":true|false,"expire_time":"yyyy-MM-dd"}; a member who is
 * not VIP keeps no expiry.
 */
public class JsonVipParser extends JsonHttpResponseHandler {

	private final Context mContext;
	private final VipCallBack mCallBack;

	public interface VipCallBack {
		void onComplete();
	}

	public JsonVipParser(Context context) {
		this(context, null);
	}

	public JsonVipParser(Context context, VipCallBack callBack) {
		mContext = context;
		mCallBack = callBack;
	}

	@Override
	public void onSuccess(JSONObject response) {
		// A missing vip field counts as not VIP, and for a member who is not VIP the expiry is
		// saved as an empty string.
		boolean isVip = response.optBoolean("vip", false);
		GlobalSettings.saveVip(mContext, isVip);
		GlobalSettings.saveExpireTime(mContext, isVip ? response.optString("expire_time", "") : "");
		if (mCallBack != null) {
			mCallBack.onComplete();
		}
	}
}
