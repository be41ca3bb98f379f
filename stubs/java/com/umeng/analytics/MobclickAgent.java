/*
 * Stand-in for the analytics service's client (see README): events are written to the log, and
 * the online parameters are read from umeng-online-config.properties, which stands for the
 * service's console.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";
	private static final Properties sOnlineConfig = new Properties();

	/**
	 * Fetches the online parameters: here, loads them from the console file.
	 */
	public static void updateOnlineConfig(Context context) {
		InputStream in = MobclickAgent.class.getResourceAsStream("/umeng-online-config.properties");
		if (in == null) {
			return;
		}
		try {
			synchronized (sOnlineConfig) {
				sOnlineConfig.clear();
				sOnlineConfig.load(in);
			}
			in.close();
		} catch (IOException e) {
			Log.w(TAG, "online config", e);
		}
	}

	/**
	 * The online parameter's value, "" when it has none or none was fetched.
	 */
	public static String getConfigParams(Context context, String key) {
		synchronized (sOnlineConfig) {
			return sOnlineConfig.getProperty(key, "");
		}
	}

	public static void onResume(Context context) {
		Log.i(TAG, "resume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "pause " + context.getClass().getName());
	}

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.i(TAG, "event " + eventId + " " + label);
	}
}
