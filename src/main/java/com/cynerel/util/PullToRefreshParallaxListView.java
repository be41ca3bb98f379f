/*
 * Adapts the pull-to-refresh library to a ParallaxListView. The library calls
 * createRefreshableView to build the inner list and pulls only vertically.
 */
package com.cynerel.util;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

/**
 * Pull-to-refresh around a ParallaxListView.
 */
public class PullToRefreshParallaxListView extends PullToRefreshAdapterViewBase<ParallaxListView> {

	public PullToRefreshParallaxListView(Context context) {
		super(context);
	}

	public PullToRefreshParallaxListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Orientation getPullToRefreshScrollDirection() {
		// Vertical pulling matches the list's own vertical scrolling.
		return Orientation.VERTICAL;
	}

	@Override
	protected ParallaxListView createRefreshableView(Context context, AttributeSet attrs) {
		// The attrs given to the wrapper are passed on, so XML attributes also reach the inner
		// list.
		ParallaxListView listView = new ParallaxListView(context, attrs);
		// The inner list must not share the outer view's id.
		listView.setId(android.R.id.list);
		return listView;
	}
}
