/*
 * Maps an article to the content table through ORMLite and renders it as JSON text for pages that
 * do not need the body. The generated _id is the local row key, while id holds the server's
 * article id as text. getJsonStringWithoutFullText copies the text columns into a JSONObject,
 * leaving out fulltext, _id, the share and relation columns and the isFavor and isSyn flags.
 */
package com.cynerel.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One article as stored in the content table; every column but the local _id is kept as text.
 */
@DatabaseTable(tableName = "content")
public class Content {

	@DatabaseField(generatedId = true)
	public int _id;
	@DatabaseField
	public String id;
	@DatabaseField
	public String cat_id;
	@DatabaseField
	public String link_id;
	@DatabaseField
	public String subject;
	@DatabaseField
	public String short_subject;
	@DatabaseField
	public String sub_subject;
	@DatabaseField
	public String tag;
	@DatabaseField
	public String source;
	@DatabaseField
	public String author;
	@DatabaseField
	public String status;
	@DatabaseField
	public String ordering;
	@DatabaseField
	public String created;
	@DatabaseField
	public String modified;
	@DatabaseField
	public String publish_time;
	@DatabaseField
	public String content_type;
	@DatabaseField
	public String template;
	@DatabaseField
	public String media;
	@DatabaseField
	public String display_time;
	@DatabaseField
	public String introtext;
	@DatabaseField
	public String fulltext;
	@DatabaseField
	public String url;
	@DatabaseField
	public String snsShareSina;
	@DatabaseField
	public String snsShareQqweibo;
	@DatabaseField
	public String content_relations;
	@DatabaseField
	public String isFavor;
	@DatabaseField
	public String isSyn;

	/**
	 * The article as a JSON object for the channel page, the full text left out.
	 */
	public String getJsonStringWithoutFullText() {
		JSONObject json = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so a column that is null is left
			// out of the output rather than written as null.
			json.put("id", id).put("cat_id", cat_id).put("link_id", link_id)
					.put("subject", subject).put("short_subject", short_subject)
					.put("sub_subject", sub_subject).put("tag", tag)
					.put("source", source).put("author", author)
					.put("status", status).put("ordering", ordering)
					.put("created", created).put("modified", modified)
					.put("publish_time", publish_time)
					.put("content_type", content_type).put("template", template)
					.put("media", media).put("display_time", display_time)
					.put("introtext", introtext).put("url", url);
		} catch (JSONException e) {
			// On a failure, the keys put before it remain and that partial object is still
			// returned as text.
			e.printStackTrace();
		}
		return json.toString();
	}
}
