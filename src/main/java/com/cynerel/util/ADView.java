/*
 * Rotates a list of ad configs through one WebView. setAdConfigs stores the list, sizes the view
 * and starts a Timer that fires every 5 seconds. Each tick advances a shared index and, on the UI
 * thread, passes the next config to AdActionUtil.showAdvertisement, which loads the image and
 * makes the view visible. destroy stops the timer.
 */
package com.cynerel.util;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cynerel.model.AdConfig;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ADView extends WebView {

	/**
	 * Read by the rotation task on each tick, which takes the shared index modulo this list's
	 * size.
	 */
	private List<AdConfig> mAdConfigs;

	public Timer timer;

	/**
	 * Incremented before each display, so with 3 configs the ticks show entries 1, 2, 0, 1 and so
	 * on.
	 */
	private int index = 0;

	private TimerTask task = new TimerTask() {
		public void run() {
			// Each tick runs on the Timer thread, so the display step is posted to the UI thread;
			// the cast requires the view's context to be an Activity.
			index++;
			((Activity) getContext()).runOnUiThread(new Runnable() {
				public void run() {
					AdConfig mAdConfig = getAdConfigs().get(
							index % mAdConfigs.size());
					AdActionUtil.showAdvertisement(getContext(), ADView.this,
							mAdConfig);
				}
			});
		}
	};

	public ADView(Context context) {
		super(context);
		init();
	}

	public ADView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ADView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	// 初始化ADView相关设置
	private void init() {
		WebSettings webSettings = this.getSettings();

		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		this.setScrollbarFadingEnabled(true);

		this.setFadingEdgeLength(0);

		this.setFocusable(false);
		
		// Stays hidden until showAdvertisement loads an ad and sets it visible.
		this.setVisibility(View.GONE);
	}

	public List<AdConfig> getAdConfigs() {
		return this.mAdConfigs;
	}

	public void setAdConfigs(List<AdConfig> mAdConfigs) {
		this.mAdConfigs = mAdConfigs;

		ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		setLayoutParams(mParams);

		// A TimerTask can be scheduled only once, so each call stops the earlier timer and
		// schedules a new task that runs the rotation; an empty list rotates nothing.
		if (timer != null) {
			timer.cancel();
		}
		if (mAdConfigs.isEmpty()) {
			return;
		}
		timer = new Timer();

		timer.schedule(new TimerTask() {
			public void run() {
				task.run();
			}
		}, 0, 5000);
	}

	@Override
	public void destroy() {
		super.destroy();
		if (timer != null) {
			timer.cancel();
		}
	}
}
