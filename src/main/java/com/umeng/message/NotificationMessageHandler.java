/*
 * Turns a pushed message whose display type is "notification" into a system notification.
 * showNotification registers a shared receiver for a custom action and wraps the raw message into
 * two broadcast PendingIntents, one for tap and one for dismiss. It then picks an icon and uses a
 * daily quiet window and a one-minute throttle to decide whether sound, vibration, lights and a
 * screen wake are applied. The static id, last-alert time and receiver are shared by every
 * instance in the process.
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.umeng.common.message.Log;
import com.umeng.common.message.c;
import com.umeng.message.entity.UMessage;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class NotificationMessageHandler implements UHandler {

	private static final String TAG = NotificationMessageHandler.class.getName();

	private static final long MIN_NOTIFY_INTERVAL_MS = 60000;

	/**
	 * Chosen once per process and reused for every notify call, so each new notification replaces
	 * the one before rather than stacking.
	 */
	private static int notificationId = new Random().nextInt();

	/**
	 * Null until the first alerted notification; it is read and written only outside the quiet
	 * window, to limit alerts to one per MIN_NOTIFY_INTERVAL_MS.
	 */
	private static Date lastNotifyTime;
	
	private static NotificationProxyBroadcastReceiver proxyReceiver = new NotificationProxyBroadcastReceiver();

	@Override
	public void handleMessage(Context context, UMessage msg) {
		// Messages of any other display type are ignored here.
		if ("notification".equals(msg.display_type)) {
			showNotification(context, msg);
		}
	}

	private void showNotification(Context context, UMessage msg) {

		Log.c(TAG, "notify: " + msg.getRaw().toString());
		context.registerReceiver(proxyReceiver, new IntentFilter("NotificationProxyBroadcastReceiver.NOTIFICATION_ACTION"));
		
		// Both intents carry the same action and the full raw message. The ACTION extra (10 for
		// tap, 11 for dismiss) and the distinct request codes keep the two PendingIntents apart,
		// and FLAG_UPDATE_CURRENT replaces their extras with the latest message.
		Intent clickIntent = new Intent("NotificationProxyBroadcastReceiver.NOTIFICATION_ACTION");
		
		clickIntent.putExtra("MSG", msg.getRaw().toString());
		clickIntent.putExtra("ACTION", 10);
		PendingIntent pi = PendingIntent.getBroadcast(context, 10, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent dismissIntent = new Intent("NotificationProxyBroadcastReceiver.NOTIFICATION_ACTION");
		dismissIntent.putExtra("MSG", msg.getRaw().toString());
		dismissIntent.putExtra("ACTION", 11);
		PendingIntent dpi = PendingIntent.getBroadcast(context, 11, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// -1 marks "no icon yet"; if a lookup throws or nothing is found, it stays negative and no
		// notification is posted.
		int icon = -1;
		try {
			if (msg.icon != null && !"".equals(msg.icon.trim()))
				icon  = c.a(context).c(msg.icon);
			// A negative result from the message-icon lookup falls back to the application's own
			// icon.
			if (icon < 0)
				icon = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.icon;
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (icon < 0) {
			Log.b(TAG, "cann't find icon ic_launcher which is also used for notification.");
		} else {

			try {
				NotificationCompat.Builder builder =new NotificationCompat.Builder(context);
				builder.setContentIntent(pi).setDeleteIntent(dpi)
						.setContentTitle(msg.title).setContentText(msg.text)
						.setSmallIcon(icon).setTicker(msg.ticker)
						.setAutoCancel(true);
				
				int mod = 0;

				// Current time as minutes since midnight, so 23:30 gives 1410; the window bounds
				// are built the same way from the agent's getters.
				int minutes = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
						* 60
						+ Calendar.getInstance().get(Calendar.MINUTE);
				boolean afterDisturbStart = minutes >= (PushAgent.getInstance(
						context).a() * 60 + PushAgent.getInstance(
						context).b());
				boolean beforeDisturbEnd = minutes <= (PushAgent.getInstance(
						context).c() * 60 + PushAgent.getInstance(
						context).d());
				// When the end bound is not after the start, the window wraps past midnight, so
				// membership means after start OR before end. Example: bounds 1320 and 480 make
				// withinOneDay false; 1410 >= 1320 is inside, while 600 meets neither test, so
				// alerts may play.
				boolean withinOneDay = (PushAgent.getInstance(context).c()
						* 60 + PushAgent.getInstance(context).d()) > (PushAgent
						.getInstance(context).a() * 60 + PushAgent
						.getInstance(context).b());
				boolean inDisturbTime = withinOneDay ? afterDisturbStart && beforeDisturbEnd
						: afterDisturbStart || beforeDisturbEnd;

				// Inside the window the notification still posts, but silently, and the throttle
				// clock is left alone.
				if (inDisturbTime) {
					mod = 0;
				} else {
					// Alerts play only if at least 60 s have passed since the last alerted
					// notification, so a second message 30 s later posts silently; only alerted
					// posts reset the clock.
					if (lastNotifyTime == null
							|| Calendar.getInstance().getTimeInMillis()
									- lastNotifyTime.getTime() >= MIN_NOTIFY_INTERVAL_MS) {
						mod = 0;

						if (msg.play_vibrate)
							mod |= Notification.DEFAULT_VIBRATE;
						if (msg.play_lights)
							mod |= Notification.DEFAULT_LIGHTS;

						if (msg.play_sound)
							mod |= Notification.DEFAULT_SOUND;
						lastNotifyTime = Calendar.getInstance().getTime();

						// The screen is woken only on the alerted path.
						if (msg.screen_on)
							wakeScreen(context);
					} else {
						mod = 0;
					}
				}
				
				builder.setDefaults(mod);
				Notification notification = builder.getNotification();
				
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				nm.notify(notificationId, notification);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A timed wake lock is taken only when the screen is off. acquire(10000) releases it after 10
	 * s, and ON_AFTER_RELEASE keeps the screen lit briefly after that.
	 */
	private void wakeScreen(Context context) {
		try {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn = pm.isScreenOn();
			Log.c("screen on.................................",
					"" + isScreenOn);
			if (isScreenOn == false) {
				PowerManager.WakeLock wl = pm
						.newWakeLock(
								PowerManager.SCREEN_DIM_WAKE_LOCK
										| PowerManager.ACQUIRE_CAUSES_WAKEUP
										| PowerManager.ON_AFTER_RELEASE, "MyLock");
				wl.acquire(10000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
