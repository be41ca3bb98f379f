/*
 * Stand-in for the social sign-in service (see README): no sign-in service is reached here; a
 * binding is a token stored on the device.
 */
package com.umeng.socialize.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * The tokens of the bound platforms, in the preferences file "umeng_socialize_oauth" under the
 * platform's name.
 */
public class OauthHelper {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("umeng_socialize_oauth", Context.MODE_PRIVATE);
	}

	public static boolean isAuthenticatedAndTokenNotExpired(Context context, SHARE_MEDIA platform) {
		return prefs(context).contains(platform.name());
	}

	public static void removeToken(Context context, SHARE_MEDIA platform) {
		prefs(context).edit().remove(platform.name()).commit();
	}
}
