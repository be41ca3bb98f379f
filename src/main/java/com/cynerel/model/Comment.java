/*
 * An ORMLite row of the comment table holding a comment's writer, text and time under a generated
 * id.
 */
package com.cynerel.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "comment")
public class Comment {

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public String user_name;
	@DatabaseField
	public String comment_content;
	@DatabaseField
	public String comment_alltime;
}
