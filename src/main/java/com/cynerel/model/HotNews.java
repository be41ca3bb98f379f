/*
 * Holds one article row as it moves between an Android database Cursor and ContentValues. The
 * one-argument Cursor constructor reads thirteen columns, including _id and modified. The
 * two-argument one reads only content_id, fulltext and image_path. toContentValue writes the
 * fields back under the same column names, so a loaded object can be stored again unchanged. The
 * getters and setters expose each field directly, with no checks.
 */
package com.cynerel.model;

import android.content.ContentValues;
import android.database.Cursor;

public class HotNews {

	public HotNews() {
	}

	/**
	 * Needs the cursor positioned on a row that has every column named here, since getColumnIndex
	 * returns -1 for a name that is not present.
	 */
	public HotNews(Cursor c) {
		id = c.getLong(c.getColumnIndex("_id"));
		content_id = c.getLong(c.getColumnIndex("content_id"));
		subject = c.getString(c.getColumnIndex("subject"));
		introtext = c.getString(c.getColumnIndex("introtext"));
		fulltext = c.getString(c.getColumnIndex("fulltext"));
		publish_time = c.getString(c.getColumnIndex("publish_time"));
		ordering = c.getInt(c.getColumnIndex("ordering"));
		cat_id = c.getLong(c.getColumnIndex("cat_id"));
		author = c.getString(c.getColumnIndex("author"));
		image_path = c.getString(c.getColumnIndex("image_path"));
		thumb_path = c.getString(c.getColumnIndex("thumb_path"));
		status = c.getInt(c.getColumnIndex("status"));
		modified = c.getString(c.getColumnIndex("modified"));
	}

	/**
	 * The int argument is never read and only selects this overload. Every field except the three
	 * read here stays at its default, with id at -1, so toContentValue on such an object writes
	 * nulls and zeros for the other columns.
	 */
	public HotNews(Cursor c, int i) {
		content_id = c.getLong(c.getColumnIndex("content_id"));
		fulltext = c.getString(c.getColumnIndex("fulltext"));
		image_path = c.getString(c.getColumnIndex("image_path"));
	}

	public ContentValues toContentValue() {
		ContentValues cv = new ContentValues();
		// Because id starts at -1, an object not loaded from a row and not given an id leaves _id
		// out. For example, id -1 or 0 omits _id, while id 7 writes _id=7.
		if (id > 0)
			cv.put("_id", id);
		cv.put("content_id", content_id);
		cv.put("subject", subject);
		cv.put("introtext", introtext);
		cv.put("fulltext", fulltext);
		cv.put("publish_time", publish_time);
		cv.put("ordering", ordering);
		cv.put("cat_id", cat_id);
		cv.put("author", author);
		cv.put("image_path", image_path);
		cv.put("thumb_path", thumb_path);
		cv.put("status", status);
		cv.put("modified", modified);
		return cv;
	}

	/**
	 * -1 marks an object with no row id yet, which is what the id > 0 test in toContentValue
	 * relies on.
	 */
	private long id = -1;
	private long content_id = 0;
	private String subject = null;
	private String introtext = null;
	private String fulltext = null;
	private String publish_time = null;
	/**
	 * ordering, cat_id and status have no initialiser, so they default to 0 until a constructor or
	 * setter fills them.
	 */
	private int ordering;
	private long cat_id;
	private String author = null;
	private String image_path = null;
	private String thumb_path = null;
	private int status;
	private String modified = null;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getContent_id() {
		return content_id;
	}
	public void setContent_id(long content_id) {
		this.content_id = content_id;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getIntrotext() {
		return introtext;
	}
	public void setIntrotext(String introtext) {
		this.introtext = introtext;
	}
	public String getFulltext() {
		return fulltext;
	}
	public void setFulltext(String fulltext) {
		this.fulltext = fulltext;
	}
	public String getPublish_time() {
		return publish_time;
	}
	public void setPublish_time(String publish_time) {
		this.publish_time = publish_time;
	}
	public int getOrdering() {
		return ordering;
	}
	public void setOrdering(int ordering) {
		this.ordering = ordering;
	}
	public long getCat_id() {
		return cat_id;
	}
	public void setCat_id(long cat_id) {
		this.cat_id = cat_id;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getImage_path() {
		return image_path;
	}
	public void setImage_path(String image_path) {
		this.image_path = image_path;
	}
	public String getThumb_path() {
		return thumb_path;
	}
	public void setThumb_path(String thumb_path) {
		this.thumb_path = thumb_path;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	public String getModified() {
		return modified;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}
}
