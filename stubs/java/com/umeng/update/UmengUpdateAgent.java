/*
 * Stand-in for the update service's client (see README): there is no update service here, so a
 * check finds no update.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	private static boolean sUpdateOnlyWifi = true;

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
		sUpdateOnlyWifi = updateOnlyWifi;
	}

	public static void update(Context context) {
		Log.i("UmengUpdateAgent", "no update found (wifi only: " + sUpdateOnlyWifi + ")");
	}
}
