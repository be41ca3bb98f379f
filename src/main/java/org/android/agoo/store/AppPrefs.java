/*
 * Keeps registration state in one private SharedPreferences file named "AppStore". It holds the
 * app key, secret and tt id, a device token with the app version it was saved under, and a backoff
 * in milliseconds. Every write uses commit, so each save completes before the method returns.
 * getDeviceToken ties the token to the app's versionCode and drops it once the installed version
 * differs from the one recorded by setDeviceToken. getNamedPrefs instead opens a separate file
 * whose name gets an ".AGOO" suffix.
 */
package org.android.agoo.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.android.agoo.log.AgooLog;

public class AppPrefs {

    private static final String prefsNameAlias = "AppStore";
    private static final String appVersionKey = "appVersion";
    private static final String appKeyKey = "app_Key";
    private static final String appSecretKey = "app_sercet";
    private static final String appTtIdKey = "app_tt_id";
    private static final String deviceTokenKey = "app_device_token";
    private static final String backoffMsKey = "backoff_ms";
    private static final String defaultPrefsName = "AppStore";
    private static final int defaultBackoffMs = 3000;

    public AppPrefs() {
    }

    public static SharedPreferences getNamedPrefs(Context context, String name) {
        return context.getSharedPreferences(name + ".AGOO", Context.MODE_PRIVATE);
    }

    /**
     * getRegistrationPrefs, getDevicePrefs and getStorePrefs open the same "AppStore" file as the
     * private getter, so a key written through one is visible through the others.
     */
    public static SharedPreferences getRegistrationPrefs(Context context) {
        return context.getSharedPreferences(defaultPrefsName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDevicePrefs(Context context) {
        return context.getSharedPreferences(defaultPrefsName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getStorePrefs(Context context) {
        return context.getSharedPreferences(defaultPrefsName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getAppPrefs(Context context) {
        return context.getSharedPreferences(defaultPrefsName, Context.MODE_PRIVATE);
    }

    /**
     * Writes an empty key, tt id and device token. The empty secret is skipped by
     * saveAppCredentials, so a previously stored secret stays.
     */
    public static void resetRegistration(Context context) {
        saveAppCredentials(context, "", "", "");
        clearDeviceToken(context);
    }

    public static final void resetBackoff(Context context) {
        // 3000 matches the default that getBackoffMs returns when nothing is stored.
        setBackoffMs(context, 3000);
    }

    public static final int getBackoffMs(Context context) {
        return getAppPrefs(context).getInt(backoffMsKey, 3000);
    }

    public static final void setBackoffMs(Context context, int ms) {
        SharedPreferences.Editor editor = getAppPrefs(context).edit();
        editor.putInt(backoffMsKey, ms);
        editor.commit();
    }

    public static String getAppKey(Context context) {
        return getAppPrefs(context).getString(appKeyKey, "");
    }

    public static String getAppTtId(Context context) {
        return getAppPrefs(context).getString(appTtIdKey, "");
    }

    public static String getAppSecret(Context context) {
        return getAppPrefs(context).getString(appSecretKey, "");
    }

    public static String getDeviceToken(Context context) {
        SharedPreferences prefs = getAppPrefs(context);
        String tk = prefs.getString(deviceTokenKey, "");
        // MIN_VALUE means no version was ever stored, so a token in that state is returned as is.
        int oldVersion = prefs.getInt(appVersionKey, Integer.MIN_VALUE);
        int newVersion = getAppVersion(context);
        // Example: a token saved under versionCode 5 with the app now at 6 is cleared and null is
        // returned, whereas a token never set comes back as an empty string.
        if (oldVersion != Integer.MIN_VALUE && oldVersion != newVersion) {
            AgooLog.debug("AppStore", "App version changed from " + oldVersion + " to " + newVersion + "; resetting registration id");
            clearDeviceToken(context);
            tk = null;
        }

        return tk;
    }

    private static void clearDeviceToken(Context context) {
        setDeviceToken(context, "");
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AgooLog.error("AppStore", "getAppVersion()", e);
            return 0;
        }
    }

    /**
     * Saving the current versionCode with the token lets getDeviceToken detect a version change
     * later. clearDeviceToken also comes through here, so clearing refreshes the stored version
     * too.
     */
    public static void setDeviceToken(Context context, String token) {
        SharedPreferences prefs = getAppPrefs(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(deviceTokenKey, token);
        editor.putInt(appVersionKey, appVersion);
        editor.commit();
    }

    public static void saveAppCredentials(Context context, String appKey, String appSecret, String ttid) {
        SharedPreferences prefs = getAppPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(appKeyKey, appKey);
        // An empty or null secret leaves any stored secret unchanged, while key and tt id are
        // always overwritten, even with empty strings.
        if (!TextUtils.isEmpty(appSecret)) {
            editor.putString(appSecretKey, appSecret);
        }

        editor.putString(appTtIdKey, ttid);
        editor.commit();
    }
}
