/*
 * Turns XML returned by the server into Content objects and writes them through ContentHelper to
 * the database. The list path parses a document and hands each root-level item element to
 * ConvertElementToContent. That method either refreshes only the category ordering of an
 * up-to-date stored item, or overwrites its fields and saves it with a CatInfo row linking it to
 * fetchId. ConvertDetailToContent fills a full article, including related links and full text, and
 * always saves it. ConvertContentListToJsonString serialises a list back out without full text.
 */
package com.cynerel.util;

import com.cynerel.model.CatInfo;
import com.cynerel.model.Content;
import com.cynerel.util.dao.ContentHelper;
import com.cynerel.util.dao.CynerelDatabaseHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Converter {
	
	/**
	 * Encodes with the gb2312 charset; the 200-byte array is returned only if that charset is
	 * unavailable.
	 */
	public static byte[] ConvertStringToBytes(String mString){
		
		//初始化返回的byte数组。
		byte[] byBuffer = new byte[200];
		
		//将字符串按gb2312编码转成byte数组。
		try {
			byBuffer=mString.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return byBuffer;
	}
	
	public static ArrayList<Content> ConvertXMLStringToContentList(String xmlString,String fetchId,Boolean save,CynerelDatabaseHelper mDatabaseHelper){
		ArrayList<Content> list=new ArrayList<Content>();
	
		 //将字符串转为XML
	    Document doc;
		// Any parse or conversion exception ends the loop; items converted before it stay in the
		// returned list, so an unparsable string yields an empty list.
		try {
			doc = DocumentHelper.parseText(xmlString);
	        //获取根节点
	    	Element rootElt=doc.getRootElement();
	    	Iterator iter=rootElt.elementIterator("item");
	        //遍历item节点
	    	while (iter.hasNext()) {
	    		Element recordEle=(Element)iter.next();
	    		// Every item is converted with saving enabled, so a list fetch writes each article
	    		// and its category link to the database.
	    		Content c=ConvertElementToContent(recordEle,fetchId,true,mDatabaseHelper);
	    		list.add(c);
			}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}	    
	    return list;	
	}
	
	/**
	 * Merges one item element into the stored article with the same id, or into a new one, and
	 * returns it. The snsShare child must exist or a NullPointerException is thrown, and ordering
	 * must parse as an integer wherever a CatInfo is saved.
	 */
	public static Content ConvertElementToContent(Element recordEle,String fetchId,Boolean save,CynerelDatabaseHelper mDBHelper){
		 //拿到Element元素的属性
		String id=recordEle.attributeValue("id");
		String modified=recordEle.attributeValue("modified");
		Content c=ContentHelper.GetContentFromDatabaseById(id, mDBHelper);
		//若数据库中没有该文章则新建
		if (c==null) {
			c=new Content();
		}else {
			// The modified stamps are compared as strings, so stored "20" against incoming "19"
			// gives a positive result and takes the short path, where only ordering and the
			// category link are refreshed. Lexical order also means "9" sorts after "10".
			if (c.modified.compareTo(modified)>=0) {
				//将分类的信息保留至数据库中
				CatInfo ci=new CatInfo();
				ci.catId=fetchId;
				ci.contentId=c.id;
				c.ordering=recordEle.attributeValue("ordering");
				ci.ordering=Integer.valueOf(c.ordering);
				ContentHelper.SaveCatInfoToDatabase(ci, mDBHelper);
				
				return c;
			}
			// The item changed, so the stored full text is dropped and only the list fields below
			// are rewritten.
			c.fulltext=null;
		}
		
		
		c.id=recordEle.attributeValue("id");
		c.cat_id=recordEle.attributeValue("cat_id");
		c.link_id=recordEle.attributeValue("link_id");
		c.subject=recordEle.attributeValue("subject");
		c.short_subject=recordEle.attributeValue("short_subject");
		c.sub_subject=recordEle.attributeValue("sub_subject");
		c.tag=recordEle.attributeValue("tag");
		c.source=recordEle.attributeValue("source");
		c.author=recordEle.attributeValue("author");
		c.status=recordEle.attributeValue("status");
		c.ordering=recordEle.attributeValue("ordering");
		c.created=recordEle.attributeValue("created");
		c.modified=modified;
		c.publish_time=recordEle.attributeValue("publish_time");
		c.content_type=recordEle.attributeValue("content_type");
		c.template=recordEle.attributeValue("template");
		c.media=recordEle.attributeValue("media");
		c.display_time=recordEle.attributeValue("display_time");
		
		//拿到introtext的元素
		Element introtextEle=recordEle.element("introtext");
		// Absent intro text is stored as an empty string rather than null.
		if (introtextEle!=null) {
			c.introtext=introtextEle.getStringValue();
		}else {
			c.introtext="";
		}
		
		
		//拿到snsShare的元素
		Element snsShareEle=recordEle.element("snsShare");
		c.url=snsShareEle.attributeValue("url");
		c.snsShareSina=snsShareEle.attributeValue("sina");
		c.snsShareQqweibo=snsShareEle.attributeValue("qqweibo");
		
		//将content保存入数据库中
		if (save) {
			// The CatInfo is written after the content, so it links fetchId to c.id for both new
			// and changed articles.
			ContentHelper.createOrUpdateContentToDatabase(c, mDBHelper);
		
			//将分类的信息保留至数据库中
			CatInfo ci=new CatInfo();
			ci.catId=fetchId;
			ci.contentId=c.id;
			ci.ordering=Integer.valueOf(c.ordering);
			ContentHelper.SaveCatInfoToDatabase(ci, mDBHelper);
		}
		return c;
	}
	
	
	/**
	 * Unlike ConvertElementToContent there is no modified check: every field is overwritten from
	 * the element and the result is always saved.
	 */
	public static Content ConvertDetailToContent(Element recordEle,CynerelDatabaseHelper mDatabaseHelper,boolean isFav){
		String id=recordEle.attributeValue("id");
		Content c=ContentHelper.GetContentFromDatabaseById(id, mDatabaseHelper);
		//若数据库中没有该文章则新建
		if (c==null) {
			c=new Content();
		}
		
		c.id=recordEle.attributeValue("id");
		c.author=recordEle.attributeValue("author");
		c.content_type=recordEle.attributeValue("content_type");
		c.created=recordEle.attributeValue("created");
		c.link_id=recordEle.attributeValue("link_id");
		c.modified=recordEle.attributeValue("modified");
		c.publish_time=recordEle.attributeValue("publish_time");
		c.short_subject=recordEle.attributeValue("short_subject");
		c.source=recordEle.attributeValue("source");
		c.status=recordEle.attributeValue("status");
		c.sub_subject=recordEle.attributeValue("sub_subject");
		c.subject=recordEle.attributeValue("subject");
		c.tag=recordEle.attributeValue("tag");
		c.template=recordEle.attributeValue("template");
		//拿到introtext的元素
		Element introtextEle=recordEle.element("introtext");
		if (introtextEle!=null) {
			c.introtext=introtextEle.getStringValue();
		}else {
			c.introtext="";
		}
		
		//拿到相关文章的元素
		Element relationsEle=recordEle.element("content_relations");
		if (relationsEle!=null) {
			Iterator iter=relationsEle.elementIterator("rel_content");
			// Each related item appends its id and short_subject and then opens the next tag. For
			// ids 1 and 2 with subjects A and B, the trimmed result is <cr
			// link="1">A</cr><division></division><cr link="2">B</cr><division></division>. With
			// no rel_content children, removing the trailing "<cr " leaves an empty string.
			StringBuilder sb=new StringBuilder("<cr ");
			//遍历rel_content节点
	    	while (iter.hasNext()) {
	    		Element rel_contentEle=(Element)iter.next();
	    		sb.append("link=\""+rel_contentEle.attributeValue("id")+"\">");
	    		// A rel_content without a short_subject attribute throws NullPointerException
	    		// here.
	    		sb.append(rel_contentEle.attribute("short_subject").getStringValue()+"</cr><division></division><cr ");
	    	}
	    	//去掉末尾多余的"<cr "
	    	sb.delete(sb.lastIndexOf("<cr "), sb.length());
	    	c.content_relations=sb.toString();
		}else {
			c.content_relations="";
		}
		
		
		//拿到fulltext的元素
		Element fulltextEle=recordEle.element("fulltext");
		if (fulltextEle!=null) {
			c.fulltext=fulltextEle.getStringValue();
		}else {
			// Missing full text becomes null, not empty, unlike introtext and content_relations.
			c.fulltext=null;
		}
		
		//拿到snsShare的元素
		Element snsShareEle=recordEle.element("snsShare");
		c.url=snsShareEle.attributeValue("url");
		c.snsShareSina=snsShareEle.attributeValue("sina");
		c.snsShareQqweibo=snsShareEle.attributeValue("qqweibo");	

		// When isFav is false, the stored isFavor and isSyn values are kept as they were.
		if (isFav) {
			c.isFavor=String.valueOf(true);
			c.isSyn=String.valueOf(true);
		}
		
		ContentHelper.createOrUpdateContentToDatabase(c, mDatabaseHelper);
		return c;
	}
	
	
	/**
	 * Joins each item's string with commas inside brackets; an empty list gives "[]".
	 */
	public static String ConvertContentListToJsonString(List<Content> list){
		//拼接JSON数组的StringBuilder。
		StringBuilder s=new StringBuilder();
		s.append("[");	
		for (int i = 0; i < list.size(); i++) {
			s.append(list.get(i).getJsonStringWithoutFullText());
			if(i!=list.size()-1){
				s.append(",");
				}
		}	
		s.append("]");			
		return s.toString();
	}
}
