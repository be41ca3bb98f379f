/*
 * Shows favorited articles in a pull-to-refresh list backed by the local content database, and
 * keeps them in step with the server. On create it pulls server favorites (logged in, VIP, sync
 * on), fetches articles for IDs kept in the separate favorites table, and sends locally unsynced
 * add and remove changes. mContentDB holds the content that list positions index into, and
 * mFavorRows holds the adapter's row maps. Each change to mContentDB is followed by getData and
 * notifyDataSetChanged. Removals mark content isFavor "false" and isSyn "true" before sending
 * del_link_ids. When a request succeeds, SetFavoriteContentAsync sets isSyn to "false" on every
 * item GetUnSynContent returns.
 */
package net.pririlor.infzmreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cynerel.model.Content;
import com.cynerel.model.Favorite;
import com.cynerel.reader.async.http.ContentFetcher;
import com.cynerel.settings.GlobalSettings;
import com.cynerel.util.Converter;
import com.cynerel.util.GetPublicSaltAsync;
import com.cynerel.util.dao.ContentHelper;
import com.cynerel.util.dao.FavoriteDBHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteActivity extends CynerelActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private SimpleAdapter mFavorAdapter;

	private PullToRefreshListView mListView;
	private List<Map<String, Object>> mFavorRows;
	private List<Content> mContentDB;
	/**
	 * Table of favorite IDs kept apart from the content database; GetFetchContent deletes all its
	 * rows once a response parses.
	 */
	private FavoriteDBHelper fdb;
	/**
	 * Empty-state image; getData shows it when there are no rows and hides it otherwise.
	 */
	private ImageView mIvFavor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cynerel_favor);

		// 从服务器同步收藏文章
		GetFavoriteContentAsync mHandler = new GetFavoriteContentAsync();
		// Users who are not logged in get neither a server pull nor the sync toast.
		if (GlobalSettings.isUserLogin(this)) {
			if (GlobalSettings.isVip(this) && GlobalSettings.isSyn(this)) {
				ContentFetcher.getFavoriteAsync(mHandler, this);
			} else {
				Toast.makeText(this, "请在用户中心打开收藏同步开关", Toast.LENGTH_SHORT)
						.show();
			}
		}
		// 显示离线收藏
		fdb = new FavoriteDBHelper(this);
		fdb.open();
		List<Favorite> mFavorites = fdb.getFavorite();

		// Example: favorites with IDs 5 and 9 give "&id[]=5&id[]=9"; with no favorites the string
		// stays empty and no request is made.
		StringBuilder IDS = new StringBuilder();

		for (int i = 0; i < mFavorites.size(); i++) {
			System.out.println("收藏文章ID——>" + mFavorites.get(i).getContent_id());
			IDS.append("&id[]=" + mFavorites.get(i).getContent_id());
		}
		if (!IDS.toString().equals("")) {
			ContentFetcher.getContentByIdAsync(new GetFetchContent(),
					IDS.toString());
		}

		mIvFavor = (ImageView) findViewById(R.id.favorite_bg);
		mListView = (PullToRefreshListView) findViewById(R.id.lv_favor);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						"最后更新时间：" + label);
				// A refresh re-pulls only for VIP users with sync on; otherwise no request will
				// end the spinner, so it is dismissed after 1.5 s.
				if (GlobalSettings.isVip(FavoriteActivity.this)
						&& GlobalSettings.isSyn(FavoriteActivity.this)) {
					ContentFetcher.getFavoriteAsync(mHandler,
							FavoriteActivity.this);
				} else {
					Toast.makeText(FavoriteActivity.this, "请在用户中心打开收藏同步开关",
							Toast.LENGTH_SHORT).show();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mListView.onRefreshComplete();
						}
					}, 1500);
				}
			}
		});

		// This is the adapter's backing list. Positions in onItemClick and onItemLongClick index
		// into it, so it must stay in step with mFavorRows.
		mContentDB = ContentHelper.GetFavoriteContent(getHelper());

		// 将同步错误的收藏与取消收藏同步到阅读器
		if (GlobalSettings.isVip(this) && GlobalSettings.isSyn(this)) {
			// Local list of unsynced content, separate from the field of the same name.
			// Boolean.valueOf is true only for "true" (any case), so items with isFavor "true" for
			// link 7 and "false" for link 8 give "&add_link_ids[]=7&del_link_ids[]=8".
			List<Content> mContentDB = ContentHelper
					.GetUnSynContent(getHelper());
			if (mContentDB.size() > 0) {
				StringBuilder mStringBuilder = new StringBuilder();
				for (int i = 0; i < mContentDB.size(); i++) {
					Content mContent = mContentDB.get(i);
					if (Boolean.valueOf(mContent.isFavor)) {
						mStringBuilder.append("&add_link_ids[]="
								+ mContent.link_id);
					} else {
						mStringBuilder.append("&del_link_ids[]="
								+ mContent.link_id);
					}
				}
				SynSet(mStringBuilder.toString());
			}
		}

		// The same mFavorRows instance must be refilled in place, never replaced, because SimpleAdapter
		// keeps this reference.
		mFavorRows = new ArrayList<Map<String, Object>>();
		// getData returns the mFavorRows instance it filled, so the adapter is bound to the same
		// list that later refills update.
		mFavorAdapter = new SimpleAdapter(this, getData(
				mContentDB, mFavorRows), R.layout.item_favor, new String[] {
				"short_subject", "introtext" }, new int[] { R.id.short_subject,
				R.id.introtext });

		mListView.setAdapter(mFavorAdapter);
		mListView.setOnItemClickListener(this);
		// The long-click listener goes on the inner ListView, while item clicks go through the
		// pull-to-refresh wrapper.
		mListView.getRefreshableView().setOnItemLongClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads favorites from the database each time the screen resumes, refilling rows in
		// place.
		mContentDB = ContentHelper.GetFavoriteContent(getHelper());
		getData(mContentDB, mFavorRows);
		mFavorAdapter.notifyDataSetChanged();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final Intent mIntent = new Intent(FavoriteActivity.this,
				DetailActivity.class);
		// Positions are one ahead of mContentDB indexes because the list's first position is not a
		// data row, so position 1 maps to index 0.
		mIntent.putExtra("ID", mContentDB.get(position - 1).id);
		startActivity(mIntent);
		MobclickAgent.onEvent(this, "content_open");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.favor_back:
			finish();
			break;
		case R.id.favor_clear:
			new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage("清空收藏?")
					.setCancelable(false)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									// Each favorite is marked not favorite and unsynced and saved,
									// and its link ID is added to a single removal request; with
									// an empty list SynSet is still called with an empty string.
									StringBuilder sb = new StringBuilder();
									for (int i = 0; i < mContentDB.size(); i++) {
										Content mContent = mContentDB.get(i);
										mContent.isFavor = String.valueOf(false);
										mContent.isSyn = String.valueOf(true);
										ContentHelper.SaveContentToDatabase(
												mContent, getHelper());
										sb.append("&del_link_ids[]="
												+ mContent.link_id);
									}
									SynSet(sb.toString());
									// The list is cleared only after the request string has been
									// built from it.
									mContentDB.clear();
									getData(mContentDB, mFavorRows);
									mFavorAdapter.notifyDataSetChanged();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int whichButton) {
								}
							}).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Refills mFavorRows in place from the content list and shows the empty-state image when there are
	 * no rows. It returns the same list it was given.
	 */
	private List<Map<String, Object>> getData(List<Content> mContentDB,
			List<Map<String, Object>> mFavorRows) {
		mFavorRows.clear();
		for (int i = 0; i < mContentDB.size(); i++) {
			final Content mContent = mContentDB.get(i);
			Map<String, Object> map = new HashMap<String, Object>();
			// These keys must match the from array given to SimpleAdapter in onCreate.
			map.put("short_subject", mContent.short_subject);
			map.put("introtext", mContent.introtext);
			mFavorRows.add(map);
		}
		if (mFavorRows.size() == 0) {
			mIvFavor.setVisibility(View.VISIBLE);
		} else {
			mIvFavor.setVisibility(View.GONE);
		}
		return mFavorRows;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		new AlertDialog.Builder(this).setTitle("").setMessage("是否删除?")
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// position is captured final; the same minus-one offset as onItemClick
						// maps it to mContentDB.
						Content mContent = mContentDB.get(position - 1);

						mContent.isFavor = String.valueOf(false);
						mContent.isSyn = String.valueOf(true);
						ContentHelper.SaveContentToDatabase(mContent,
								getHelper());

						mContentDB.remove(mContent);
						getData(mContentDB, mFavorRows);
						mFavorAdapter.notifyDataSetChanged();
						// The item keeps the isSyn "true" set above until a
						// SetFavoriteContentAsync success resets it.
						SynSet("&del_link_ids[]=" + mContent.link_id);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
			}
		}).show();
		return true;
	}

	private void SynSet(String link_ids) {
		SetFavoriteContentAsync mHandler = new SetFavoriteContentAsync();
		ContentFetcher.setFavoriteAsync(mHandler, this, link_ids);
	}

	/**
	 * Handles the server's favorite list: applies each ADD or DEL to the content database, records
	 * the highest collection_id, reloads the rows, and ends the refresh spinner.
	 */
	class GetFavoriteContentAsync extends JsonHttpResponseHandler {

		@Override
		public void onFailure(Throwable throwable, String responseString) {
			super.onFailure(throwable, responseString);
			mListView.onRefreshComplete();
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// onFinish ends the refresh again after a 1.5 s delay, on top of the immediate calls
			// in onFailure and onSuccess.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.onRefreshComplete();
				}
			}, 1500);
		}

		@Override
		public void onSuccess(int statusCode, JSONArray ja) {
			super.onSuccess(statusCode, ja);
			// A JSONException affects only its own item; the remaining items are still processed.
			for (int i = 0; i < ja.length(); i++) {
				try {
					JSONObject jo = ja.getJSONObject(i);

					// An existing database row is reused, so local fields the JSON does not carry
					// keep their values.
					Content mContent = ContentHelper.GetContentFromDatabaseById(
							jo.getString("id"), getHelper());

					if (mContent == null) {
						mContent = new Content();
					}

					mContent.id = jo.getString("id");
					mContent.subject = jo.getString("subject");
					mContent.introtext = jo.getString("introtext");
					mContent.short_subject = jo.getString("short_subject");
					mContent.link_id = jo.getString("link_id");
					mContent.modified = jo.getString("modified");
					mContent.source = jo.getString("source");
					mContent.content_type = jo.getString("content_type");
					mContent.media = jo.getString("media");
					mContent.created = jo.getString("created");
					mContent.ordering = jo.getString("ordering");
					mContent.template = jo.getString("template");
					mContent.display_time = jo.getString("display_time");
					mContent.author = jo.getString("author");
					mContent.publish_time = jo.getString("publish_time");
					mContent.status = jo.getString("status");
					mContent.tag = jo.getString("tag");
					// 保存新的COLLECTION_ID
					if (GlobalSettings.getCollectionID(FavoriteActivity.this) < jo
							.getInt("collection_id")) {
						GlobalSettings.saveCollectionID(FavoriteActivity.this,
								jo.getInt("collection_id"));
					}

					// An operation other than ADD or DEL updates the object in memory but saves
					// nothing.
					if (jo.getString("operation").equals("ADD")) {
						mContent.isFavor = "true";
						ContentHelper.SaveContentToDatabase(mContent,
								getHelper());
					}

					if (jo.getString("operation").equals("DEL")) {
						mContent.isFavor = "false";
						ContentHelper.SaveContentToDatabase(mContent,
								getHelper());
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reloads after all saves so the rows reflect the database, not the JSON order.
			mContentDB = ContentHelper.GetFavoriteContent(getHelper());
			getData(mContentDB, mFavorRows);
			mFavorAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
		}
	}

	/**
	 * Parses the XML article response for the favorites table's IDs, appends each item element
	 * under the root to mContentDB, and refreshes the rows.
	 */
	class GetFetchContent extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(String response) {
			if (response != null) {
				if (!response.equals("")) {
					// A body equal to this exact string starts a new salt request, and parsing is
					// still attempted afterwards.
					if (response.equals("www.reader.example")) {
						ContentFetcher
								.getPublicSaltAsync(new GetPublicSaltAsync(
										FavoriteActivity.this
												.getApplicationContext()));
					}
					try {
						Document doc;

						// Non-XML text throws DocumentException, which skips both the list update
						// and deleteAll, so the favorites table keeps its IDs.
						doc = DocumentHelper.parseText(response);

						Iterator<?> iterator = doc.getRootElement()
								.elementIterator("item");
						while (iterator.hasNext()) {
							Element mElement = (Element) iterator.next();
							mContentDB.add(Converter.ConvertDetailToContent(
									mElement, getHelper(), true));
						}
						getData(mContentDB, mFavorRows);
						mFavorAdapter.notifyDataSetChanged();
						// The favorites table is emptied only after the response has parsed and
						// its items have been added.
						fdb.deleteAll();
					} catch (DocumentException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onFailure(Throwable throwable, String responseString) {
			super.onFailure(throwable, responseString);
		}

	}

	class SetFavoriteContentAsync extends AsyncHttpResponseHandler {

		@Override
		public void onFailure(Throwable throwable, String responseString) {
			super.onFailure(throwable, responseString);
		}

		@Override
		public void onSuccess(int statusCode, String responseString) {
			super.onSuccess(statusCode, responseString);
			// Local list separate from the mContentDB field; it is read afresh when the server
			// accepts a sync request.
			List<Content> mContentDB = ContentHelper
					.GetUnSynContent(getHelper());
			for (int i = 0; i < mContentDB.size(); i++) {
				Content mContent = mContentDB.get(i);
				mContent.isSyn = "false";
				ContentHelper.SaveContentToDatabase(mContent, getHelper());
			}
		}
	}
}
