/*
 * Stand-in for the social sign-in service (see README): no sign-in service is reached here; a
 * binding is a token stored on the device.
 */
package com.umeng.socialize.sso;

import android.content.Intent;
import android.util.Log;

/**
 * Takes a platform's sign-in result, which comes back to the activity under its request code.
 */
public abstract class UMSsoHandler {

	public abstract int getRequestCode();

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		Log.i("UMSsoHandler", getClass().getSimpleName() + " result " + resultCode);
	}
}
