/*
 * Reads and writes articles and their category links through ORMLite DAOs from a
 * CynerelDatabaseHelper, plus one raw SQL join for paged list rows. Content rows are matched by
 * their string id column. CatInfo rows link a contentId to a catId with an ordering that sets list
 * order. Database errors are printed, not thrown: list readers then return an empty or partly
 * filled list, except the CatInfo lookup, which returns null, and the single-row lookup returns
 * null.
 */
package com.cynerel.util.dao;

import android.database.Cursor;

import com.cynerel.model.CatInfo;
import com.cynerel.model.Content;
import com.cynerel.model.SimplifyContent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContentHelper {

	/**
	 * 根据栏目id和时间获得相应的文章
	 * @param timeType
	 * @param time
	 * @param direct
	 * @param fetchId
	 * @param mDBHelper
	 * @return
	 */
	public static List<Content> GetContentListByTimeAndFetchId(String timeType, String time, String direct,
			String fetchId, CynerelDatabaseHelper mDBHelper){
		// Works in two queries. First it collects the contentIds linked to fetchId. Then it
		// selects contents whose timeType column is after or before time, whose id is in that set,
		// and whose fulltext is still null.
		List<Content> rlist = new ArrayList<Content>();
		try {
			Dao<Content, Integer> contentDao = mDBHelper.getContentDao();
			Dao<CatInfo, Integer> catInfoDao = mDBHelper.getCatInfoDao();
			QueryBuilder<Content, Integer> queryBuilder = contentDao.queryBuilder();
			QueryBuilder<CatInfo, Integer> catInfoQueryBuilder = catInfoDao.queryBuilder();
			catInfoQueryBuilder.where().eq("catId", fetchId);

			List<CatInfo> catInfoList = catInfoDao.query(catInfoQueryBuilder.prepare());
			List<String> idList = new ArrayList<String>();
			for (CatInfo catInfo : catInfoList) {
				if (catInfo != null)
					idList.add(catInfo.contentId);
			}
			
			Where<Content, Integer> where = queryBuilder.where();
			// Any direct other than exactly "newer", including null, selects rows before time.
			if("newer".equals(direct))
				where.gt(timeType, time);
			else
				where.lt(timeType, time);		
			where.and();
			where.in("id", idList);
			where.and();
			where.isNull("fulltext");
			rlist = contentDao.query(queryBuilder.prepare());
			return rlist;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rlist;
	}

	/**
	 * Pages through a category's contents in catinfo ordering using one join. start is the row
	 * offset and limit the row count, so start 20 with limit 10 returns rows 21 to 30.
	 */
	@SuppressWarnings("resource")
	public static List<SimplifyContent> GetContentListByFetchId(String fetchId,int start,int limit,CynerelDatabaseHelper mDBHelper) {
		
		StringBuilder mSQL = new StringBuilder();
		mSQL.append("SELECT cat.ordering, c.id, c.short_subject, c.introtext, c.media, c.publish_time, c.snsShareSina ");
		mSQL.append("FROM `catinfo` AS cat ");
		mSQL.append("INNER JOIN `content` AS c ON cat.contentId = c.id ");
		mSQL.append("WHERE cat.catId = ? ");
		mSQL.append("ORDER BY cat.ordering ");
		mSQL.append("LIMIT ?, ?;");
		List<SimplifyContent> mContents = new ArrayList<SimplifyContent>();
		Cursor c = null;
		SimplifyContent mContent;
		try {
			c = mDBHelper.getReadableDatabase().rawQuery(mSQL.toString(), 
					new String[]{fetchId, String.valueOf(start), String.valueOf(limit)});
			// On an empty result the cursor is already after the last row, so the loop is skipped
			// and the list stays empty.
			c.moveToFirst();
			while(c.isAfterLast() == false){
				mContent = new SimplifyContent(c);
				mContents.add(mContent);
				c.moveToNext();
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally{
			if(c != null)
				c.close();
		}
		return mContents;
	}
	
	/**
	 * Inserts when no row has this id. Otherwise it updates that row under its primary key _id,
	 * keeping the stored media and isFavor wherever the incoming values are null or empty.
	 */
	public static void SaveContentToDatabase(Content content,CynerelDatabaseHelper mDatabaseHelper){
		Dao<Content,Integer> dao;
		try {
			dao = mDatabaseHelper.getContentDao();
			Content c = GetContentFromDatabaseById(content.id,mDatabaseHelper);
			if(c == null){
				dao.create(content);
			}
			else{
				content._id = c._id;
				if(content.media == null || content.media.equals("")){
					content.media = c.media;
				}
				if(content.isFavor == null || content.isFavor.equals("")){
					content.isFavor = c.isFavor;
				}
				dao.update(content);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public static void createOrUpdateContentToDatabase(Content content, CynerelDatabaseHelper mDatabaseHelper) {
		Dao<Content,Integer> dao;
		try {
			dao = mDatabaseHelper.getContentDao();
			// No merging of media or isFavor happens here, unlike SaveContentToDatabase.
			dao.createOrUpdate(content);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static Content GetContentFromDatabaseById(String id,CynerelDatabaseHelper mDatabaseHelper){
		Content c = null;
		try {
			Dao<Content,Integer> dao = mDatabaseHelper.getContentDao();
			QueryBuilder<Content, Integer> queryBuilder = dao.queryBuilder();			
			queryBuilder.where().eq("id", id);
			// queryForFirst yields null when no row matches.
			c = dao.queryForFirst(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return c;
	}
	
	public static List<Content> GetFavoriteContent(CynerelDatabaseHelper mDatabaseHelper){
		List<Content> list;
		try {
			Dao<Content,Integer> dao = mDatabaseHelper.getContentDao();
			QueryBuilder<Content, Integer> queryBuilder = dao.queryBuilder();	
			// The flag is stored as the string "true"; results are ordered newest publish_time
			// first.
			queryBuilder.where().eq("isFavor", "true");
			queryBuilder.orderBy("publish_time", false);
			list = dao.query(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
			list = new ArrayList<Content>();
		}
		return list;
	}
	
	public static List<Content> GetUnSynContent(CynerelDatabaseHelper mDatabaseHelper){
		List<Content> list;
		try {
			Dao<Content,Integer> dao = mDatabaseHelper.getContentDao();
			QueryBuilder<Content, Integer> queryBuilder = dao.queryBuilder();	
			queryBuilder.where().eq("isSyn", "true");
			list = dao.query(queryBuilder.prepare());
		} catch (SQLException e){
			e.printStackTrace();
			list = new ArrayList<Content>();
		}
		return list;
	}
	
	/**
	 * To keep contentId and catId are not dubious
	 * @param ci
	 * @param mDatabaseHelper
	 */
	public static void SaveCatInfoToDatabase(CatInfo ci,CynerelDatabaseHelper mDatabaseHelper){
		// A row already holding this catId and ordering is first moved 10 further, for example
		// from 30 to 40. Then the link for this content in this category is either inserted or
		// given ci.ordering.
		Dao<CatInfo,Integer> dao;
		try {
			dao = mDatabaseHelper.getCatInfoDao();
			QueryBuilder<CatInfo,Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("ordering",ci.ordering).and().eq("catId",ci.catId);
			CatInfo ciInfo = dao.queryForFirst(queryBuilder.prepare());
			if(ciInfo != null){
				ciInfo.ordering += 10;
				dao.update(ciInfo);
			}
			// A fresh where() call starts a new clause on the same builder, replacing the ordering
			// match.
			queryBuilder.where().eq("contentId",ci.contentId).and().eq("catId",ci.catId);
			CatInfo c = dao.queryForFirst(queryBuilder.prepare());
			if(c == null)
				dao.create(ci);
			else{
				c.ordering = ci.ordering;
				dao.update(c);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static List<CatInfo> GetCatInfoFromDatabaseByContentId(String cId,CynerelDatabaseHelper mDatabaseHelper){
		// Stays null if the query throws, so callers get null rather than an empty list on error.
		List<CatInfo> clist = null;
		try {
			Dao<CatInfo,Integer> dao = mDatabaseHelper.getCatInfoDao();
			QueryBuilder<CatInfo,Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("contentId",cId);
			clist = dao.query(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return clist;
	}

	// Releases the shared helper obtained through OpenHelperManager
	public static void closeDB(CynerelDatabaseHelper databaseHelper) {
		// Releases the helper held by OpenHelperManager rather than the argument; a null argument
		// skips the release.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
		}
	}
	
}
