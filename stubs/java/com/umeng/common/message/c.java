/*
 * Stand-in for the push service's client (see README): finds the app's resources by name.
 */
package com.umeng.common.message;

import android.content.Context;

public class c {

	private final Context mContext;

	private c(Context context) {
		mContext = context;
	}

	public static c a(Context context) {
		return new c(context);
	}

	/**
	 * The id of the drawable of that name, -1 when there is none.
	 */
	public int c(String name) {
		int id = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
		return id == 0 ? -1 : id;
	}
}
