/*
 * Stores favourited items in a separate SQLite file, cynerel_favorite.db, which holds one table,
 * favorite_info, through a private SQLiteOpenHelper. A caller constructs the helper, calls open()
 * to load the writable database into mDb, uses the read, save and delete methods, and finally
 * calls close(). Every method except getAllFavorite works through mDb. The four save methods share
 * one insert-or-update keyed on content_id, and the readers turn rows into Favorite objects
 * through its Cursor constructors.
 */
package com.cynerel.util.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cynerel.model.Column;
import com.cynerel.model.Favorite;
import com.cynerel.model.HotNews;
import com.cynerel.model.Voice;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDBHelper {
	private static final String DATABASE_NAME = "cynerel_favorite.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TAG = "DBHelper";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;
	
	/**
	 * IF NOT EXISTS makes running this on an existing table a no-op instead of an error. The save,
	 * lookup and delete methods all match rows on content_id, not on the local _id.
	 */
	private static final String DATABASE_CREATE =  "CREATE TABLE IF NOT EXISTS favorite_info (_id             integer primary key autoincrement," +//本地表id
		"content_id \t   integer default 0 not null," +//内容id
		"subject         text not null," +//标题
		"introtext       text not null," +//摘要
		"fulltext\t   \t   text not null," +//正文
		"publish_time    text ," +//发布时间
		"ordering        integer ," +//排序号
		"cat_id          integer ," +//栏目id
		"author          text ," +//作者
		"image_path      text ," +//图片路径
		"thumb_path      text ," +//缩略图路径
		"status          integer ," +//内容状态
		"modified        text ," +//最近修改时间
		"collect_time    text)";//收藏时间
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A failure here is only printed and logged, so the open goes ahead without the table.
			try {
				db.execSQL(DATABASE_CREATE);
				Log.i("hhhhhhhhhhhhhhhhhhhhhhhhh", "create success");
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("hhhhhhhhhhhhhhhhhhhhhhhhh", "create fail");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Deletes every saved favourite before recreating the empty table. With
			// DATABASE_VERSION at 1, this runs only after that constant is raised.
			db.execSQL("DROP TABLE IF EXISTS favorite_info");
            onCreate(db);
		}
	}
	
	public FavoriteDBHelper(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Must be called before any other method, because mDb and mDbHelper are assigned only here. If
	 * getWritableDatabase throws, the error is only logged and this is still returned with mDb
	 * unchanged. Returning this allows new FavoriteDBHelper(ctx).open().
	 */
	public FavoriteDBHelper open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		try{
			mDb = mDbHelper.getWritableDatabase();
			Log.i("ooooooooooooooooooooooooooo", "open success");
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("ooooooooooooooooooooooooooo", "open fail");
		}
		return this;
	}

	public void close() {
		// Assumes open() has run, since both fields are null until then.
		mDb.close();
		mDbHelper.close();
	}
	
	/*
	 * read the favorite from database
	 */
	public List<Favorite> getFavorite(){
		Cursor c = null;
		List<Favorite> ret = new ArrayList<Favorite>();
		String order = " collect_time DESC ";
		// Only rows with status 4 are returned. The query sorts collect_time descending as text,
		// and ret.add(0, ...) reverses that order, so rows read as "b" then "a" come out as [a,
		// b]. An empty result leaves the cursor after the last row, so nothing is added. An
		// exception is printed, and whatever was read before it is returned.
		String selection = "status = 4";
		try {
			c = mDb.query("favorite_info", null, selection, null, null, null, order);
			c.moveToFirst();
			while(!c.isAfterLast()){
				Favorite favorite = new Favorite(c);
				ret.add(0, favorite);
				c.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(c!=null)
				c.close();
		}
		Log.i("ggggggggggggggggggggggggggg", "getData success");
		return ret;
	}
	
	public Cursor getFavorites(){
		// Returns the open cursor over all rows, unfiltered and unsorted. The caller owns it and
		// must close it.
		Cursor c= mDb.query("favorite_info", null, null, null, null, null, null);
		Log.i("cursor", c.toString());
		return c;
	}
		
	public List<Favorite> getAllFavorite(){
		List<Favorite> ret = new ArrayList<Favorite>();
		String order = " collect_time ASC";
		// Reads through a separate readable handle from mDbHelper instead of mDb and applies no
		// status filter. Ascending order plus add(0, ...) puts the latest collect_time first.
		// Exceptions are not caught here.
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.query("favorite_info", null, null, null, null, null, order);
		c.moveToFirst();
		while (!c.isAfterLast()){
			Favorite favorite = new Favorite(c);
			ret.add(0, favorite);
			c.moveToNext();
		}
		c.close();
		Log.i("ggggggggggggggggggggggggggg", "getData success");
		return ret;
	}

	/**
	 * get Favorite according to content_id
	 * @param id
	 * @return
	 */
	public Favorite getFavoriteById(long id){
		Favorite favorite = null;
		String selection = "content_id = "+id;
		Cursor c = mDb.query("favorite_info", null, selection, null, null, null, null);
		// Returns null unless exactly one row has this content_id, so both no match and duplicate
		// matches give null.
		if(c.getCount()==1){
			c.moveToFirst();
			favorite = new Favorite(c, 1);
		}
		c.close();
		return favorite;
	}
	
	/*
	 * get the image_path
	 */
	public List<String> getImagePath(){
		List<String> list = new ArrayList<String>();
		String[] columns={"image_path"};
		// NULL paths are excluded along with empty ones, because NULL <> '' is not true in SQL.
		// publish_time is compared as text, latest first.
		String selection = "image_path <> '' ";
		String orderBy = " publish_time DESC";
		Cursor c = mDb.query("favorite_info", columns, selection, null, null, null, orderBy);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			list.add(c.getString(c.getColumnIndex("image_path")));
			c.moveToNext();
		}
		c.close();
		return list;
	}
	
	/*
	 * get the thumb_path
	 */
	public List<String> getThumbPath(){
		List<String> list = new ArrayList<String>();
		String[] columns={"thumb_path"};
		// Same filtering and ordering as getImagePath, applied to thumb_path.
		String selection = "thumb_path <> '' ";
		String orderBy = " publish_time DESC";
		Cursor c = mDb.query("favorite_info", columns, selection, null, null, null, orderBy);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			list.add(c.getString(c.getColumnIndex("thumb_path")));
			c.moveToNext();
		}
		c.close();
		return list;
	}
	
	/*
	 * save the column to database
	 */
	public long saveColumn(Column column, String collect_time){
		long content_id = -1;
		Cursor c = null;
		try{
			ContentValues cv = column.toContentValue();
			cv.put("collect_time", collect_time);
			content_id = column.getContent_id();
			//if the database already has an item with the same id
			//then update the item otherwise insert the item
			c = mDb.query("favorite_info", null, "content_id = "+content_id, null, null, null, null);
			// The return value depends on the branch. The insert branch returns the new local _id
			// or -1, while the update branch keeps the item's content_id. For example, saving
			// content_id 57 into an empty table returns the new _id, say 1. Saving it again
			// updates that row, collect_time included, and returns 57. The update's row count is
			// not checked.
			if(c.getCount()<=0)
				content_id = mDb.insert("favorite_info", null, cv);
			else
				mDb.update("favorite_info", cv, "content_id="+content_id, null);
			if(content_id!=-1)
				Log.i("ssssssssssssssssssssssssssssssss", "savedata success");
			
		} catch(Exception e){
			// Any exception, including one from toContentValue, makes the method return -1.
			content_id = -1;
			Log.i("ssssssssssssssssssssssssssssssss", "savedata fail");
		} finally {
			if(c!=null)
				c.close();
		}
		return content_id;
	}
	
	/*
	 * save the hotnews to database
	 */
	public long saveHotNews(HotNews column, String collect_time){
		long content_id = -1;
		
		Cursor c = null;
		try{
			// Same query-then-insert-or-update as saveColumn, with values from HotNews; the return
			// value has the same two meanings.
			ContentValues cv = column.toContentValue();
			cv.put("collect_time", collect_time);
			content_id = column.getContent_id();
			//if the database already has an item with the same id
			//then update the item otherwise insert the item
			c = mDb.query("favorite_info", null, "content_id = "+content_id, null, null, null, null);
			if(c.getCount()<=0)
				content_id = mDb.insert("favorite_info", null, cv);
			else
				mDb.update("favorite_info", cv, "content_id="+content_id, null);
			if(content_id!=-1)
				Log.i("ssssssssssssssssssssssssssssssss", "savedata success");
			
		} catch(Exception e){
			content_id = -1;
			Log.i("ssssssssssssssssssssssssssssssss", "savedata fail");
		} finally {
			if(c!=null)
				c.close();
		}
		return content_id;
	}
	
	/*
	 * save the voice to database
	 */
	public long saveVoice(Voice column, String collect_time){
		long content_id = -1;
		Cursor c = null;
		try{
			// Same flow as saveColumn, with values from Voice.
			ContentValues cv = column.toContentValue();
			cv.put("collect_time", collect_time);
			content_id = column.getContent_id();
			//if the database already has an item with the same id
			//then update the item otherwise insert the item
			c = mDb.query("favorite_info", null, "content_id = "+content_id, null, null, null, null);
			if(c.getCount()<=0)
				content_id = mDb.insert("favorite_info", null, cv);
			else
				mDb.update("favorite_info", cv, "content_id="+content_id, null);
			if(content_id!=-1)
				Log.i("ssssssssssssssssssssssssssssssss", "savedata success");
			
		} catch(Exception e){
			content_id = -1;
			Log.i("ssssssssssssssssssssssssssssssss", "savedata fail");
		} finally {
			if(c!=null)
				c.close();
		}
		return content_id;
	}
	
	/*
	 * save the favorite to database
	 */
	public long saveFavorite(Favorite column, String collect_time){
		long content_id = -1;
		Cursor c = null;
		try{
			// Same flow as saveColumn, with values taken from an existing Favorite.
			ContentValues cv = column.toContentValue();
			cv.put("collect_time", collect_time);
			content_id = column.getContent_id();
			//if the database already has an item with the same id
			//then update the item otherwise insert the item
			c = mDb.query("favorite_info", null, "content_id = "+content_id, null, null, null, null);
			if(c.getCount()<=0)
				content_id = mDb.insert("favorite_info", null, cv);
			else
				mDb.update("favorite_info", cv, "content_id="+content_id, null);
			if(content_id!=-1)
				Log.i("ssssssssssssssssssssssssssssssss", "savedata success");
			
		} catch(Exception e){
			content_id = -1;
			Log.i("ssssssssssssssssssssssssssssssss", "savedata fail");
		} finally {
			if(c!=null)
				c.close();
		}
		return content_id;
	}
	
	/*
	 * search the column according to the content_id
	 */
	public boolean isExists(long content_id){
		Cursor c = null;
		int num = 0;
		try {
			// Returning inside the try still runs finally, so the cursor is closed. A query
			// exception is printed and reported as false.
			c = mDb.query("favorite_info", null, "content_id = "+content_id, null, null, null, null);
			num = c.getCount();
			if(num>0)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(c!=null)
				c.close();
		}
		return false;
	}
	
	/*
	 * delete the favorite according to content_id
	 */
	public void deleteFavoriteById(long id){
		// Ids of zero or below are ignored; isExists only avoids a no-op delete, since DELETE on a
		// missing id already changes nothing.
		if(id>0){
			if(isExists(id)){
				mDb.execSQL("DELETE FROM favorite_info WHERE content_id = "+id);
			}
		}
	}
	
	/*
	 * delete all favorite
	 */
	public void deleteAll(){
		// Clears all rows but keeps the table. Because _id uses AUTOINCREMENT, later _id values
		// continue past the previous highest.
		mDb.execSQL("DELETE FROM favorite_info");
	}
}
