/*
 * Maps one XML element for the Simple XML framework. Each @Attribute field binds the attribute of
 * the same name, and introtext and snsShare bind child elements.
 */
package com.cynerel.model;

import org.simpleframework.xml.Element;

public class Introtext {
	
	@org.simpleframework.xml.Attribute
	public String id;
	@org.simpleframework.xml.Attribute
	public String subject;
	@org.simpleframework.xml.Attribute
	public String sub_subject;
	@org.simpleframework.xml.Attribute
	public String short_subject;
	@org.simpleframework.xml.Attribute
	public String ordering;
	@org.simpleframework.xml.Attribute
	public String cat_id;
	@org.simpleframework.xml.Attribute
	public String tag;
	@org.simpleframework.xml.Attribute
	public String template;
	@org.simpleframework.xml.Attribute
	public String author;
	@org.simpleframework.xml.Attribute
	public String source;
	@org.simpleframework.xml.Attribute
	public String created;
	@org.simpleframework.xml.Attribute
	public String modified;
	@org.simpleframework.xml.Attribute
	public String publish_time;
	@org.simpleframework.xml.Attribute
	public String content_type;
	@org.simpleframework.xml.Attribute
	public String display_time;
	@org.simpleframework.xml.Attribute
	public String status;
	@org.simpleframework.xml.Attribute
	public String link_id;
	@org.simpleframework.xml.Attribute
	public String media;
	/**
	 * The two child elements are required by default as well.
	 */
	@Element
	public String introtext;
	@Element
	public String snsShare;

}
