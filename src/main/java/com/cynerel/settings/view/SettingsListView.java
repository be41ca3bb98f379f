/*
 * A ListView that chooses its selector drawable on each touch so that the highlight's rounded
 * corners fit the pressed row's place in the list. The choice is made on ACTION_DOWN, and then the
 * normal intercept logic runs.
 */
package com.cynerel.settings.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import net.pririlor.infzmreader.R;

public class SettingsListView extends ListView {

	public SettingsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SettingsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsListView(Context context) {
		super(context);
	}
	
	// Picks a selector whose rounded corners match the touched row's place in the list
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int itemnum = pointToPosition(x, y);
			if (itemnum == AdapterView.INVALID_POSITION)
				break;
			else
			{
				if (itemnum == 0)
				{
					// A one-row list has row 0 as both first and last, so it gets the fully
					// rounded selector. With three rows, row 0 gets the top selector, row 1 the
					// middle and row 2 the bottom.
					if (itemnum == (getAdapter().getCount() - 1))
						this.setSelector(R.drawable.listview_item_round_corner);
					else
						this.setSelector(R.drawable.listview_top_item_round_corner);
				}
				else if (itemnum == (getAdapter().getCount() - 1))
					this.setSelector(R.drawable.listview_bottom_item_round_corner);
				else
					this.setSelector(R.drawable.listview_middle_item_round_corner);
			}
			break;
		}
		// Delegates afterwards so that scrolling and item clicks still go through ListView's own
		// handling.
		return super.onInterceptTouchEvent(ev);
	}

}
