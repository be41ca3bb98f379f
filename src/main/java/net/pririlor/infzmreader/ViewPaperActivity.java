/*
 * Main screen: shows a start image and an optional ad, then channel tabs in a ViewPager, and
 * downloads missing article bodies per channel. onCreate opens a detail screen if an "ID" extra is
 * present, starts the config, ad and VIP checks, and shows the start image. It also schedules a 3
 * s timer that removes the splash and shows the ad for mDuration seconds, and a 5 s timer that
 * saves remotely configured prices. The ad callback onComplete counts only if it arrives before
 * the 3 s timer sets isTimeOut. AutoOffline fetches bodies for the current channel. mOfflining
 * holds channel names from request until GetContentDetailAsync.onFinish, so each channel runs at
 * most one download at a time.
 */
package net.pririlor.infzmreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cynerel.model.AdConfig;
import com.cynerel.model.Content;
import com.cynerel.reader.async.http.ContentFetcher;
import com.cynerel.settings.GlobalSettings;
import com.cynerel.settings.view.SettingsHomeActivity;
import com.cynerel.util.AdActionUtil;
import com.cynerel.util.ChannelAdapter;
import com.cynerel.util.Converter;
import com.cynerel.util.GetPublicSaltAsync;
import com.cynerel.util.ImageFileCache;
import com.cynerel.util.ImageHandler;
import com.cynerel.util.JsonADParser;
import com.cynerel.util.JsonStyleParser;
import com.cynerel.util.JsonVipParser;
import com.cynerel.util.dao.ContentHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

@SuppressWarnings("deprecation")
public class ViewPaperActivity extends CynerelActivity implements View.OnClickListener, JsonADParser.GetADCallBack {

	/**
	 * CONTENT, CONTENT_EVENT and ArticleCatID are parallel arrays indexed by pager position. For
	 * example, position 2 gives tab "文化", event "culture" and category "2864". Positions must stay
	 * below 7.
	 */
	private final static String[] CONTENT = new String[] { "首页","深度", "文化", "评论", "绿色",
			"经济", "生活" } ;
	private final static String[] CONTENT_EVENT = new String[] { "index","deep",
			"culture", "comment", "green", "economy", "life" } ;
	private final static String[] ArticleCatID = new String[] {
			"2874", "3058", "2864", "2872", "2870", "2868", "2866" };

	private ViewPager mViewPager;
	private int SCREEN_HEIGHT;
	private int SCREEN_WIDTH;
	/**
	 * Set by onComplete when a usable ad arrives; read by the 3 s timer to decide whether to show
	 * the ad frame.
	 */
	private boolean iAD;
	/**
	 * Set by the 3 s timer; after that, onComplete ignores any ad.
	 */
	private boolean isTimeOut;
	private Activity mContext = this;
	/**
	 * Seconds the ad stays visible; defaults to 3 and is replaced by the ad's own duration.
	 */
	private int mDuration = 3; 
	private ImageView mIvTheme ;
	private LinearLayout mMainLayout;
	DisplayImageOptions mOptions;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cynerel_main);

		String ID = getIntent().getStringExtra("ID");
		// A non-null "ID" extra opens that item's detail on top of this screen and logs
		// content_open; the rest of the setup still runs below it.
		if (ID != null) {
			Intent mIntent = new Intent(mContext, DetailActivity.class);
			mIntent.putExtra("ID", ID);
			startActivity(mIntent);
			MobclickAgent.onEvent(mContext, "content_open");
		}

		CynerelReader mApp = (CynerelReader) getApplication();
		// Status is set to false on start and to true only on the exit path in onBackPressed.
		mApp.setStatus(false);

		SCREEN_WIDTH = CynerelReader.SCREEN_WIDTH;
		SCREEN_HEIGHT = CynerelReader.SCREEN_HEIGHT;

		// The same params object goes to every check; member_id is added only for logged-in users,
		// after the config and ad checks have already been started.
		RequestParams params = new RequestParams();
		GlobalSettings.checkConfig(params, new JsonStyleParser(mContext, SCREEN_WIDTH, SCREEN_HEIGHT));
		// The ad check is skipped only when the user is both VIP and has the no-ad option; a VIP
		// without that option still gets it.
		if ( !GlobalSettings.isVip(this) || !GlobalSettings.isNotShowAD(this)) {
			GlobalSettings.checkAD(params, new JsonADParser(getHelper(), this));
		}
		if ( GlobalSettings.isUserLogin(this) ) {
			params.put("member_id", GlobalSettings.getUserID(this));
			GlobalSettings.checkVip(params, new JsonVipParser(this));
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		
		mMainLayout = (LinearLayout) findViewById(R.id.cynerel_main_layout);	
		MobclickAgent.updateOnlineConfig(this);
		mIvTheme = (ImageView) findViewById(R.id.theme);		
		String mThemeURL = MobclickAgent.getConfigParams(this, "startpage");
		// The configured start-page URL is used only when it is non-null, is not "0" and contains
		// "/".
		if ( mThemeURL != null && !mThemeURL.equals("0") && mThemeURL.contains("/"))
		{
			File mFile = ImageFileCache.checkFileExistence(mThemeURL);
			// A cached file is decoded and scaled to the screen. Otherwise the image is downloaded
			// and saved for a later launch, and the bundled default image is shown now.
			if ( mFile.exists() )
			{
			    WeakReference<Bitmap> mWeakReference = new WeakReference<Bitmap>(BitmapFactory.decodeFile(mFile.getPath()));	  
			    if ( mWeakReference != null && mWeakReference.get() != null  )
			    	mIvTheme.setImageBitmap(ImageHandler.AdjustImage(mWeakReference.get(), SCREEN_WIDTH, SCREEN_HEIGHT));
			}
			else{
				ImageFileCache.getDrawableAsync(mThemeURL, new ImageFileCache.ImageCallBack(){
					@Override
					public void onComplete(String url, byte[] byArray) {
						ImageFileCache.saveFileStream(byArray, url);
					}
				}) ;
			    WeakReference<Bitmap> mWeakReference = new WeakReference<Bitmap>(BitmapFactory.decodeResource(getResources(),R.drawable.startpage_newyearmsg));
			    if ( mWeakReference != null && mWeakReference.get() != null  )
			    	mIvTheme.setImageBitmap(ImageHandler.AdjustImage(mWeakReference.get(), SCREEN_WIDTH, SCREEN_HEIGHT));

			}

		} 

		/*
		 Splash: 3s.
		 Advertisement: shown afterwards for its configured duration (default 3s).
		*/
		new Handler().postDelayed(new Runnable() {

						// At 5 s, copies the VIP prices and the share template from the online
						// config, which was refreshed earlier in onCreate, into the settings.
						public void run() {
							// Update VIP Price
							GlobalSettings.saveOneMonthPrice(mContext, MobclickAgent.getConfigParams(mContext, "vip_1m_price"));
							GlobalSettings.saveThreeMonthPrice(mContext, MobclickAgent.getConfigParams(mContext, "vip_3m_price"));
							GlobalSettings.saveOneYearPrice(mContext, MobclickAgent.getConfigParams(mContext, "vip_1y_price"));
							GlobalSettings.saveShareModel(mContext, MobclickAgent.getConfigParams(mContext, "content_url_template"));
						}
			}, 5000);

		// At 3 s, marks the timeout and removes the layout's first child, which is the splash. If
		// an ad arrived, the ad frame is shown and the first child is removed again after
		// mDuration seconds; with mDuration 5 that happens about 8 s after onCreate.
		new Handler().postDelayed(new Runnable() {

					public void run() {
						isTimeOut = true;
						mMainLayout.removeViewAt(0);
						mIvTheme = null ;
						if (iAD) {
							findViewById(R.id.ad_frame).setVisibility(View.VISIBLE);
							new Handler().postDelayed(new Runnable() {		
								public void run() {
									mMainLayout.removeViewAt(0);				
								}
							}, mDuration * 1000);
						}
					}

		}, 3000);
		
		
		mViewPager = (ViewPager)findViewById(R.id.viewpage);
		mViewPager.setAdapter(new ChannelAdapter(getSupportFragmentManager()));
		// A limit of 7 on each side keeps every tab's page alive instead of recreating it on
		// swipe.
		mViewPager.setOffscreenPageLimit(7);
		mViewPager.setCurrentItem(0);
		TabPageIndicator titleIndicator = (TabPageIndicator)findViewById(R.id.indicator) ;
		titleIndicator.setViewPager(mViewPager);
		titleIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageSelected(int arg0) {
				// arg0 is the selected position, so it indexes CONTENT_EVENT directly.
				MobclickAgent.onEvent(mContext, "list_change_tab", CONTENT_EVENT[arg0]);
				ConnectivityManager mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	            
	            NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
				// OFFLINE_WIFI downloads automatically only when the active network is Wi-Fi, and
				// a null info (no network) skips it. OFFLINE_ALL_NETWORK always downloads; any
				// other setting does nothing.
				switch (GlobalSettings.getOfflineMethod(mContext)) {
				case GlobalSettings.OFFLINE_WIFI:
					if ( info != null && info.getType() == ConnectivityManager.TYPE_WIFI )
						AutoOffline(true) ;
					break ;

				case GlobalSettings.OFFLINE_ALL_NETWORK:
					AutoOffline(true) ;
					break;

				default:
					break;
				}
			}
		});
		
		// Images show bg_default while loading, for empty URIs and on failure. They are cached on
		// disk but not in memory, decoded as RGB_565 and scaled exactly.
		mOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.bg_default)         
		.showImageForEmptyUri(R.drawable.bg_default) 
		.showImageOnFail(R.drawable.bg_default)      
		.cacheInMemory(false)                       
		.cacheOnDisc(true)                           
		.bitmapConfig(Bitmap.Config.RGB_565)         
		.imageScaleType(ImageScaleType.EXACTLY)            
		.build();                                     
		File cacheDir = StorageUtils.getOwnCacheDirectory(this, "/CynerelCach");
		ImageLoaderConfiguration mConfiguration = new ImageLoaderConfiguration.Builder(this)  	//实例化Builder
		.memoryCacheExtraOptions(543, 362) 									//指定缓存图片的最大宽度和高度
		.threadPoolSize(3)													//线程池中线程数
		.threadPriority(Thread.NORM_PRIORITY -2)							//指定线程的优先级
		.tasksProcessingOrder(QueueProcessingType.FIFO )					//设置用来处理缓存图片的加载任务的队列
		.denyCacheImageMultipleSizesInMemory()								//禁止缓存多套尺寸
		.memoryCache(new WeakMemoryCache())									//指定内存缓存实例
		.memoryCacheSize(2*1024*1024)										//内存缓存大小(Bytes)
		.memoryCacheSizePercentage(13)										//内存缓存大小百分比
		.discCache(new UnlimitedDiscCache(cacheDir))						//磁盘缓存
		.discCacheSize(50*1024*1024)										//磁盘缓存大小(Bytes)
		.discCacheFileCount(100)											//磁盘缓存个数
		.discCacheFileNameGenerator(new HashCodeFileNameGenerator())		//url生成文件名
		.imageDownloader(new BaseImageDownloader(this))						//下载器
		.imageDecoder(new BaseImageDecoder(true))							//解码器
		.defaultDisplayImageOptions(DisplayImageOptions.createSimple())		//默认显示配置
		.build();
		
		// Initialises the shared ImageLoader instance, which onDestroy releases with destroy().
		imageLoader.init(mConfiguration);
	}

	/**
	 * Set on the first back press; a second press within 2000 ms exits.
	 */
	private boolean isExit = false;

	@Override
	public void onBackPressed() {
		// The first press shows a toast and clears the flag after 2 s. A second press in that
		// window finishes the activity, sets the app status to true and ends the process.
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, getString(R.string.main_press_again), Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					isExit = false;
				}

			}, 2000);
		} else {
			this.finish();
			CynerelReader mApp = (CynerelReader) getApplication();
			mApp.setStatus(true);
			System.exit(0);
		}
	}

	@Override
	public void onDestroy () {		
		super.onDestroy();
		imageLoader.destroy();
	}

	@Override
	public void onComplete(AdConfig mStartPage) {
		// An ad is accepted only if it is non-null, AdActionUtil reports it available, and the 3 s
		// timer has not fired yet.
		if ( mStartPage != null && AdActionUtil.isAvailable(mStartPage) &&!isTimeOut ) {
			iAD = true ;
			mDuration = mStartPage.duration;
			WebView mWVAD = (WebView) findViewById(R.id.start_web);
			mWVAD.getSettings().setUseWideViewPort(true);
			mWVAD.getSettings().setLoadWithOverviewMode(true);
			AdActionUtil.showAdvertisement(mContext, mWVAD, mStartPage);
		}
	}

	@Override
	public void onClick(View v) {
		Intent mIT;
		switch (v.getId()) {
		case R.id.update:
			MobclickAgent.onEvent(mContext, "list_menu", "favorite");
			mIT = new Intent() ;
			mIT.setClass(this, FavoriteActivity.class);
			startActivity(mIT);
			break;

		case R.id.download:
			MobclickAgent.onEvent(mContext, "list_menu", "download");
			Toast.makeText(mContext, getString(R.string.main_offline_begin).replace("　", CONTENT[mViewPager.getCurrentItem()]), Toast.LENGTH_SHORT).show();
			AutoOffline(false) ;
			break;

		case R.id.setting:
			MobclickAgent.onEvent(mContext, "list_menu", "setting");
			mIT = new Intent() ;
			mIT.setClass(this, SettingsHomeActivity.class);
			startActivity(mIT);
			break;

		default:
			break;
		}
	}

	/**
	 * A synchronized list, because it is changed both here and from the HTTP callback's onFinish;
	 * entries are CONTENT names.
	 */
	static final List<String> mOfflining = Collections.synchronizedList(new LinkedList<String>());
	private void AutoOffline(boolean isAuto) {
		if ( !mOfflining.contains(CONTENT[mViewPager.getCurrentItem()]) ) {
			// Loads stored items of the current channel's category that are older than now.
			List<Content> StayOffline = ContentHelper.GetContentListByTimeAndFetchId("modified",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "older",ArticleCatID[mViewPager.getCurrentItem()],getHelper());
			StringBuilder IDS = new StringBuilder();
			// Collects items with no full text into a query. For example, ids 12 and 15 give
			// "&id[]=12&id[]=15".
			for ( int i=0 ;i<StayOffline.size();i++ ) {
				if ( StayOffline.get(i).fulltext == null || StayOffline.get(i).fulltext.equals("") ) {
					IDS.append("&id[]=" + StayOffline.get(i).id);
				}
			}
			// The channel is marked busy only once a request is sent. With nothing missing, a
			// manual run shows a finished toast and an automatic run stays silent.
			if ( !IDS.toString().equals("") ) {
				GetContentDetailAsync  mCallBack = new GetContentDetailAsync (CONTENT[mViewPager.getCurrentItem()], ArticleCatID[mViewPager.getCurrentItem()]) ;
				ContentFetcher.getContentByIdAsync(mCallBack, IDS.toString());
				mOfflining.add(CONTENT[mViewPager.getCurrentItem()]);
			} else {
				if ( !isAuto ) {
					Toast.makeText(mContext, CONTENT[mViewPager.getCurrentItem()]+getString(R.string.main_offline_finish), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		// Passes the event on, then always reports it as consumed.
		return true;	//该事件完成了
	}
	

	 /**
	  * Keeps the channel name so onFinish can remove it from mOfflining.
	  */
	 class GetContentDetailAsync extends AsyncHttpResponseHandler {
		 private String mChannelName ;
		 private String mCatID ;
		 public GetContentDetailAsync (String mChannelName, String catID ) {
			super();
			this.mChannelName = mChannelName ;
			this.mCatID = catID ;
		}

		@Override
		public void onSuccess(String response) {
			if ( response != null&&!response.equals("") ) {
				// A body equal to this fixed host string starts a public-salt refresh; XML parsing
				// is still attempted afterwards.
				if ( response.equals("www.reader-host.example") ) {
					ContentFetcher.getPublicSaltAsync(new GetPublicSaltAsync(getApplicationContext()));
				}
				Document doc ; 
				try {
					doc = DocumentHelper.parseText(response);
					// Each "item" child of the root is converted into stored content. Parse errors
					// are printed and the rest is dropped.
					Iterator<?> iterator = doc.getRootElement().elementIterator("item");
					while (iterator.hasNext()) {
						Element mElement = (Element) iterator.next(); 
						Converter.ConvertDetailToContent(mElement, getHelper(), false);
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFinish () {
			super.onFinish();
			mOfflining.remove(mChannelName);
		}
		
	 }


}
