/*
 * Stand-in for the push service's client (see README): receives a notification's click (ACTION
 * 10) or dismissal (11) and hands a click's message to PushAgent's click handler.
 */
package com.umeng.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationProxyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			UMessage msg = new UMessage(new JSONObject(intent.getStringExtra("MSG")));
			if (intent.getIntExtra("ACTION", -1) == 10) {
				UHandler handler = PushAgent.getInstance(context).getNotificationClickHandler();
				if (handler != null) {
					handler.handleMessage(context, msg);
				}
			} else {
				Log.i("NotificationProxy", "dismissed " + msg.title);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
