/*
 * A ListView that adds a pull-down-to-refresh header, a fixed text footer and snap scrolling for
 * rows that hold an imageTextWrapper view. Each touch event first runs through a header state
 * machine (DONE, PULL_To_REFRESH, RELEASE_To_REFRESH, REFRESHING) that grows the header through
 * its top padding and calls the listener when the user releases past the threshold. The same event
 * is then tracked for direction and passed on to ListView. onScroll records the first visible
 * position, which decides when a pull may begin. Refresh handling runs only after
 * setOnRefreshListener, and the caller ends a refresh with completeRefresh, which hides the header
 * again.
 */
package com.cynerel.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynerel.settings.IntSettings;

public class RTPullListView extends ListView implements AbsListView.OnScrollListener {

	private static final String TAG = "RTPullListView";

	/**
	 * Header states kept in state; DONE is the resting state, with the header pushed above the
	 * list by a negative top padding.
	 */
	private static final int RELEASE_To_REFRESH = 0;
	private static final int PULL_To_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	private static final int LOADING = 4;

	private LinearLayout headerView;
	private TextView footerView;

	private ProgressBar progressBar;
	private ImageView arrowImage;
	private TextView statusText;
	private TextView timeText;

	private RotateAnimation flipUpAnimation;
	private RotateAnimation flipDownAnimation;

	private int visibleCount;
	private int lastVisible;
	private int firstVisible;

	private int headerHeight;

	private int state;
	private boolean isDragging;
	/**
	 * Set on entering RELEASE_To_REFRESH so that the next PULL_To_REFRESH plays flipDownAnimation;
	 * cleared on every ACTION_UP.
	 */
	private boolean arrowFlipPending;
	private PullRefreshListener refreshListener;

	/**
	 * False until a listener is set; while false, onTouchEvent skips the header state machine and
	 * only runs the swipe handling.
	 */
	private boolean refreshEnabled; 
	/**
	 * While false, onScroll jumps back to position 0 whenever row 1 becomes the first visible row.
	 */
	private boolean autoScrollEnabled;

	private LayoutInflater inflater;
	/**
	 * Y where the current pull started; header offsets are measured from it and halved.
	 */
	private int pullStartY;
	
	private float density;
	
	/**
	 * Two thirds of the display width in pixels; onTouchEvent uses it as a row height and a swipe
	 * limit.
	 */
	private int pageSwipeWidth;

	private PullDirection moveDirection = PullDirection.NONE;
	/**
	 * Gesture tracking for the swipe half of onTouchEvent: start, latest and previous Y of the
	 * current touch.
	 */
	int startY;
	int lastY;
	int prevY;
	/**
	 * Density truncated to an int, e.g. 2.75 becomes 2; used as a small offset when snapping down.
	 */
	private int densityInt = 1;

	public RTPullListView(Context context) {
		super(context);
		initView(context);
	}

	public RTPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		inflater = LayoutInflater.from(context);
		
		headerView = (LinearLayout) inflater.inflate(R.layout.pull_to_refresh_header, null);

		arrowImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_arrow);
		progressBar = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);
		statusText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		timeText = (TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at);

		// The header is not laid out yet, so it is measured by hand; its height is needed to hide
		// it with a negative top padding of the same size.
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		headerView.setPadding(0, -1 * headerHeight, 0, 0);
		headerView.invalidate();

		// The header is not selectable and takes adapter position 0, so firstVisible == 0 means
		// the header row is at the top.
		addHeaderView(headerView, null, false);
		setOnScrollListener(this);

		// Rotates the arrow 180 degrees about its centre; fillAfter keeps the arrow at its final
		// angle after the animation ends.
		flipUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setInterpolator(new LinearInterpolator());
		flipUpAnimation.setDuration(250);
		flipUpAnimation.setFillAfter(true);

		flipDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setInterpolator(new LinearInterpolator());
		flipDownAnimation.setDuration(200);
		flipDownAnimation.setFillAfter(true);

		state = DONE;

		refreshEnabled = false;
		autoScrollEnabled = true;
		
		// calculate page swipe distance
		density = mContext.getResources().getDisplayMetrics().density;
		densityInt = (int) density;
		// The context must be an Activity, or this cast throws ClassCastException.
		int pageSwipeDistance = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
		// Integer division runs first: a 1080 px width gives 1080 / 3 * 2 = 720.
		pageSwipeWidth = pageSwipeDistance / 3 * 2;

		// footer with the "more" label
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (60 * density));

		// The footer is a plain TextView 60 dp high; onTouchEvent treats a TextView as the last
		// child as the end of the list.
		footerView = new TextView(mContext);
		footerView.setLayoutParams(layoutParams);

		footerView.setGravity(Gravity.CENTER);

		// set text color
		footerView.setTextColor(Color.BLACK);
		footerView.setText("更多");
		footerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
		addFooterView(footerView);
	}

	/**
	 * Measures with an unspecified parent of size 0. The height is exact when the layout params
	 * give a positive height; otherwise it is unspecified, so the view reports its natural height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Applies the views for the current value of state, so callers must set state first.
	 * REFRESHING shows the whole header with zero padding, and DONE hides it again.
	 */
	private void updateHeaderView() {
		switch (state) {
		case RELEASE_To_REFRESH:
			arrowImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			statusText.setVisibility(View.VISIBLE);
			timeText.setVisibility(View.VISIBLE);

			arrowImage.clearAnimation();
			arrowImage.startAnimation(flipUpAnimation);

			statusText.setText(getResources().getString(R.string.cynerel_list_release_to_refresh));
			Log.v(TAG, "当前状态，松开刷新");
			break;

		case PULL_To_REFRESH:
			progressBar.setVisibility(View.GONE);
			statusText.setVisibility(View.VISIBLE);
			timeText.setVisibility(View.VISIBLE);

			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.VISIBLE);

			// 是由RELEASE_To_REFRESH状态转变来的
			if (arrowFlipPending) {
				arrowFlipPending = false;
				arrowImage.clearAnimation();
				arrowImage.startAnimation(flipDownAnimation);
				statusText.setText(getResources().getString(R.string.cynerel_list_pull_to_refresh));
			} else {
				statusText.setText(getResources().getString(R.string.cynerel_list_pull_to_refresh));
			}
			Log.v(TAG, "当前状态，下拉刷新");
			break;

		case REFRESHING:
			headerView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.GONE);
			statusText.setText(getResources().getString(R.string.cynerel_list_refreshing));
			timeText.setVisibility(View.VISIBLE);
			Log.v(TAG, "当前状态,正在刷新...");
			break;

		case DONE:
			headerView.setPadding(0, -1 * headerHeight, 0, 0);

			progressBar.setVisibility(View.GONE);
			arrowImage.clearAnimation();
			arrowImage.setImageResource(R.drawable.icon_arrowup);

			statusText.setText(getResources().getString(R.string.cynerel_list_pull_to_refresh));
			timeText.setVisibility(View.VISIBLE);
			Log.v(TAG, "当前状态，done");
			break;
		}
	}

	private void fireRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * Detaches the same footer view and adds it again.
	 */
	public void resetFooter() {
		removeFooterView(footerView);
		addFooterView(footerView);
	}

	/**
	 * updatedAt must be non-null, or replace throws NullPointerException. "%20" becomes a space
	 * and "-" becomes "/", e.g. "a-b%20c" shows as "a/b c".
	 */
	public void completeRefresh(String updatedAt) {
		state = DONE;

		// The label shows the passed update time as setAdapter shows the stored one.
		String updatedTimeStr = updatedAt.replace("%20", " ").replace("-", "/");
		
		this.timeText.setText(getResources().getString(R.string.cynerel_list_update_time) + updatedTimeStr);
		updateHeaderView();

		invalidateViews();
		// Returns to position 0, the header row.
		this.setSelection(0);
	}

	public TextView getFooterView() {
		return footerView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisible = firstVisibleItem;
		// For example, a first visible row of 3 with 5 visible rows gives a last visible row of 7.
		this.lastVisible = firstVisibleItem + visibleItemCount - 1;
		this.visibleCount = visibleItemCount;

		if (firstVisible == 1 && !autoScrollEnabled) {
			this.setSelection(0);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
    private VelocityTracker velocityTracker = null;
    private View touchedItem;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returned for any action the second switch does not handle.
		boolean result = true;
		if (refreshEnabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// Runs its two ifs in sequence, but the first sets DONE, so one release never both
				// collapses the header and starts a refresh.
				if (state != REFRESHING && state != LOADING) {
					if (state == PULL_To_REFRESH) {
						state = DONE;
						updateHeaderView();
						Log.v(TAG, "由下拉刷新状态，到DONE状态");
					}
					if (state == RELEASE_To_REFRESH) {
						state = REFRESHING;
						updateHeaderView();
						fireRefresh();
						Log.v(TAG, "由松开刷新状态，到DONE状态");
					}
				}
				isDragging = false;
				arrowFlipPending = false;
				break;
			case MotionEvent.ACTION_DOWN:
				// 只有当HEADER显示或部分显示时，才响应用户下拉事件
				// 按下的时候，当前列表序号必须为0(已经显示第一项)，且尚未记录isDragging
				if (firstVisible == 0 && !isDragging) {
					// 记录为拖动状态，autoScroll设为可用
					isDragging = true;
					autoScrollEnabled = true;
					pullStartY = (int) event.getY();
					Log.v(TAG, "在down时候记录当前位置‘");
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int currentY = (int) event.getY();

				// 尚未记录isDragging，记录之
				if (!isDragging && firstVisible == 0) {
					Log.v(TAG, "在MOVE时候记录下位置");
					isDragging = true;
					pullStartY = currentY;
				}

				// 拖动过程中touch事件
				if (state != REFRESHING && isDragging && state != LOADING) {
					if (state == RELEASE_To_REFRESH) {
						setSelection(0);

						// 如果上推过程中，没有被拉动到可以释放的位置，转为PULL_To_REFRESH
						if (((currentY - pullStartY) / 2 < headerHeight) && (currentY - pullStartY > 0)) {
							state = PULL_To_REFRESH;
							updateHeaderView();
							Log.v(TAG, "由松开刷新状态转变到下拉刷新状态");
						} else if (currentY - pullStartY <= 0) { // 一下子推到顶了
							state = DONE;
							updateHeaderView();
							Log.v(TAG, "由松开刷新状态转变到DONE状态");
						}
					}

					if (state == PULL_To_REFRESH) {
						setSelection(0);
						// 如果达到了可以释放的位置
						if ((currentY - pullStartY) / 2 >= headerHeight) {
							state = RELEASE_To_REFRESH;
							arrowFlipPending = true;
							updateHeaderView();
							Log.v(TAG, "由DONE或者下拉刷新状态转变到松开刷新");
						} else if (currentY - pullStartY <= 0) {
							state = DONE;
							updateHeaderView();
							Log.v(TAG, "由DONE或者下拉刷新状态转变到DONE状态");
						}
					}

					// DONE状态下
					if (state == DONE) {
						if (currentY - pullStartY > 0) {
							state = PULL_To_REFRESH;
							updateHeaderView();
						}
					}

					// 更新Header，推多高显示多大
					if (state == PULL_To_REFRESH) {
						// With headerHeight 100 and a 120 px drag, the padding is -100 + 60 = -40,
						// so 60 px of header are visible.
						headerView.setPadding(0, -1 * headerHeight + (currentY - pullStartY) / 2, 0, 0);
					}
					if (state == RELEASE_To_REFRESH) {
						// Past the threshold the padding turns positive, leaving extra space above
						// the fully shown header.
						headerView.setPadding(0, (currentY - pullStartY) / 2 - headerHeight, 0, 0);
					}
				}
				break;
			}
		}
		
		// Obtained lazily and recycled and nulled on ACTION_UP, so each gesture starts with a
		// fresh tracker.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}

		velocityTracker.addMovement(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = (int) event.getY();
			prevY = startY;
			// Chooses the row the swipe resizes: the first child when the second child reaches
			// below the list's bottom, otherwise the second child.
			if (this.getChildAt(1) != null) {
				if (this.getChildAt(1).getBottom() > this.getBottom()) {
					touchedItem = this.getChildAt(0);
				} else {
					touchedItem = this.getChildAt(1);
				}
			} else {
				touchedItem = this.getChildAt(0);
			}

			result = super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			lastY = (int) event.getY();

			if (prevY > lastY) {
				moveDirection = PullDirection.UP;
			}

			if (prevY < lastY) {
				moveDirection = PullDirection.DOWN;
			}

			prevY = lastY;

			if (this.getChildAt(this.getChildCount() - 1) instanceof TextView) {
				// reach the last item, do not handle this but let it go
				result = super.onTouchEvent(event);
				break;
			}
			// Only an upward move shorter than half of pageSwipeWidth shrinks the row's wrapper:
			// with a width of 720 and a 100 px move, the height becomes 720 - 100 = 620.
			if (touchedItem instanceof FrameLayout && startY - lastY > 0 && Math.abs(startY - lastY) < (pageSwipeWidth / 2)) {
				View thumb = ((FrameLayout) touchedItem).findViewById(R.id.imageTextWrapper);
				if (thumb != null) {
					int layoutHeight = pageSwipeWidth - startY + lastY;
					if (layoutHeight > pageSwipeWidth) {
						layoutHeight = pageSwipeWidth / 2 - startY + lastY;
					}
					thumb.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, layoutHeight));
				}
			}
			result = super.onTouchEvent(event);
			break;

		case MotionEvent.ACTION_UP:
			lastY = (int) event.getY();

			// snap to the first visible child depending on the last move direction
			View touchView = getChildAt(0);

			// Snaps only when the finger moved more than 1 px, so taps pass through unchanged.
			if (Math.abs(startY - lastY) > 1) {
				switch (moveDirection) {
				case UP:
					if (touchView instanceof FrameLayout) {
						View imageTextWrapper = ((FrameLayout) touchView).findViewById(R.id.imageTextWrapper);

						if (imageTextWrapper != null) {
							// Fixes the wrapper's height at its current bottom before the row is
							// scrolled away.
							imageTextWrapper.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, imageTextWrapper.getBottom()));
						}
					}

					// Scrolls by the first child's bottom, in the list's own coordinates, pushing
					// that row out of view.
					smoothScrollBy(touchView.getBottom(), 500);

					break;

				case DOWN:
					if (touchView instanceof FrameLayout) {
						View imageTextWrapper = ((FrameLayout) touchView).findViewById(R.id.imageTextWrapper);
							
						if (imageTextWrapper != null) {
							imageTextWrapper.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, pageSwipeWidth));
						}
					}

					// Sets the wrapper back to pageSwipeWidth, then scrolls by the first child's
					// top less densityInt to bring that row back fully into view.
					smoothScrollBy(touchView.getTop() - densityInt, 500);
					break;
				}
			}

			// Cleared so that the next gesture's direction comes only from its own moves.
			moveDirection = PullDirection.NONE;

			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}

			result = super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_CANCEL:

			result = super.onTouchEvent(event);
			break;
		}

		return result;
	}

	/**
	 * An overload for BaseAdapter only; a call through a ListAdapter-typed reference goes to
	 * ListView.setAdapter and leaves the time label unset. The label uses the same formatting as
	 * completeRefresh, applied to the stored setting value.
	 */
	public void setAdapter(BaseAdapter adapter) {
		
		String updatedTimeStr = IntSettings.getStringValue(mContext, "2874").replace("%20", " ").replace("-", "/");
		this.timeText.setText(getResources().getString(R.string.cynerel_list_update_time) + updatedTimeStr);
		
		super.setAdapter(adapter);
	}

	/**
	 * Setting a listener also turns pull-to-refresh on; no method shown turns it off.
	 */
	public void setOnRefreshListener(PullRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		refreshEnabled = true;
	}
}
