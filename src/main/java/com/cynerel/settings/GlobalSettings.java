/*
 * Keeps app settings and the logged-in user's session in one private SharedPreferences file
 * through paired static save and get methods. Each method opens the file and commits at once, and
 * each read falls back to a fixed default when its key is absent. A separate group of methods
 * sends asynchronous GET requests for update, config, ad, VIP and order data through one shared
 * AsyncHttpClient, and results reach the caller's response handler. Login state is derived from
 * the stored name and token, and logoutUser clears them, resets related flags and deletes the
 * cached avatar. getUserAvatar loads the avatar from that cache or downloads and caches it, then
 * posts the result to a Handler.
 */
package com.cynerel.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.cynerel.util.FileUtil;
import com.cynerel.util.InternetHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so the class is used without instances; the only shared object is the
 * HTTP client below.
 */
public class GlobalSettings {

	/**
	 * 手动同步，手动下载
	 */
	public static final int OFFLINE_MANUAL = 1;

	/**
	 * wify环境下自动同步，手动下载
	 */
	public static final int OFFLINE_WIFI = 2;

	/**
	 * 任何网络环境下自动同步，自动下载
	 */
	public static final int OFFLINE_ALL_NETWORK = 3;

	/**
	 * android 版本 URL
	 */
	public static final String URL_CHECK_UPDATE = "http://www.reader-portal.example/mobilesource/goal/app.config.php";

	/**
	 * 意见反馈 URL
	 */
	public static final String URL_FEEDBACK = "http://www.reader-portal.example/resources/feedback.php";

	/**
	 * 配置信息下载地址
	 */
	public static final String URL_DOWN_CONFIG = "http://www.reader-portal.example/mobilesource/goal/android_ireader_config.json";
	
	/**
	 * 产品推荐
	 */
	public static final String URL_PRODUCT_RECOMMEND = "http://stats.reader-portal.example:42415/mobilesource/recommend.html";


	/**
	 * 新用户注册URL
	 */
	public static final String URL_SIGNUP = "https://www.reader-portal.example/mobile/register";

	/**
	 * 用户登录URL
	 */
	public static final String URL_LOGIN = "https://www.reader-portal.example/mobile/login";
	
	/**
	 * 用户登录获取salt
	 */
	public static final String URL_LOGIN_GET_SALT = "https://www.reader-portal.example/mobile/get_salt";

	/**
	 * 用户头像URL
	 */
	public static final String URL_USER_AVATAR = "http://images.reader-portal.example/users/";

	/**
	 * Preference key for the flag read by isNotShowAD, which defaults to true and which logoutUser
	 * writes back as true.
	 */
	public static final String AUTO_AD_SETTING = "autoad";
	/**
	 * Preference key for the sync flag; it reads as true when unset and logoutUser resets it to
	 * true.
	 */
	public static final String AUTO_SYN_SETTING = "autosyn";
	/**
	 * Preference key for the auto-update flag, which reads as true until saveIsAutoUpdate stores
	 * false.
	 */
	public static final String AUTO_UPDATE_SETTING = "autoupdate";
	public static final String PLATFORM = "android";
	/**
	 * Preference key meant to hold one of the OFFLINE_* ints; saveOfflineMethod stores any int
	 * without checking it against the three values.
	 */
	public static final String OFFLINE_SETTING = "offlinemethod";
	/**
	 * Same file name as XingYunLocalSP, so keys written by either class share one namespace and
	 * must not collide.
	 */
	private static final String SETTINGS_FILE_NAME = "com.nfzm.reader";
	/**
	 * One client reused by every request method below, so a header set on it applies to all of
	 * them.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Stores an int under a key the caller chooses; commit writes synchronously, so the value is
	 * on disk when this returns.
	 */
	public static void saveFontSize(Context context, String key, int size) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, size);
		editor.commit();
	}

	public static int getFontSize(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		// Returns 0 when the key was never saved, so callers must treat 0 as unset rather than as
		// a real size.
		return settings.getInt(key, 0);
	}

	public static void saveOfflineMethod(Context context, int method) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(OFFLINE_SETTING, method);
		editor.commit();
	}

	public static int getOfflineMethod(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		// When nothing was saved this reports OFFLINE_WIFI rather than 0, so a fresh install
		// starts in the Wi-Fi mode.
		return settings.getInt(OFFLINE_SETTING, OFFLINE_WIFI);
	}

	public static void saveIsAutoUpdate(Context context, boolean isAutoUpdate) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(AUTO_UPDATE_SETTING, isAutoUpdate);
		editor.commit();
	}

	public static boolean isAutoUpdate(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so auto update is on until false is saved.
		return settings.getBoolean(AUTO_UPDATE_SETTING, true);
	}

	public static void saveIsSyn(Context context, boolean isSyn) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(AUTO_SYN_SETTING, isSyn);
		editor.commit();
	}

	public static boolean isSyn(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		// Defaults to true when unset, the same value logoutUser writes.
		return settings.getBoolean(AUTO_SYN_SETTING, true);
	}

	public static void saveIsNotShowAD(Context context, boolean isAd) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(AUTO_AD_SETTING, isAd);
		editor.commit();
	}

	public static boolean isNotShowAD(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		// Defaults to true when unset, matching what logoutUser writes back.
		return settings.getBoolean(AUTO_AD_SETTING, true);
	}

	/**
	 * Asynchronous GET: this returns at once, and the response arrives only through the handler
	 * callbacks.
	 */
	public static void checkUpdate(RequestParams params,
			AsyncHttpResponseHandler handler) {
		// The user agent is set on the shared client before each request, so every request method
		// sends the same identity string.
		client.setUserAgent("android ireader");
		client.get(URL_CHECK_UPDATE, params, handler);
	}

	public static void checkConfig(RequestParams params,
			AsyncHttpResponseHandler handler) {
		client.setUserAgent("android ireader");
		client.get(URL_DOWN_CONFIG, params, handler);
	}

	public static void checkAD(RequestParams params,
			AsyncHttpResponseHandler handler) {
		client.setUserAgent("android ireader");
		// Same pattern as checkUpdate, but the address comes from InternetHandler; checkVip and
		// getOrderID work the same way.
		client.get(InternetHandler.getAdConfig, params, handler);
	}

	public static void checkVip(RequestParams params,
			AsyncHttpResponseHandler handler) {
		client.setUserAgent("android ireader");
		client.get(InternetHandler.GetDeviceInfo, params, handler);
	}

	public static void getOrderID(RequestParams params,
			AsyncHttpResponseHandler handler) {
		client.setUserAgent("android ireader");
		client.get(InternetHandler.GetOrderID, params, handler);
	}

	/**
	 * 保存最新版本信息
	 * 
	 * @param context
	 * @param version
	 *            版本号
	 * @param verUrl
	 *            下载地址
	 * @param features
	 *            版本新特性
	 * @param updatable
	 *            是否可以升级
	 */
	public static void saveNewVersionInfo(Context context, String version,
			String verUrl, String features, boolean updatable) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// A null or empty string is skipped, so a partial response keeps the previously stored
		// value for that field instead of blanking it.
		if (version != null && !version.equals("")) {
			editor.putString("version", version);
		}

		if (verUrl != null && !verUrl.equals("")) {
			editor.putString("version_url", verUrl);
		}

		if (features != null && !features.equals("")) {
			editor.putString("features", features);
		}

		// The updatable flag is written on every call, unlike the three strings above.
		editor.putBoolean("updatable", updatable);

		editor.commit();
	}

	/**
	 * 获取最新版本信息
	 * 
	 * @param context
	 * @return
	 */
	public static Map<String, Object> getNewVersionInfo(Context context) {
		// Reads back what saveNewVersionInfo stored into a new map with String entries version,
		// version_url and features plus a Boolean updatable. Missing entries come back as empty
		// strings and false rather than null.
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);

		String version = settings.getString("version", "");
		String verUrl = settings.getString("version_url", "");
		String features = settings.getString("features", "");
		boolean updatable = settings.getBoolean("updatable", false);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("version", version);
		map.put("version_url", verUrl);
		map.put("features", features);
		map.put("updatable", updatable);

		return map;
	}

	/**
	 * 保存是否完成下载的状态(true表示已完成下载)
	 */
	public static void saveIsFinishDownload(Context context, boolean isFinish) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("finishDownload", isFinish);
		editor.commit();
	}

	/**
	 * 获取是否完成下载的状态
	 */
	public static boolean getIsFinishDownload(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		// Defaults to false, so an absent entry counts as an unfinished download.
		return settings.getBoolean("finishDownload", false);
	}

	// 存储登录用户名
	public static void saveLoginName(Context context, String loginname) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("loginname", loginname);
		editor.commit();
	}

	// 获取登录用户名
	public static String getLoginName(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		// An empty string means no user is stored, and isUserLogin relies on that.
		return settings.getString("loginname", "");
	}

	// 获取有效期
	public static String getExpireTime(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getString("ExpireTime", "");
	}

	// 存储有效期
	public static void saveExpireTime(Context context, String mExpireTime) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ExpireTime", mExpireTime);
		editor.commit();
	}

	// 获取1个月有效期价格
	public static String getOneMonthPrice(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		// Returns a built-in price string when nothing was stored; the three-month and yearly
		// getters do the same with their own defaults.
		return settings.getString("OneMonthPrice", "3.00");
	}

	// 存储1个月有效期价格
	public static void saveOneMonthPrice(Context context, String mOneMonthPrice) {
		// Null or empty prices are ignored, so a blank server value leaves the last stored price,
		// or the default, in place.
		if (mOneMonthPrice != null && !mOneMonthPrice.equals("")) {
			SharedPreferences settings = context.getSharedPreferences(
					SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("OneMonthPrice", mOneMonthPrice);
			editor.commit();
		}
	}

	// 获取3个月有效期价格
	public static String getThreeMonthPrice(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getString("ThreeMonthPrice", "8.00");
	}

	// 存储3个月有效期价格
	public static void saveThreeMonthPrice(Context context,
			String mThreeMonthPrice) {
		if (mThreeMonthPrice != null && !mThreeMonthPrice.equals("")) {
			SharedPreferences settings = context.getSharedPreferences(
					SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("ThreeMonthPrice", mThreeMonthPrice);
			editor.commit();
		}
	}

	// 获取12个月有效期价格
	public static String getOneYearPrice(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getString("OneYearPrice", "30.00");
	}

	// 存储12个月有效期价格
	public static void saveOneYearPrice(Context context, String mOneYearPrice) {
		if (mOneYearPrice != null && !mOneYearPrice.equals("")) {
			SharedPreferences settings = context.getSharedPreferences(
					SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("OneYearPrice", mOneYearPrice);
			editor.commit();
		}
	}

	// 存储ShareModel
	public static void saveShareModel(Context context, String mShareModel) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ShareModel", mShareModel);
		editor.commit();
	}

	// 获取ShareModel
	public static String getShareModel(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		// Defaults to the string "0" rather than an empty string.
		return settings.getString("ShareModel", "0");
	}

	// 存储usertoken
	public static void saveUserToken(Context context, String usertoken) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("usertoken", usertoken);
		editor.commit();
	}

	// 获取usertoken
	public static String getUserToken(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		// Empty when nobody is logged in; logoutUser writes the empty string here.
		return settings.getString("usertoken", "");
	}

	// 获取email
	public static String getEmail(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getString("email", "");
	}

	// 存储email
	public static void saveEmail(Context context, String email) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("email", email);
		editor.commit();
	}

	// 获取UserName
	public static String getUserName(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getString("username", "");
	}

	// 存储username
	public static void saveUserName(Context context, String username) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", username);
		editor.commit();
	}

	// 存储userid
	public static void saveUserID(Context context, String userid) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("userid", userid);
		editor.commit();
	}

	// 获取userid
	public static String getUserID(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getString("userid", "");
	}

	/**
	 * The category ID itself is the preference key, so it shares a namespace with every fixed key
	 * in this file and in XingYunLocalSP. An ID that was never saved yields an empty string.
	 */
	public static String getUpdateTimeByCatID(Context context, String CatID) {
		SharedPreferences sp = context.getSharedPreferences(SETTINGS_FILE_NAME,
				Context.MODE_PRIVATE);

		return sp.getString(CatID, "");
	}

	public static void saveUpdateTimeByCatID(Context context, String CatID,
			String time) {
		// If either argument is null the write is skipped and any earlier time stays; an empty
		// time is still stored.
		if ((CatID != null) && (time != null)) {
			SharedPreferences sp = context.getSharedPreferences(
					SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
			sp.edit().putString(CatID, time).commit();
		}
	}

	/**
	 * 判断是否为会员
	 * 
	 * @param mContext
	 * @return
	 */
	public static boolean isVip(Context mContext) {
		SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_FILE_NAME,
				Context.MODE_PRIVATE);
		// Defaults to false, the same value logoutUser writes.
		return sp.getBoolean("isVip", false);
	}

	public static void saveVip(Context mContext, boolean isVip) {
		SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("isVip", isVip);
		e.commit();
	}

	/**
	 * 保存引导提示是否为第一次出现
	 * 
	 * @param mContext
	 * @param isFirstTime
	 */
	public static void saveTipsPreferences(Context mContext, boolean isFirstTime) {
		SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("isFirstTime", isFirstTime);
		e.commit();
	}

	/**
	 * 获取引导提示是否为第一次出现
	 * 
	 * @param mContext
	 * @return
	 */
	public static boolean getTipsPreferences(Context mContext) {
		SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_FILE_NAME,
				Context.MODE_PRIVATE);
		// Defaults to true, so the tips count as first-time until false is saved.
		return sp.getBoolean("isFirstTime", true);
	}

	public static void saveCollectionID(Context mContext, int collection_id) {
		SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putInt("collection_id", collection_id);
		e.commit();
	}

	public static int getCollectionID(Context mContext) {
		SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_FILE_NAME,
				Context.MODE_PRIVATE);
		// Returns 0 when unset; logoutUser also writes 0, so 0 stands for no collection.
		return sp.getInt("collection_id", 0);
	}

	/**
	 * 登录用户等待删除或未同步
	 * 
	 * @param mContext
	 * @param collection_id
	 */
	public static void saveWaitSyn(Context mContext, String collection_id) {
		// Stores one string under a fixed key, replacing any earlier value rather than appending
		// to it.
		SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putString("WaitSynDel", collection_id);
		e.commit();
	}

	public static String getWaitSyn(Context mContext) {
		SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_FILE_NAME,
				Context.MODE_PRIVATE);
		return sp.getString("WaitSynDel", "");
	}

	public static void saveFirstLoad(Context mContext, boolean isFirstLoad) {
		SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("isFirstLoad", isFirstLoad);
		e.commit();
	}

	public static boolean getFirstLoad(Context mContext) {
		SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_FILE_NAME,
				Context.MODE_PRIVATE);
		// Defaults to true until saveFirstLoad(false) is called.
		return sp.getBoolean("isFirstLoad", true);
	}

	/**
	 * 该值记录软件是否第一次启动
	 * 
	 * @param mContext
	 * @param isFirstStart
	 */
	public static void saveAPPStatus(Context mContext, boolean isFirstStart) {
		SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("isFirstStart", isFirstStart);
		e.commit();
	}

	public static boolean getAPPStatus(Context mContext) {
		SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_FILE_NAME,
				Context.MODE_PRIVATE);
		// Defaults to true, so a launch with no stored entry reads as a first start.
		return sp.getBoolean("isFirstStart", true);
	}

	/**
	 * 用户是否登录
	 * 
	 * @param context
	 * 
	 * @return
	 */
	public static boolean isUserLogin(Context context) {
		// A user counts as logged in only when both the login name and the token are non-empty. A
		// stored name without a token, or a token without a name, reads as logged out.
		boolean isLogin = false;

		String loginname = getLoginName(context);
		String usertoken = getUserToken(context);

		if (loginname != null && !loginname.equals("") && usertoken != null
				&& !usertoken.equals("")) {
			isLogin = true;
		}

		return isLogin;
	}

	/**
	 * 注销用户：清空登录信息并删除缓存的头像
	 * 
	 * @param context
	 */
	public static void logoutUser(Context context) {
		// The avatar file name must be built before saveUserID clears the ID. After that call the
		// name would become "u.jpg" and the cached file would not be found.
		String avatarName = "u" + getUserID(context) + ".jpg";

		// Clearing the name and token is what makes isUserLogin return false afterwards.
		saveLoginName(context, "");
		saveUserID(context, "");
		saveUserToken(context, "");
		
		//记录广告显示信息
		saveIsNotShowAD(context, true);
		
		//记录同步信息
		saveIsSyn(context, true);
		
		//记录VIP信息
		saveVip(context, false);
		
		// The expiry is cleared to an empty string, the same value getExpireTime returns when
		// unset.
		saveExpireTime(context, "");
		
		//记录个人收藏ID信息
		saveCollectionID(context, 0);

		// Same cache path that getUserAvatar writes to; if the file is missing, deletion is simply
		// skipped.
		String sdString = Environment.getExternalStorageDirectory()
				+ File.separator + "CynerelCach" + File.separator + avatarName;

		File ff = new File(sdString);
		if (ff.exists()) {
			ff.delete();
		}
	}

	/**
	 * 获取用户头像，结果通过handler发送
	 * 
	 * @param userID
	 * @param handler
	 */
	public static void getUserAvatar(final String userID, final Handler handler) {
		// Runs network and file I/O on the calling thread, so it must be called off the UI thread.
		// The result goes to handler rather than being returned.
		Bitmap bitmap = null;

		String avatarName = "u" + userID + ".jpg";

		String sdString = Environment.getExternalStorageDirectory()
				+ File.separator + "CynerelCach" + File.separator + avatarName;

		// A cached file skips the download, and its decode result is sent as is, even when
		// decoding gives null.
		if (FileUtil.checkFileExistence(avatarName)) {
			bitmap = BitmapFactory.decodeFile(sdString);
		} else {
			try {
				// The download folder is the user ID minus its last three characters, plus one.
				// For example, "12345" gives prefix "12", folder "13" and a path ending in
				// "13/u12345.jpg". IDs of three characters or fewer throw here and are caught
				// below.
				int index = userID.length() - 3;
				String prefix = userID.substring(0, index);

				int startIndex = Integer.parseInt(prefix) + 1;

				String startIndexString = String.valueOf(startIndex);

				String path = URL_USER_AVATAR + startIndexString + "/u" + userID
						+ ".jpg";

				System.out.println("user avatar url:" + path);

				// getInputStream returns null for a non-200 response; getByteArray then fails on
				// it, and the error is caught below like any other.
				InputStream input = getInputStream(path);

				byte[] datas = getByteArray(input);
				bitmap = BitmapFactory.decodeByteArray(datas, 0, datas.length);
				// Bytes that do not decode to an image become an exception, so nothing is written
				// to the cache.
				if (bitmap == null) {
					throw new IOException("not an image: " + path);
				}

				File file = new File(sdString);
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);

				// The bitmap is re-encoded as JPEG at quality 100 rather than saved as the
				// downloaded bytes.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

				// 刷新并关闭输出流
				fos.flush();
				fos.close();

			} catch (Exception ex) {
				// Any failure leaves bitmap null, and the message below is still sent.
				ex.printStackTrace();
			}
		}

		// Each call sends one message with what 1221, whose obj is the Bitmap or null, so the
		// receiver must check for null.
		Message msg = new Message();
		msg.what = 1221;
		msg.obj = bitmap;
		handler.sendMessage(msg);
	}

	/**
	 * 读取输入流的全部字节并关闭流
	 * 
	 * @param in
	 * @return
	 * @throws Exception
	 */
	public static byte[] getByteArray(InputStream in) throws Exception {
		// Copies the stream in 1024-byte chunks until read returns -1, and the finally block
		// closes both streams even if reading throws. A null stream throws NullPointerException.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;

		try {
			while ((len = in.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
		} finally {
			outStream.close();
			in.close();
		}

		// toByteArray still works after close, because closing a ByteArrayOutputStream has no
		// effect.
		return outStream.toByteArray();
	}

	// returns the ImageInputStream, or null if the response code is not 200
	private static InputStream getInputStream(String urlString)
			throws IOException {

		// Stays null unless the response code is 200. A malformed URL is caught and also yields
		// null, while other IOExceptions reach the caller.
		InputStream input = null;

		try {
			URL url = new URL(urlString);
			System.out.println("getting inputStream");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Asks the server to close the connection after the response, and sends the same user
			// agent as the asynchronous requests.
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("User-Agent", "android ireader");

			// Only the connect timeout is set, at 6 seconds; reads use the connection's default.
			conn.setConnectTimeout(6 * 1000);
			// getResponseMessage sends the request and reads the status line; getResponseCode then
			// reuses that response.
			conn.getResponseMessage();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				input = conn.getInputStream();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return input;
	}

}
