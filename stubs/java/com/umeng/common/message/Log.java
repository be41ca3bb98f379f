/*
 * Stand-in for the push service's client (see README): its log lines.
 */
package com.umeng.common.message;

public class Log {

	public static void b(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void c(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
