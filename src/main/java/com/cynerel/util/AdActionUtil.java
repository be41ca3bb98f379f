/*
 * Shows ads in a WebView or an ImageView and handles clicks on them. Each show method first checks
 * isAvailable. It then uses the image file cached for the ad URL, or downloads and saves the image
 * before showing it, and records a "display" analytics event. Clicks or touches go to topAdAction,
 * which records a "click" event and opens the ad link in a browser.
 */
package com.cynerel.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.cynerel.model.AdConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;

public class AdActionUtil {

	public static void topAdAction(Context context, AdConfig topAdConfig,
			String ad_type) {

		// With no context or no config, nothing is recorded and nothing is opened.
		if (context == null || topAdConfig == null) {
			return;
		}

		MobclickAgent.onEvent(context, topAdConfig.id, "click");

		// Without a network the click is still recorded, but the link is not opened.
		if (InternetHandler.isNetworkAvailable(context)) {
			String link = topAdConfig.link;
			if (null != link && !link.equals("")) {
				try {
					// 用浏览器打开广告链接
					Uri u = Uri.parse(topAdConfig.link);
					Intent i = new Intent(Intent.ACTION_VIEW, u);
					context.startActivity(i);
				} catch (Exception e) {
					// A failure such as no app being able to open the link is printed and
					// swallowed, so the click handler does not throw.
					e.printStackTrace();
				}
			}
		}
	}

	public static void showAdvertisement(final Context mContext,
			final WebView mWVAD, final AdConfig mAdConfig) {

		// An unavailable ad leaves the WebView untouched, so it keeps whatever visibility and
		// content it already had.
		boolean isAdAvailable = isAvailable(mAdConfig);
		if (isAdAvailable) {
			// 获取指定图片的文件
			final File mFile = ImageFileCache.checkFileExistence(mAdConfig.url);
			// 文件是否存在
			if (mFile.exists()) {
				// 显示指定图片的广告
				mWVAD.loadDataWithBaseURL(
						null,
						CSSUtil.getGifAdHtml("file:///" + mFile.getPath()),
						"text/html", "utf-8", null);
				mWVAD.setVisibility(View.VISIBLE);
				MobclickAgent.onEvent(mContext, mAdConfig.id, "display");
			} else {
				// The callback saves the downloaded bytes through saveFileStream and then displays
				// from mFile's path, which was computed before the download started.
				ImageFileCache.getDrawableAsync(mAdConfig.url,
						new ImageFileCache.ImageCallBack() {
							@Override
							public void onComplete(String url, byte[] datas) {
								// 储存下载的广告图片
								ImageFileCache.saveFileStream(datas, url);
								// 显示指定图片的广告
								mWVAD.loadDataWithBaseURL(null, CSSUtil
										.getGifAdHtml("file:///"
												+ mFile.getPath()),
										"text/html", "utf-8", null);
								mWVAD.setVisibility(View.VISIBLE);
								MobclickAgent.onEvent(mContext,
										mAdConfig.id, "display");
							}
						});
			}
			// 广告加监听功能，用户点击后会跳到相关页面
			mWVAD.setOnTouchListener(new View.OnTouchListener() {
				// 用户点击事件监听
				public boolean onTouch(View v, MotionEvent event) {
					// 触摸刚刚开始
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						AdActionUtil.topAdAction(mContext, mAdConfig,
								mAdConfig.id);
					}
					// Returning false leaves the event unconsumed, so the WebView still handles
					// its own touches; the ad opens on ACTION_DOWN, not on release.
					return false;
				}
			});
		}
	}

	// 以静态图片显示广告
	public static void showAdvertisement(final Context mContext,
			final ImageView mIvAD, final AdConfig mAdConfig, final int mADWidth,
			final int mADHeight) {
		// 获取广告是否可用
		boolean isAdAvailable = isAvailable(mAdConfig);
		if (isAdAvailable) {
			//获取指定图片的文件
			final File mFile = ImageFileCache.checkFileExistence(mAdConfig.url);
			//文件是否存在
			if (mFile.exists()) {
				// 显示指定图片的广告
				WeakReference<Bitmap> mWeakReference = new WeakReference<Bitmap>(
						BitmapFactory.decodeFile(mFile.getPath()));
				// decodeFile gives null for an unreadable file, so the bitmap is set only after a
				// successful decode, and the display event is recorded either way.
				if (null != mWeakReference && mWeakReference.get() != null)
					mIvAD.setImageBitmap(ImageHandler.AdjustImage(mWeakReference.get(),
							mADWidth, mADHeight));
				MobclickAgent.onEvent(mContext, mAdConfig.id, "display");
			} else {
				ImageFileCache.getDrawableAsync(mAdConfig.url,
						new ImageFileCache.ImageCallBack() {
							@Override
							public void onComplete(String url, byte[] datas) {
								// 储存下载的广告图片
								ImageFileCache.saveFileStream(datas, url);
								// 显示下载后的广告图片
								WeakReference<Bitmap> mWeakReference = new WeakReference<Bitmap>(
										BitmapFactory.decodeFile(mFile.getPath()));
								if (null != mWeakReference
										&& mWeakReference.get() != null)
									mIvAD.setImageBitmap(ImageHandler.AdjustImage(mWeakReference.get(), mADWidth, mADHeight));
								MobclickAgent.onEvent(mContext, mAdConfig.id, "display");
							}
						});
			}
		}
		// Only an available ad takes clicks that open its link.
		if (isAdAvailable) {
			mIvAD.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AdActionUtil
									.topAdAction(mContext, mAdConfig, mAdConfig.id);
						}
					});
		}
	}

	public static void hideAdvertisement(ImageView ad_close, WebView gif_ad) {
		return;
	}

	// 判断广告是否可用
	public static boolean isAvailable(AdConfig mAdConfig) {
		boolean mAvailable = false;
		// An ad is available only when both dates are set, the end date is after today, the start
		// date is before today, and the available field equals the string "true"; for example
		// "TRUE" counts as unavailable because equals is case-sensitive.
		if (mAdConfig.timeend != null
				&& TimeUtil.isAfterToday(mAdConfig.timeend)
				&& mAdConfig.timestart != null
				&& TimeUtil.isBeforeToday(mAdConfig.timestart)
				&& mAdConfig.available.equals("true")) {
			mAvailable = true;
		}
		return mAvailable;
	}

}
