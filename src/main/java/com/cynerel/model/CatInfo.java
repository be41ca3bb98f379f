package com.cynerel.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links an article to a channel, with its place in that channel's list.
 */
@DatabaseTable(tableName = "catinfo")
public class CatInfo {

	/**
	 * Local row key only; nothing here keeps a catId and contentId pair unique.
	 */
	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public String catId;
	@DatabaseField
	public String contentId;
	@DatabaseField
	public int ordering;
}
