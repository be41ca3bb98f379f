package com.cynerel.util;

import net.pririlor.infzmreader.BuildConfig;

/**
 * Debug log lines, written only in debug builds.
 */
public class Log {

	public static void d(String tag, String msg) {
		// Release builds skip the call, so nothing is logged there.
		if (BuildConfig.DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}
}
