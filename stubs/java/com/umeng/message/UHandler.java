/*
 * Stand-in for the push service's client (see README): handles one push message.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public interface UHandler {
	void handleMessage(Context context, UMessage msg);
}
