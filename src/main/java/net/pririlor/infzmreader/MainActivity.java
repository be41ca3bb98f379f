/*
 * Fetches a channel's newer items over HTTP into the local store, then shows a bundled HTML page
 * that reads those items through a JavaScript bridge. onCreate starts the fetch for the "CatID"
 * intent extra, then enables JavaScript on the WebView, exposes the bridge and loads home.html.
 * When the fetch ends, GetContentsAsync stores a non-empty reply and then calls the page's
 * slideLeft(). The page calls getHotNewsJsonString to read stored items as JSON and startIntent to
 * open DetailActivity.
 */
package net.pririlor.infzmreader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cynerel.model.Content;
import com.cynerel.reader.async.http.ContentFetcher;
import com.cynerel.util.Converter;
import com.cynerel.util.dao.ContentHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends CynerelActivity {
	
	private String mCatID ;
	private WebView mWV ; 
	Integer count = 0 ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cynerel_browser);
		MobclickAgent.updateOnlineConfig(this);
		GetContentsAsync mContentsAsync = new GetContentsAsync();
		mCatID = getIntent().getStringExtra("CatID");
		// Passes the category, a fixed start time with its space already URL-encoded as %20, the
		// direction "newer", "10" and the public salt; the reply arrives in GetContentsAsync.
		ContentFetcher.getListByDateTimeAsync(mContentsAsync, mCatID, "2013-06-30%2017:20", "newer","10",CynerelReader.PUBLIC_SALT);
		
	   mWV = (WebView) findViewById(R.id.cynerel_browser) ; 
	   mWV.getSettings().setJavaScriptEnabled(true);
	   mWV.setWebViewClient(new WebViewClient());
	   final JavaScriptDataBridge jsdb = new JavaScriptDataBridge();
	   // The page's JavaScript reaches the bridge object under the name Bridge and calls its
	   // public methods.
	   mWV.addJavascriptInterface(jsdb, "Bridge");
	   mWV.loadUrl("file:///android_asset/html/home/home.html");

	}
	
	@Override
	public void onResume() {
		super.onResume();
		String mString = MobclickAgent.getConfigParams(this, "startpage");
		System.err.println(mString);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
	
	public class JavaScriptDataBridge
	{
		public String getHotNewsJsonString()
	    {
				// Reads stored items of this activity's category that are older than the current
				// time, ordered by the "modified" field, with the time formatted as yyyy-MM-dd
				// HH:mm:ss.
				List<Content> rlist = ContentHelper.GetContentListByTimeAndFetchId("modified",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "older", mCatID, getHelper()) ;
				return Converter.ConvertContentListToJsonString(rlist);
		}
		
		// 详情
		public void startIntent(String ID)
		{
			Intent mIntent = new Intent (getApplicationContext(), DetailActivity.class);
			mIntent.putExtra("ID", ID);
			startActivity(mIntent);
		} ;
	}

	 class GetContentsAsync extends AsyncHttpResponseHandler {
			
			@Override
			public void onSuccess (String xmlString) {
				// Only a non-null, non-empty body is converted and saved under mCatID.
				if( xmlString!=null&&!xmlString.equals("")) {
					Converter.ConvertXMLStringToContentList(xmlString, mCatID, true, getHelper()) ;
				}
				// Both handlers call slideLeft(), so the page is signalled whether the fetch
				// succeeded or failed.
				mWV.loadUrl("javascript:slideLeft()") ;
				};
			@Override
			public void onFailure ( Throwable arg0, String arg1 ){
				mWV.loadUrl("javascript:slideLeft()") ;
			};
		}

}
