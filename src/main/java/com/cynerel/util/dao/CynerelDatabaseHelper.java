/*
 * Opens cynerelReader.db through ORMLite, creates tables for Content, CatInfo, Comment and
 * AdConfig on first use, and adds a column to the catinfo table on upgrade. Callers get one Dao
 * per entity from the four getters. Each getter builds its Dao on the first call and returns the
 * same cached instance after that. onUpgrade also goes through getCatInfoDao.
 */
package com.cynerel.util.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cynerel.model.AdConfig;
import com.cynerel.model.CatInfo;
import com.cynerel.model.Comment;
import com.cynerel.model.Content;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.pririlor.infzmreader.R;

/**
 * ORMLite helper for cynerelReader.db; table mappings come from R.raw.ormlite_config rather than
 * from runtime annotation scanning.
 */
public class CynerelDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "cynerelReader.db";
	/**
	 * When this is higher than the version stored on the device, the framework calls onUpgrade
	 * with the stored value as oldVer.
	 */
	private static final int DATABASE_VERSION = 2;
	private Dao<Content, Integer> ContentDao = null;
	private Dao<CatInfo, Integer> CatInfoDao = null;
	private Dao<Comment, Integer> CommentDao = null;
	private Dao<AdConfig, Integer> AdConfigDao = null;

	public CynerelDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION,
				R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase,
			ConnectionSource connectionSource) {
		// All four createTable calls share one try, so a failure skips the later tables and is
		// only logged. onCreate still returns normally.
		try {
			TableUtils.createTable(connectionSource, Content.class);
			TableUtils.createTable(connectionSource, CatInfo.class);
			TableUtils.createTable(connectionSource, Comment.class);
			TableUtils.createTable(connectionSource, AdConfig.class);
		} catch (SQLException e) {
			Log.e(CynerelDatabaseHelper.class.getName(),
					"Unable to create datbases", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase,
			ConnectionSource connectionSource, int oldVer, int newVer) {
		// add the ordering column to the catinfo table
		try {
			// Runs the same ALTER whatever oldVer and newVer are. Existing rows get ordering 1001
			// from the DEFAULT clause. A SQLException is printed and the upgrade carries on.
			getCatInfoDao().executeRaw("ALTER TABLE `catinfo` ADD COLUMN ordering INTEGER DEFAULT 1001;");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the Dao on the first call and keeps it in the field for later calls. The other three
	 * getters follow the same pattern.
	 */
	public Dao<Content, Integer> getContentDao() throws SQLException {
		if (ContentDao == null) {
			ContentDao = getDao(Content.class);
		}
		return ContentDao;
	}

	public Dao<CatInfo, Integer> getCatInfoDao() throws SQLException {
		if (CatInfoDao == null) {
			CatInfoDao = getDao(CatInfo.class);
		}
		return CatInfoDao;
	}

	public Dao<Comment, Integer> getCommentDao() throws SQLException {
		if (CommentDao == null) {
			CommentDao = getDao(Comment.class);
		}
		return CommentDao;
	}
	
	public Dao<AdConfig, Integer> getAdConfigDao() throws SQLException {
		if (AdConfigDao == null) {
			AdConfigDao = getDao(AdConfig.class);
		}
		return AdConfigDao;
	}
}
