/*
 * Holds the service's endpoint URLs, each built from one base and already carrying its first query
 * parameter, and checks whether the device has a connected active network.
 */
package com.cynerel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The service's request URLs. Each already holds a query string, so callers append "&key=value".
 */
public class InternetHandler {

	/**
	 * Every endpoint below starts with this base, so changing it moves all of them at once.
	 */
	private static final String BASE = "http://www.reader-portal.example/mobile/";

	public static final String GetSaltUrl = BASE + "salt?format=xml";
	public static final String GetListByDateTimeUrl = BASE + "list_by_time?format=xml";
	public static final String GetListByCatIDUrl = BASE + "list_by_cat?format=xml";
	public static final String GetContentBaseUrl = BASE + "content?format=xml";
	public static final String GetCommentBaseUrl = BASE + "comments?op=list";
	public static final String GetFavorBaseUrl = BASE + "favorites?op=get";
	public static final String SetFavorBaseUrl = BASE + "favorites?op=set";
	public static final String GetShareCount = BASE + "share_count?op=count";
	public static final String GetDeviceInfo = BASE + "vip?format=json";
	public static final String GetOrderID = BASE + "order?format=json";
	public static final String getAdConfig = BASE + "ad_config?format=json";
	public static final String VIPGUIDE = BASE + "vip_guide?platform=android";

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, so null counts as
		// offline; a network that exists but is still connecting also reports false.
		return info != null && info.isConnected();
	}
}
