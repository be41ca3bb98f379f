package com.cynerel.model;

import android.database.Cursor;

/**
 * A row of the offline favorite_info table.
 */
public class Favorite extends HotNews {

	/**
	 * Both constructors leave reading the cursor row to HotNews.
	 */
	public Favorite(Cursor c) {
		super(c);
	}

	public Favorite(Cursor c, int i) {
		super(c, i);
	}
}
