/*
 * Builds query URLs for the reader's HTTP endpoints and sends each one as an asynchronous GET.
 * Each public method starts from a base URL in InternetHandler and appends parameters as plain
 * strings, without URL encoding. It then hands the URL and the caller's handler to
 * getHttpRequestAsync, which creates a new AsyncHttpClient for every request. Each method returns
 * before the response arrives, and results reach the caller only through the handler's callbacks.
 * The content request reads the salt from CynerelReader, and the favourite requests read the login
 * name, token and collection ID from GlobalSettings through the given Context.
 */
package com.cynerel.reader.async.http;

import android.content.Context;

import com.cynerel.settings.GlobalSettings;
import com.cynerel.util.InternetHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import net.pririlor.infzmreader.CynerelReader;

public class ContentFetcher {

	/**
	 * Sends the salt URL as it is, with no parameters added.
	 */
	public static void getPublicSaltAsync(AsyncHttpResponseHandler mHandler) {
		getHttpRequestAsync(InternetHandler.GetSaltUrl, mHandler);
	}

	/**
	 * IDS is added directly after the base URL, so it must carry its own parameter syntax; the
	 * hash is the salt stored on CynerelReader, so getPublicSaltAsync must have filled it first.
	 */
	public static void getContentByIdAsync(AsyncHttpResponseHandler mHandler, String IDS) {
		StringBuilder mRequestURL = new StringBuilder(
				InternetHandler.GetContentBaseUrl);
		mRequestURL.append(IDS);
		mRequestURL.append("&hash=" + CynerelReader.PUBLIC_SALT);
		getHttpRequestAsync(mRequestURL.toString(), mHandler);
	}

	/**
	 * Parameters start with '&', so the base URL must already carry its query start. The limit
	 * argument is not read and the request always asks for 20. For example, catId "5" and direct
	 * "up" append &hash=H&cat_id[]=5&limit=20&direct=up&datetime=D.
	 */
	public static void getListByDateTimeAsync(AsyncHttpResponseHandler mHandler, String catId, String datetime,
			String direct, String limit, String hash) {
		StringBuilder mRequestURL = new StringBuilder(InternetHandler.GetListByDateTimeUrl);
		mRequestURL.append("&hash=" + hash);
		mRequestURL.append("&cat_id[]=" + catId);
		mRequestURL.append("&limit=20");
		mRequestURL.append("&direct=" + direct);
		mRequestURL.append("&datetime=" + datetime);
		getHttpRequestAsync(mRequestURL.toString(), mHandler);
	}

	/**
	 * Unlike getListByDateTimeAsync, this passes the caller's limit through and sends no datetime.
	 */
	public static void getListByCatIDAsync(AsyncHttpResponseHandler mHandler, String catId, String direct, String limit,
			String hash) {
		StringBuilder mRequestURL = new StringBuilder(InternetHandler.GetListByCatIDUrl);
		mRequestURL.append("&hash=" + hash);
		mRequestURL.append("&cat_id[]=" + catId);
		mRequestURL.append("&limit=" + limit);
		mRequestURL.append("&direct=" + direct);
		getHttpRequestAsync(mRequestURL.toString(), mHandler);
	}

	/**
	 * start and count select a page of comments, for example start 20 and count 10 append
	 * &start=20&count=10.
	 */
	public static void getCommentAsync(AsyncHttpResponseHandler mHandler, String mLinkID, int start, int count) {
		StringBuilder mRequestURL = new StringBuilder(InternetHandler.GetCommentBaseUrl);
		mRequestURL.append("&link_id=" + mLinkID);
		mRequestURL.append("&start=" + start);
		mRequestURL.append("&count=" + count);
		mRequestURL.append("&format=json");
		getHttpRequestAsync(mRequestURL.toString(), mHandler);
	}

	/**
	 * start takes the collection ID saved in GlobalSettings rather than an argument, so callers
	 * move through the list by updating that stored value.
	 */
	public static void getFavoriteAsync(AsyncHttpResponseHandler mHandler, Context mContext) {
		StringBuilder mRequestURL = new StringBuilder(InternetHandler.GetFavorBaseUrl);
		mRequestURL.append("&user=" + GlobalSettings.getLoginName(mContext));
		mRequestURL.append("&token=" + GlobalSettings.getUserToken(mContext));
		mRequestURL.append("&start=" + GlobalSettings.getCollectionID(mContext));
		mRequestURL.append("&format=json");
		getHttpRequestAsync(mRequestURL.toString(), mHandler);
	}

	/**
	 * link_ids is appended raw, so it must already hold its own '&' and parameter names.
	 */
	public static void setFavoriteAsync(AsyncHttpResponseHandler mHandler, Context mContext, String link_ids) {
		StringBuilder mRequestURL = new StringBuilder(InternetHandler.SetFavorBaseUrl);
		mRequestURL.append("&user=" + GlobalSettings.getLoginName(mContext));
		mRequestURL.append("&token=" + GlobalSettings.getUserToken(mContext));
		mRequestURL.append(link_ids);
		getHttpRequestAsync(mRequestURL.toString(), mHandler);
	}
	
	/**
	 * mURLs is appended raw and must supply its own parameter syntax.
	 */
	public static void getShareCountAsync(AsyncHttpResponseHandler mHandler, String mURLs) {
		StringBuilder mRequestURL = new StringBuilder(InternetHandler.GetShareCount);
		mRequestURL.append(mURLs);
		mRequestURL.append("&format=json");	
		getHttpRequestAsync(mRequestURL.toString(), mHandler);
	}

	/**
	 * Each call builds a fresh client, so the user agent and the 15000 ms timeout are set every
	 * time and no client state carries over between requests.
	 */
	protected static void getHttpRequestAsync(String mRequestURL, AsyncHttpResponseHandler mHandler) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent("android ireader");
		client.setTimeout(15000);
		client.get(mRequestURL, mHandler);
	}
}
