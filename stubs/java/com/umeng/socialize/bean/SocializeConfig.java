/*
 * Stand-in for the social sign-in service (see README): no sign-in service is reached here; a
 * binding is a token stored on the device.
 */
package com.umeng.socialize.bean;

import android.util.SparseArray;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * The sign-in handlers, found again by the request code of their result.
 */
public class SocializeConfig {

	private static final SocializeConfig sConfig = new SocializeConfig();

	private final SparseArray<UMSsoHandler> mHandlers = new SparseArray<UMSsoHandler>();

	public static SocializeConfig getSocializeConfig() {
		return sConfig;
	}

	public void setSsoHandler(UMSsoHandler handler) {
		mHandlers.put(handler.getRequestCode(), handler);
	}

	public UMSsoHandler getSsoHandler(int requestCode) {
		return mHandlers.get(requestCode);
	}
}
