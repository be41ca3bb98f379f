/*
 * Stand-in for the push service's client (see README): no push server reaches this machine; it
 * keeps the settings the app makes and hands a tapped notification to the click handler.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {

	private static PushAgent sInstance;

	private boolean mEnabled;
	private int mStartHour;
	private int mStartMinute;
	private int mEndHour;
	private int mEndMinute;
	private UHandler mClickHandler;

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent();
		}
		return sInstance;
	}

	public void enable() {
		mEnabled = true;
	}

	/**
	 * Notifications between the start and the end time come without sound, vibration or light.
	 */
	public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
		mStartHour = startHour;
		mStartMinute = startMinute;
		mEndHour = endHour;
		mEndMinute = endMinute;
	}

	public void setDebugMode(boolean debug) {
	}

	public void setNotificationClickHandler(UHandler handler) {
		mClickHandler = handler;
	}

	public UHandler getNotificationClickHandler() {
		return mClickHandler;
	}

	public void addAlias(String alias, String type) {
		Log.i("PushAgent", "alias " + type + ":" + alias + (mEnabled ? "" : " (push disabled)"));
	}

	/** No-disturb start hour. */
	public int a() {
		return mStartHour;
	}

	/** No-disturb start minute. */
	public int b() {
		return mStartMinute;
	}

	/** No-disturb end hour. */
	public int c() {
		return mEndHour;
	}

	/** No-disturb end minute. */
	public int d() {
		return mEndMinute;
	}
}
