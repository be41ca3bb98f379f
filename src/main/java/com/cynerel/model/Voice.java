/*
 * Holds one article row moving between a Cursor and ContentValues, with the same fields and column
 * names as HotNews but without modified. The one-argument constructor reads twelve columns. The
 * two-argument one reads only content_id, fulltext and image_path. toContentValue writes every
 * field back, adding _id only when one is set.
 */
package com.cynerel.model;

import android.content.ContentValues;
import android.database.Cursor;

public class Voice {

	public Voice() {
	}

	/**
	 * The cursor must be on a row holding each of these twelve columns, because getColumnIndex
	 * returns -1 for an absent name and the result is used unchecked.
	 */
	public Voice(Cursor c) {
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
	}

	/**
	 * The int parameter is unused and only picks this overload. id stays -1 and subject,
	 * introtext, publish_time, author and thumb_path stay null, so storing this object writes
	 * those as null.
	 */
	public Voice(Cursor c, int i) {
		content_id = c.getLong(c.getColumnIndex("content_id"));
		fulltext = c.getString(c.getColumnIndex("fulltext"));
		image_path = c.getString(c.getColumnIndex("image_path"));
	}

	public ContentValues toContentValue() {
		ContentValues cv = new ContentValues();
		// _id is written only for a positive id. A new Voice, with id -1, therefore produces
		// values with no _id key, while one loaded with _id 12 writes 12 back.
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
		return cv;
	}

	/**
	 * -1 means no row id has been assigned, and toContentValue tests for it.
	 */
	private long id = -1;
	private long content_id = 0;
	private String subject = null;
	private String introtext = null;
	private String fulltext = null;
	private String publish_time = null;
	/**
	 * ordering, cat_id and status have no initialiser and start at 0.
	 */
	private int ordering;
	private long cat_id;
	private String author = null;
	private String image_path = null;
	private String thumb_path = null;
	private int status;
	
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
}
