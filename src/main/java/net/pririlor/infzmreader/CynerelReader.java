/*
 * Application subclass that, at startup, routes push-notification clicks to a reader screen,
 * starts a background public-salt request, and works out text-layout metrics that other code reads
 * from public static fields. onCreate stores the application context, reads the display size in
 * pixels, then calls init. In portrait, init seeds per-width font sizes on first launch and
 * computes baseWidth and padding from the chosen font size. In landscape it takes fixed values
 * from a width table. mCalculateSpace reads baseWidth, which stays 0 until init has run.
 */
package net.pririlor.infzmreader;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.cynerel.lib.AppCynerel;
import com.cynerel.reader.async.http.ContentFetcher;
import com.cynerel.settings.GlobalSettings;
import com.cynerel.settings.XingYunLocalSP;
import com.cynerel.util.GetPublicSaltAsync;
import com.umeng.message.PushAgent;
import com.umeng.message.UHandler;
import com.umeng.message.entity.UMessage;

public class CynerelReader extends AppCynerel {

	public static float spacingmult = 1f;
	public static float spacingadd = 0f;
	/**
	 * A hair space; mCalculateSpace measures its width to count how many fit into the space left
	 * on a line.
	 */
	public static String HAIR_SPACE = "\u200A";

	public static String PUBLIC_SALT = "";

	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;
	/**
	 * Set by init: 80 in portrait, a per-width table value in landscape.
	 */
	public static int adjustHeight = 0;
	public static float mDensity;
	public static float fontSize;
	public static int width = 0;
	public static int height = 0;

	public static int baseWidth = 0;
	public static int padding = 0;

	public static int landscapeImageWidth = 0;
	public static int landscapeImageHeight = 0;

	/**
	 * Image size suffix chosen by getImageStandard at the end of init.
	 */
	public static String mPictureStandard;

	/**
	 * Assigned in onCreate; getAppContext returns null before that.
	 */
	private static Context context;

	/**
	 * Chooses where a notification click goes: true opens ViewPaperActivity, false opens
	 * DetailActivity.
	 */
	private boolean mStatus = true;

	public boolean getStatus() {
		return mStatus;
	}

	public void setStatus(boolean mStatus) {
		this.mStatus = mStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Push setup comes first in onCreate, so the click handler is registered before the layout
		// work below.
		PushAgent mPushAgent = PushAgent.getInstance(this);
		// 开启推送
		mPushAgent.enable();
		// 设置免打扰模式，免打扰模式期间，即使有通知，也不会有声音和考虑
		mPushAgent.setNoDisturbMode(23, 0, 7, 0);
		// 设置Debug模式
		mPushAgent.setDebugMode(false);
		// 设置消息点击处理
		UHandler notifyClickHandler = new UHandler() {
			@Override
			public void handleMessage(Context context, UMessage msg) {
				if (getStatus()) {
					Intent i = new Intent(context, ViewPaperActivity.class);
					// Strips the "content-" prefix from the custom payload, e.g. "content-123"
					// becomes "123"; replace removes every occurrence, not only a leading one.
					i.putExtra("ID", msg.custom.replace("content-", ""));
					// The two flags are distinct single bits, so + gives the same value as |.
					// NEW_TASK is needed because the handler starts an activity from a
					// non-activity context.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							+ Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
				} else {
					Intent i = new Intent(context, DetailActivity.class);
					i.putExtra("ID", msg.custom.replace("content-", ""));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							+ Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
				}
			}
		};
		mPushAgent.setNotificationClickHandler(notifyClickHandler);

		context = getApplicationContext();

		ContentFetcher.getPublicSaltAsync(new GetPublicSaltAsync(this));

		Resources res = getApplicationContext().getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();

		SCREEN_WIDTH = metrics.widthPixels;
		SCREEN_HEIGHT = metrics.heightPixels;

		// init works from the pixel size read just above.
		init(SCREEN_WIDTH, SCREEN_HEIGHT, this);
	}

	/**
	 * Sets the static layout fields for the current orientation, then picks the image standard; an
	 * orientation other than portrait or landscape leaves every layout field unchanged.
	 */
	private void init(int width, int height, Context mContext) {
		mDensity = mContext.getResources().getDisplayMetrics().density;

		switch (mContext.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// Default sizes are seeded only on a portrait start; a first launch in landscape skips
			// this, and the flag stays set until a later portrait start.
			boolean isFirstLoad = GlobalSettings.getFirstLoad(mContext);
			if (isFirstLoad) {
				XingYunLocalSP.saveClassMapping(mContext);
				// 设置默认字体大小
				switch (width) {
				case 480:
					GlobalSettings.saveFontSize(mContext, "SfontSize", 20);
					GlobalSettings.saveFontSize(mContext, "MfontSize", 24);
					GlobalSettings.saveFontSize(mContext, "BfontSize", 28);
					break;
				case 720:
					GlobalSettings.saveFontSize(mContext, "SfontSize", 32);
					GlobalSettings.saveFontSize(mContext, "MfontSize", 36);
					GlobalSettings.saveFontSize(mContext, "BfontSize", 40);
					break;
				case 1080:
					GlobalSettings.saveFontSize(mContext, "SfontSize", 40);
					GlobalSettings.saveFontSize(mContext, "MfontSize", 44);
					GlobalSettings.saveFontSize(mContext, "BfontSize", 48);
					break;
				case 1440:
					GlobalSettings.saveFontSize(mContext, "SfontSize", 64);
					GlobalSettings.saveFontSize(mContext, "MfontSize", 72);
					GlobalSettings.saveFontSize(mContext, "BfontSize", 80);
					break;
				default:
					GlobalSettings.saveFontSize(mContext, "SfontSize", 32);
					GlobalSettings.saveFontSize(mContext, "MfontSize", 36);
					GlobalSettings.saveFontSize(mContext, "BfontSize", 40);
					break;
				}

				GlobalSettings.saveFirstLoad(mContext, false);
			}

			// A stored NfontSize of 0 counts as unset and falls back to MfontSize.
			int NfontSize = GlobalSettings.getFontSize(mContext, "NfontSize");

			if (NfontSize == 0) {
				NfontSize = GlobalSettings.getFontSize(mContext, "MfontSize");
			}
			fontSize = NfontSize;
			// Example at width 1080 and fontSize 44: mFontCount = 24, baseWidth = 22 * 44 = 968,
			// padding = (1080 - 968 - 22) >> 1 = 45.
			int mFontCount = (int) (width / fontSize);
			baseWidth = (mFontCount - 2) * (int) fontSize;
			adjustHeight = 80;
			padding = ((int) ((width - baseWidth - (fontSize / 2)))) >> 1;

			landscapeImageWidth = (int) (baseWidth - 10 * mDensity);
			// Height is two thirds of the image width, with integer division; e.g. baseWidth 968
			// and density 3 give width 938 and height (938 / 3) * 2 = 624.
			landscapeImageHeight = (((int) (baseWidth - 10 * mDensity)) / 3) * 2;
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			// Landscape ignores stored font sizes and matches exact pixel widths only; 1776 and
			// 1920 share one entry, and any other width gets the default.
			switch (width) {
			case 320:
				fontSize = 10;
				adjustHeight = 80;
				padding = 16;
				baseWidth = 200;
				break;
			case 480:
				fontSize = 14;
				adjustHeight = 90;
				padding = 16;
				baseWidth = 280;
				break;
			case 1280:
				fontSize = 30;
				adjustHeight = 60;
				padding = 12;
				baseWidth = 585;
				break;
			case 800:
				fontSize = 18;
				adjustHeight = 50;
				padding = 15;
				baseWidth = 369;
				break;
			case 1776:
			case 1920:
				fontSize = 44;
				adjustHeight = 100;
				padding = 29;
				baseWidth = 902;
				break;
			default:
				fontSize = 22;
				adjustHeight = 100;
				padding = 15;
				baseWidth = 440;
				break;
			}
			break;
		}

		mPictureStandard = getImageStandard();
	}

	@Override
	public String getImageStandard() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		int mMemory = activityManager.getMemoryClass();
		// 按应用可用内存选择图片规格
		return mMemory > 96 ? "@660x440" : mMemory > 64 ? "@543x362"
				: mMemory > 32 ? "@543x362" : mMemory > 24 ? "@312x208"
						: mMemory > 16 ? "@312x208" : "@312x208";
	}

	public static Context getAppContext() {
		return CynerelReader.context;
	}

	/**
	 * Counts the hair spaces that fill the gap between mRequireX and baseWidth, truncated toward
	 * zero; e.g. baseWidth 968, mRequireX 900 and a space 2.5 wide give 27. The result is negative
	 * when mRequireX exceeds baseWidth.
	 */
	public static int mCalculateSpace(float mRequireX, TextPaint workPaint) {
		float mSpaceWidth = workPaint.measureText(HAIR_SPACE);
		return (int) ((baseWidth - mRequireX) / mSpaceWidth);
	}
}
