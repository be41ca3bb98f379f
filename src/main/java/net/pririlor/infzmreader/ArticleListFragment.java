/*
 * Shows one channel's article list in a pull-to-refresh list backed by a local database.
 * onCreateView finds the list and tip views, which onActivityCreated needs. onActivityCreated
 * reads the channel arguments, builds the adapter, shows cached rows unless the saved app status
 * flag is set, and may start a fetch that first needs a public salt. GetContentsAsync stores each
 * response; a non-auto pass chains an auto pass that reloads the first rows, records the sync time
 * and clears the flag. Footer clicks page more rows from the database ten at a time.
 */
package net.pririlor.infzmreader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.cynerel.model.AdConfig;
import com.cynerel.model.SimplifyContent;
import com.cynerel.reader.async.http.ContentFetcher;
import com.cynerel.settings.GlobalSettings;
import com.cynerel.util.Converter;
import com.cynerel.util.GetPublicSaltAsync;
import com.cynerel.util.ItemAdapter;
import com.cynerel.util.Log;
import com.cynerel.util.ParallaxListView;
import com.cynerel.util.PullToRefreshParallaxListView;
import com.cynerel.util.dao.ContentHelper;
import com.cynerel.util.dao.CynerelDatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class ArticleListFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<ParallaxListView> {

	protected PullToRefreshParallaxListView mListView;
	/**
	 * The adapter is given this same list object, so changes made here show after
	 * notifyDataSetChanged.
	 */
	final ArrayList<SimplifyContent> mContents = new ArrayList<SimplifyContent>();
	protected ItemAdapter mContentAdapter;
	protected View mIvTips;

	protected String ChannelsCN;
	protected String ChannelsEN;
	private Context mContext;
	protected CynerelDatabaseHelper mHelper;
	/**
	 * Channel number from the arguments. It keys the database queries, the fetch requests and the
	 * stored sync time.
	 */
	protected String mCatID;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = this.getActivity();
		// The hosting activity must be both an CynerelActivity and a ViewPaperActivity, and
		// arguments must be set.
		mHelper = ((CynerelActivity) mContext).getHelper();

		// Missing keys default to empty strings.
		Bundle mBundle = getArguments();
		mCatID = mBundle.getString("ChannelsNO", "");
		ChannelsCN = mBundle.getString("ChannelsCN", "");
		ChannelsEN = mBundle.getString("ChannelsEN", "");

		ViewPaperActivity mActivity = (ViewPaperActivity) this.getActivity();
		// Only this channel number gets an adapter built with the stored "listpage" AdConfig row;
		// a failed query falls back to the plain adapter.
		if (mCatID.equals("2874")) {
			try {
				Dao<AdConfig, Integer> dao = mHelper.getAdConfigDao();
				QueryBuilder<AdConfig, Integer> queryBuilder = dao
						.queryBuilder();
				queryBuilder.where().eq("id", "listpage");
				AdConfig mAdConfig = dao.queryForFirst(queryBuilder.prepare());

				mContentAdapter = new ItemAdapter(mContext, mContents,
						mActivity.imageLoader, mActivity.mOptions, mAdConfig);
			} catch (SQLException e) {
				e.printStackTrace();
				mContentAdapter = new ItemAdapter(mContext, mContents,
						mActivity.imageLoader, mActivity.mOptions);
			}
		} else {
			mContentAdapter = new ItemAdapter(mContext, mContents,
					mActivity.imageLoader, mActivity.mOptions);
		}

		mListView.setAdapter(mContentAdapter);
		mListView.setOnRefreshListener(this);
		// The footer's click listener is set before the footer is removed; LoadFromDatabase puts
		// the footer back once it finds rows.
		mListView.getRefreshableView().getFooterView()
				.setOnClickListener(this);
		mListView.getRefreshableView().removeFooterView(
				mListView.getRefreshableView().getFooterView());
		mListView.setOnItemClickListener(this);

		// 是否显示本地数据库记录
		boolean mAPPStatus = GlobalSettings.getAPPStatus(mContext);
		// While the status flag is set, cached rows are not shown and the list waits for the
		// network.
		if (!mAPPStatus) {
			LoadFromDatabase();
		}

		// The saved flag becomes the handler's Auto mode. True stores the response, reloads and
		// stamps the time; false stores it and chains a second, auto request.
		final GetContentsAsync mGetContentsAsync = new GetContentsAsync(mAPPStatus);
		if (GlobalSettings.isAutoUpdate(mContext)) {
			ContentFetcher.getPublicSaltAsync(new GetPublicSaltAsync(mContext,
					new GetPublicSaltAsync.GetPublicSaltCallBack() {
						@Override
						public void onComplete(String hash) {
							// Cached in a static so later pull-to-refresh calls skip the salt
							// request.
							CynerelReader.PUBLIC_SALT = hash;
							String time = GlobalSettings
									.getUpdateTimeByCatID(mContext, mCatID);
							// With no stored sync time for this channel, the newest ten are
							// requested by category; otherwise the request asks for items newer
							// than the stored time.
							if (time.equals("")) {
								ContentFetcher.getListByCatIDAsync(mGetContentsAsync,
										mCatID, "newer", "10", hash);
							} else {
								ContentFetcher.getListByDateTimeAsync(
										mGetContentsAsync, mCatID, time, "newer", "10",
										hash);
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							mIvTips.setBackgroundResource(R.drawable.network_tips);
						}
					}));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.cynerel_main_article, container,
				false);
		mListView = (PullToRefreshParallaxListView) mView.findViewById(R.id.lv);
		mIvTips = mView.findViewById(R.id.loading_tips);

		return mView;
	}

	public void onResume() {
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent mIntent = new Intent(mContext, DetailActivity.class);

		// The adapter's row id is passed on as a string under "ID".
		mIntent.putExtra("ID", String.valueOf(id));
		startActivity(mIntent);

		MobclickAgent.onEvent(mContext, "content_open");
	}

	@Override
	public void onClick(View v) {
		// Passes the number of rows already shown and 10. Returned rows are appended after the
		// current ones, and an empty result shows the no-more-content toast.
		List<SimplifyContent> mList = ContentHelper.GetContentListByFetchId(
				mCatID, mContents.size(), 10, mHelper);
		if (mList.size() > 0) {
			mContents.addAll(mList);
			mContentAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(mContext,
					getString(R.string.main_nomore_content),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void LoadFromDatabase() {
		List<SimplifyContent> mContentDB = ContentHelper
				.GetContentListByFetchId(mCatID, 0, 10, mHelper);

		// The whole list is replaced rather than appended to, so a reload after a sync starts
		// paging again from the first rows.
		mContents.clear();
		mContents.addAll(mContentDB);

		mContentAdapter.notifyDataSetChanged();

		// When rows are found, the loading tip is hidden and the footer is restored for paging.
		// When none are found, the tip shows the network image and the footer is removed.
		if (mContentDB.size() > 0) {
			mIvTips.setVisibility(View.GONE);
			mListView.getRefreshableView().setFooterView();
		} else {
			mIvTips.setBackgroundResource(R.drawable.network_tips);
			mListView.getRefreshableView().removeFooterView(
					mListView.getRefreshableView().getFooterView());
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ParallaxListView> refreshView) {
		// A refresh always runs a non-auto pass; after storing the result, it chains an auto
		// request that reloads the list.
		final GetContentsAsync mGetContentsAsync = new GetContentsAsync(false);
		final String time = GlobalSettings.getUpdateTimeByCatID(mContext, mCatID);
		String hash = CynerelReader.PUBLIC_SALT;
		// An empty cached salt means none has been fetched yet, so it is requested first. A failed
		// salt request must still end the refresh spinner, because no content handler runs in that
		// case.
		if (hash.equals("")) {
			ContentFetcher.getPublicSaltAsync(new GetPublicSaltAsync(mContext,
					new GetPublicSaltAsync.GetPublicSaltCallBack() {
						@Override
						public void onComplete(String hash) {
							ContentFetcher.getListByDateTimeAsync(
									mGetContentsAsync, mCatID, time, "newer",
									"10", hash);

							MobclickAgent.onEvent(mContext, "list_menu",
									"update");
						}

						@Override
						public void onFailure(Throwable error, String content) {
							mListView.onRefreshComplete();
						}
					}));
		} else {
			ContentFetcher.getListByDateTimeAsync(mGetContentsAsync, mCatID,
					time, "newer", "10", hash);

			MobclickAgent.onEvent(mContext, "list_menu", "update");
		}
	}

	protected class GetContentsAsync extends AsyncHttpResponseHandler {

		private boolean Auto;

		public GetContentsAsync(boolean Auto) {
			this.Auto = Auto;
		}

		@Override
		public void onSuccess(final String response) {
			// Null or empty responses change nothing; onFinish still ends the refresh.
			if (response != null && !response.equals("")) {
				try {
					// Conversion runs as one batch. After a failure nothing is reloaded and the sync
					// time stays, so the same items are asked for again.
					mHelper.getContentDao().callBatchTasks(
							new Callable<Void>() {
								public Void call() throws Exception {
									Converter.ConvertXMLStringToContentList(
											response, mCatID, true, mHelper);
									return null;
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				if (Auto) {
					LoadFromDatabase();
					// The saved time uses %20, an encoded space, between date and clock, so it can
					// be passed back in the newer-than request as is.
					SimpleDateFormat mSimpleDate = new SimpleDateFormat(
							"yyyy-MM-dd%20HH:mm", Locale.getDefault());
					String time = mSimpleDate.format(new Date());
					GlobalSettings.saveUpdateTimeByCatID(mContext, mCatID, time);
					// Clearing the flag means later launches show cached rows straight away.
					GlobalSettings.saveAPPStatus(mContext, false);
				} else {
					// The non-auto pass does not reload the list itself. The chained auto request
					// does, and it asks by category rather than by time.
					GetContentsAsync mContentsAsync = new GetContentsAsync(true);
					ContentFetcher.getListByCatIDAsync(mContentsAsync, mCatID,
							"newer", "10", CynerelReader.PUBLIC_SALT);
				}
			}
		}

		@Override
		public void onFinish() {
			// Runs after both success and failure, so the pull-to-refresh spinner always stops.
			mListView.onRefreshComplete();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Log.d("GetContentsAsync", content + "");
			// The network tip appears only while the status flag is set, which is when no cached
			// rows were loaded.
			if (GlobalSettings.getAPPStatus(mContext)) {
				mIvTips.setBackgroundResource(R.drawable.network_tips);
			}
		}
	}

}
