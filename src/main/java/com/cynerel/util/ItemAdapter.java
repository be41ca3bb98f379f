/*
 * Builds the rows of a channel list in code, without layout files: an optional advertisement row
 * first, then one row per article. Positions are shifted by adRows(), which is 1 only when an ad
 * config is given and AdActionUtil reports it available, so every lookup in mContents subtracts
 * it. Article rows are recycled through a ViewHolder kept in the frame's tag, and their images
 * load through the supplied ImageLoader with the supplied options.
 */
package com.cynerel.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynerel.model.AdConfig;
import com.cynerel.model.SimplifyContent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.pririlor.infzmreader.CynerelReader;

/**
 * A channel's rows: each a frame of the article image with its text panel as the second child,
 * as ParallaxListView pushes it. An available ad config adds an ad row at the top.
 */
public class ItemAdapter extends BaseAdapter {

	private static final String MEDIA_URL = "http://images.newsreader.example/medias/";

	private final Context mContext;
	private final List<SimplifyContent> mContents;
	private final ImageLoader mImageLoader;
	private final DisplayImageOptions mOptions;
	private final AdConfig mAdConfig;

	public ItemAdapter(Context context, List<SimplifyContent> contents,
			ImageLoader imageLoader, DisplayImageOptions options) {
		this(context, contents, imageLoader, options, null);
	}

	public ItemAdapter(Context context, List<SimplifyContent> contents,
			ImageLoader imageLoader, DisplayImageOptions options, AdConfig adConfig) {
		mContext = context;
		mContents = contents;
		mImageLoader = imageLoader;
		mOptions = options;
		mAdConfig = adConfig;
	}

	private int adRows() {
		// Computed afresh on every call, so isAvailable is asked again each time; with no config,
		// the list is the articles alone.
		return mAdConfig != null && AdActionUtil.isAvailable(mAdConfig) ? 1 : 0;
	}

	@Override
	public int getCount() {
		return mContents.size() + adRows();
	}

	@Override
	public Object getItem(int position) {
		// Example: with an ad row, position 0 returns the AdConfig and position 3 returns
		// mContents.get(2).
		return position < adRows() ? mAdConfig : mContents.get(position - adRows());
	}

	@Override
	public long getItemId(int position) {
		// The ad row gets -1; an article's id is parsed from its text id, so an id that is not a
		// number throws NumberFormatException.
		return position < adRows() ? -1 : Long.parseLong(mContents.get(position - adRows()).id);
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep the ad ImageView from being handed back as convertView for an
		// article row, whose ViewHolder tag it lacks.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position < adRows() ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < adRows()) {
			// A fresh ad view is made on every call and convertView is ignored; its height is a
			// quarter of the screen width, e.g. 180 px on a 720 px screen.
			ImageView mAdView = new ImageView(mContext);
			int mHeight = CynerelReader.SCREEN_WIDTH / 4;
			mAdView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, mHeight));
			mAdView.setScaleType(ImageView.ScaleType.FIT_XY);
			AdActionUtil.showAdvertisement(mContext, mAdView, mAdConfig,
					CynerelReader.SCREEN_WIDTH, mHeight);
			return mAdView;
		}
		ViewHolder holder;
		if (convertView == null) {
			FrameLayout mFrame = new FrameLayout(mContext);
			mFrame.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ParallaxListView.ITEM_HEIGHT));
			holder = new ViewHolder();
			holder.image = new ImageView(mContext);
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The image is two thirds of the screen width tall, e.g. 720 / 3 * 2 = 480 px, inside
			// a frame of ParallaxListView.ITEM_HEIGHT.
			mFrame.addView(holder.image, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, CynerelReader.SCREEN_WIDTH / 3 * 2));

			LinearLayout mPanel = new LinearLayout(mContext);
			mPanel.setOrientation(LinearLayout.VERTICAL);
			mPanel.setBackgroundColor(Color.WHITE);
			// Padding is one thirtieth of the screen width, e.g. 24 px on a 720 px screen.
			int mPadding = CynerelReader.SCREEN_WIDTH / 30;
			mPanel.setPadding(mPadding, mPadding, mPadding, mPadding);
			holder.title = addText(mPanel, 22, Color.BLACK);
			holder.title.setTypeface(Typeface.DEFAULT_BOLD);
			holder.time = addText(mPanel, 12, Color.GRAY);
			holder.intro = addText(mPanel, 16, Color.DKGRAY);
			FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The panel is offset from the frame's top by ParallaxListView.mStandardHeight and,
			// being added after the image, is drawn above it.
			mParams.setMargins(0, ParallaxListView.mStandardHeight, 0, 0);
			mFrame.addView(mPanel, mParams);
			mFrame.setTag(holder);
			convertView = mFrame;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SimplifyContent mContent = mContents.get(position - adRows());
		holder.title.setText(mContent.short_subject);
		holder.time.setText(mContent.publish_time);
		holder.intro.setText(mContent.introtext);
		// An empty or missing media name passes a null URL rather than one made of the base and
		// size suffix alone; otherwise media "a.jpg" becomes MEDIA_URL + "a.jpg" +
		// mPictureStandard.
		String mUrl = mContent.media == null || mContent.media.equals("") ? null
				: MEDIA_URL + mContent.media + CynerelReader.mPictureStandard;
		mImageLoader.displayImage(mUrl, holder.image, mOptions);
		return convertView;
	}

	/**
	 * Views are added in call order, so title, time and intro stack from top to bottom;
	 * setTextSize takes the size in sp.
	 */
	private TextView addText(LinearLayout panel, int size, int color) {
		TextView mTv = new TextView(mContext);
		mTv.setTextSize(size);
		mTv.setTextColor(color);
		panel.addView(mTv);
		return mTv;
	}

	static class ViewHolder {
		ImageView image;
		TextView title;
		TextView time;
		TextView intro;
	}
}
