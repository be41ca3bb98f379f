package com.cynerel.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One advertisement slot, keyed by its place ("startpage", "listpage"); times are
 * "yyyy-MM-dd hh:mm:ss" as TimeUtil reads them.
 */
@DatabaseTable(tableName = "adconfig")
public class AdConfig {

	@DatabaseField(id = true)
	public String id;
	@DatabaseField
	public String url;
	@DatabaseField
	public String link;
	@DatabaseField
	public String timestart;
	@DatabaseField
	public String timeend;
	/**
	 * JsonADParser stores "false" here when the answer leaves the field out.
	 */
	@DatabaseField
	public String available;
	/**
	 * JsonADParser stores 3 here when the answer leaves the field out.
	 */
	@DatabaseField
	public int duration;
}
