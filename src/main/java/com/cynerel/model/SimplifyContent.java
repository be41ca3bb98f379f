/*
 * Holds a trimmed article record with seven fields, filled from a Cursor row and marked for
 * ORMLite persistence.
 */
package com.cynerel.model;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;

public class SimplifyContent {
	
	/**
	 * Reads each column by name from the cursor's current row. id is read as a String here, unlike
	 * the long ids in HotNews and Voice.
	 */
	public SimplifyContent(Cursor c) {
		ordering = c.getInt(c.getColumnIndex("ordering"));
		id = c.getString(c.getColumnIndex("id"));
		short_subject = c.getString(c.getColumnIndex("short_subject"));
		introtext = c.getString(c.getColumnIndex("introtext"));
		media = c.getString(c.getColumnIndex("media"));
		snsShareSina = c.getString(c.getColumnIndex("snsShareSina"));
		publish_time = c.getString(c.getColumnIndex("publish_time"));
	}
	@DatabaseField
	public int ordering;
	@DatabaseField
	public String id;
	@DatabaseField
	public String short_subject;
	@DatabaseField
	public String introtext;
	@DatabaseField
	public String media;
	@DatabaseField
	public String snsShareSina;
	@DatabaseField
	public String publish_time;

}
