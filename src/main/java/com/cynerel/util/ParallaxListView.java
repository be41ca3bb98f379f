/*
 * List view whose items are tall frames that snap into place. init derives item and footer heights
 * from the screen size, and onTouchEvent tracks the drag direction, presses in the second child of
 * the touched item frame while dragging up, and on release scrolls by a whole item up or down.
 * ITEM_HEIGHT, mStandardHeight and mMoreHeight are static, so each new instance rewrites them for
 * all readers. A centred text footer closes the list, and while it is the last visible child the
 * drag effect is skipped.
 */
package com.cynerel.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;

import net.pririlor.infzmreader.CynerelReader;
import net.pririlor.infzmreader.R;

public class ParallaxListView extends ListView {

	/**
	 * Static sizes set in init: ITEM_HEIGHT is three quarters of the screen height and
	 * mMoreHeight, the footer height, a twelfth.
	 */
	public static int ITEM_HEIGHT;
	private View mCurrentView;
	private TextView mFooterView;
	private float density;
	private int SCREEN_WIDTH = CynerelReader.SCREEN_WIDTH;
	private int SCREEN_HEIGHT = CynerelReader.SCREEN_HEIGHT;
	public static int mStandardHeight;
	public static int mMoreHeight;
	/**
	 * Latest drag direction, reset to REST on each release.
	 */
	private TouchDirection mDirection = TouchDirection.REST;
	// 分割线的宽度
	private int mDividerWidth = 1;
	// 记录按下，摇摆，抬起时候的位置
	protected int mStartY, mMoveY, mTempY;
	private VelocityTracker mVelocityTracker = null;

	public enum TouchDirection {
		UP, DOWN, REST,
	}

	public ParallaxListView(Context context) {
		super(context);
		init(context);
	}

	public ParallaxListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		DisplayMetrics metrics = getContext().getResources()
				.getDisplayMetrics();
		density = metrics.density;
		mDividerWidth = (int) density;
		// With a 720 by 1280 screen at density 2: ITEM_HEIGHT 960, mMoreHeight 106,
		// mStandardHeight 960 - 480 + 10 = 490, or 480 - 12 = 468 when isFlyme holds.
		ITEM_HEIGHT = (int) (SCREEN_HEIGHT * 0.75);
		mMoreHeight = SCREEN_HEIGHT / 12;
		mStandardHeight = ITEM_HEIGHT - SCREEN_WIDTH / 3 * 2 + mDividerWidth
				* 5;
		if (isFlyme()) {
			mStandardHeight = SCREEN_WIDTH / 3 * 2 - mDividerWidth * 6;
		}
		AbsListView.LayoutParams mParams = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mMoreHeight);
		mFooterView = new TextView(context);
		mFooterView.setLayoutParams(mParams);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setTextColor(Color.BLACK);
		mFooterView.setText("更多");
		// The drawable above the label is added only when isMIUI holds.
		if (isMIUI()) {
			mFooterView.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.border, 0, 0);
		}
		mFooterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		addFooterView(mFooterView);
		setOverScrollMode(View.OVER_SCROLL_NEVER);
		setCacheColorHint(Color.WHITE);
	}

	public TextView getFooterView() {
		return mFooterView;
	}

	/**
	 * Removes and re-adds the footer, placing it after any other footers.
	 */
	public void setFooterView() {
		removeFooterView(mFooterView);
		addFooterView(mFooterView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = (int) ev.getY();
			mMoveY = mStartY;
			// The second visible child is chosen if its bottom lies above the list's bottom edge,
			// otherwise the first.
			if ((getChildAt(1) != null) && getChildAt(1).getBottom() < getBottom()) {
				mCurrentView = getChildAt(1);
			} else {
				mCurrentView = getChildAt(0);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mTempY = (int) ev.getY();
			if (mMoveY > mTempY) {
				mDirection = TouchDirection.UP;
			}
			if (mMoveY < mTempY) {
				mDirection = TouchDirection.DOWN;
			}
			mMoveY = mTempY;
			// No pressing effect while the footer TextView is the last visible child.
			if (!(getChildAt(getChildCount() - 1) instanceof TextView)) {
				if (mCurrentView instanceof FrameLayout) {
					// Only for an upward drag shorter than half of mStandardHeight; the top margin
					// of the frame's second child shrinks by the drag distance, so 490 with a 100
					// drag gives 390.
					if ((mStartY - mTempY) > 0
							&& (Math.abs(mStartY - mTempY) < (mStandardHeight / 2))) {
						View mSpongeView = ((FrameLayout) mCurrentView)
								.getChildAt(1);
						if (mSpongeView != null) {
							int mPressDistance = mStandardHeight - mStartY
									+ mTempY;
							if (mPressDistance > mStandardHeight) {
								mPressDistance = (mStandardHeight / 2)
										- mStartY + mTempY;
							}
							FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
							mParams.setMargins(0, mPressDistance, 0, 0);
							mSpongeView.setLayoutParams(mParams);
						}
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			mTempY = (int) ev.getY();
			View mItemView = getChildAt(0);
			// Drags no longer than the divider width are left to the list alone.
			if ((Math.abs(mStartY - mTempY) > mDividerWidth)
					&& (mItemView instanceof FrameLayout)) {
				View mSpongeView = ((FrameLayout) mItemView).getChildAt(1);
				FrameLayout.LayoutParams mParams;
				switch (mDirection) {
				case UP:
					if (null != mSpongeView) {
						mParams = new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
						mParams.setMargins(0, mSpongeView.getTop(), 0, 0);
						mSpongeView.setLayoutParams(mParams);
					}
					// Scrolling by the first child's bottom over 500 ms brings the next item to
					// the top, with the pressed margin held at its current top.
					smoothScrollBy(mItemView.getBottom(), 500);
					break;
				case DOWN:
					if (null != mSpongeView) {
						mParams = new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
						// A downward release restores the full margin and scrolls back so the
						// first child's top sits just below the divider.
						mParams.setMargins(0, ParallaxListView.mStandardHeight,
								0, 0);
						mSpongeView.setLayoutParams(mParams);
					}
					smoothScrollBy(mItemView.getTop() - mDividerWidth,
							500);
					break;
				case REST:
					break;
				}
			}
			mDirection = TouchDirection.REST;
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		}
		// Always passes the event on, so normal list scrolling still runs.
		return super.onTouchEvent(ev);
	}

	/**
	 * True when Build has a public method named hasSmartBar; getMethod throws when it is missing,
	 * which leaves false.
	 */
	public static boolean isFlyme() {
		boolean res = false;
		try {
			Method method = Build.class.getMethod("hasSmartBar");
			if (method != null) {
				res = true;
			}
		} catch (Exception e) {
		}
		return res;
	}

	private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
	private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
	private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";

	/**
	 * True when any of the three property keys has a non-null value; an IOException gives false.
	 */
	public static boolean isMIUI() {
		boolean res = false;
		try {
			final BuildProperties prop = BuildProperties.newInstance();
			if (prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null
					|| prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null
					|| prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null) {
				res = true;
			}
		} catch (IOException e) {
		}
		return res;
	}
}
