/*
 * Shows an about screen with an update row and a contact row, checks a remote version record, and
 * drives the download and install of a newer APK. onCreate reads the cached version info from
 * GlobalSettings and starts a silent check unless an update is already recorded as available.
 * Tapping the update row either installs a finished download or runs a visible check that, once
 * confirmed, starts and binds AppUpdateService. When bound, the service gets the handler and
 * starts the download; the handler then handles progress and result messages, updating a dialog or
 * notification and offering the APK to the installer. versionString and downloadUrl are shared
 * between the check, the service start and the install path.
 */
package com.cynerel.settings.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerel.settings.AppUpdateService;
import com.cynerel.settings.GlobalSettings;
import com.cynerel.util.FileUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pririlor.infzmreader.R;

import org.json.JSONObject;

public class SettingsAbout extends Activity {

	/**
	 * Message codes the handler switches on: progress messages carry an int "percent", result
	 * messages carry "filename" and "downloadResult".
	 */
	private static final int MSG_DOWNLOAD_PROGRESS = 0;
	private static final int MSG_DOWNLOAD_RESULT = 1;
	
	ListView aboutListView = null;
	boolean isLatestVersion = true;
	ProgressDialog progressDialog = null;
	/**
	 * Mirrors the persisted flag that the APK for versionString finished downloading; clickUpdate
	 * installs directly only when this is true and the file exists.
	 */
	boolean isFinishDownload = false;
	
	/**
	 * True between onResume and onPause; it decides whether progress also goes to the notification
	 * and whether a finished download is installed at once.
	 */
	private boolean isForeground = false;
	/**
	 * Set only by a successful check, and read in onServiceConnected, so a download can only start
	 * after a check has succeeded in this activity instance.
	 */
	private String downloadUrl = null;
	/**
	 * Starts as the cached version and is replaced by the server's app_version after a successful
	 * check; it names the APK file, e.g. version 2.1 gives cynerelReader_v2.1.apk.
	 */
	private String versionString = null;
	
	private ServiceConnection updateServiceConnection = null;
	private AppUpdateService updateService = null;
	/**
	 * True from onServiceConnected until an unbind; guards unbindService so the connection is not
	 * unbound twice.
	 */
	private boolean isBinded = false;
	
	/**
	 * Built once here and reused for the final result notification, posted under the service's
	 * notification id so it replaces the progress notification.
	 */
	private Notification notification = null;
	private NotificationManager notificationManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		System.out.println("onCreate");
		
		setContentView(R.layout.settings_about);
		
		long when = System.currentTimeMillis();
		notification = new Notification(R.drawable.ic_launcher, "下载完成", when);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// When the cache already marks an update as available, no check runs and the row shows the
		// cached version; otherwise a silent check runs with no spinner or dialog.
		isFinishDownload = GlobalSettings.getIsFinishDownload(this);
		Map<String,Object> versionInfoMap = GlobalSettings.getNewVersionInfo(this);
		versionString = (String)versionInfoMap.get("version");
		boolean canUpdate = (Boolean)versionInfoMap.get("updatable");
		if( canUpdate == false ) {
			checkUpdate( false );
		}
		
		//返回按钮事件
		Button loginSettingsBack = (Button)findViewById(R.id.settings_about_btn_back);
		loginSettingsBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView versionCodeView = (TextView)findViewById(R.id.settings_about_appversion);
		String appver = "";
		// If the package lookup fails, the label reads just "v".
		try {
			appver = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionCodeView.setText( "v" + appver );
		
		updateServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				System.out.println("service disconnected");
				updateService = null;
				isBinded = false;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				System.out.println("service connected");
				AppUpdateService.AppUpdateBinder aBinder = (AppUpdateService.AppUpdateBinder)service;
				updateService = aBinder.getService();
				isBinded = true;
				updateService.setHandler( handler );
				updateService.downLoadStart(downloadUrl, versionString);
			}
		};
		
		aboutListView = (ListView)findViewById(R.id.setting_about_listview);
		List<Map<String,String>> listData = setListData();
		AboutListAdapter adapter = new AboutListAdapter( listData, this );
		aboutListView.setAdapter( adapter );
		
		aboutListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				System.out.println("about tap :" + position);
				// Positions follow getView: 0 is the update row, 1 is the contact row.
				switch( position ) {
				case 0:
					clickUpdate();
					break;
				case 1:
					sendEmail();
					break;
				default:
					break;
				}
			}
		});
	}
	
	 /**
	  * Opens a chooser for apps that handle ACTION_SEND with only the recipient filled in; subject
	  * and body are left to the user.
	  */
	 public void sendEmail()   
     {  
           System.out.println("send mail");
           String[] sendTo={"feedback@newsreader.example"};  
           Intent intent = new Intent(Intent.ACTION_SEND);  
           intent.setType("text/plain");  
           intent.putExtra(Intent.EXTRA_EMAIL, sendTo);  
           startActivity(Intent.createChooser(intent, "发邮件给我们"));  
     }
	 
	/**
	 * The path is the external storage root plus the CynerelCach folder, the same folder the
	 * result handler uses; the installer is launched without checking that the file exists.
	 */
	private void installApp( String fileName ) {
		
		String filePath = Environment.getExternalStorageDirectory() + File.separator + "CynerelCach"
				+ File.separator + fileName;
		
		System.out.println( "apk path:" + filePath );
		
		Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setDataAndType( Uri.fromFile( new File(filePath) ), "application/vnd.android.package-archive" );
		startActivity( intent );
	}
	
	/**
	 * Installs straight away only if the download is flagged finished and the file exists;
	 * otherwise a visible check runs, which ends in a dialog, a toast or a plain dismissal.
	 */
	private void clickUpdate() {
		String fileName = "cynerelReader_v" + versionString + ".apk" ;
		
		if( isFinishDownload && FileUtil.checkFileExistence(fileName) ) {
			installApp( fileName );
		}
		else {
			checkUpdate( true );
		}
	}
	
	/**
	 * Created once and reused across downloads; max 100 matches the percent values from the
	 * handler, and it is not cancelable, so it stays until the result message dismisses it.
	 */
	private void showProgressDialog() {
		if( progressDialog == null ) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle("更新应用");
			progressDialog.setMax(100);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
		
    }
	
	/**
	 * Queries the version record through GlobalSettings.checkUpdate and updates the label of the
	 * update row. With isExecuteUpdate true (a tap) a spinner is shown and the outcome is a
	 * confirmation dialog, a toast or a dismissal; with false only the row label changes.
	 */
	private void checkUpdate( final boolean isExecuteUpdate ) {
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setMessage("获取中...");
		pDialog.setCancelable(false);
		
		JsonHttpResponseHandler jResponseHandler = new JsonHttpResponseHandler(){
			@Override
			public void onFailure(Throwable throwable, String responseString) {
				super.onFailure(throwable, responseString);
				
				System.out.println("failure2: " + responseString + ", " + throwable.getLocalizedMessage() );
				
				// getChildAt(0) is the first visible row, which is the update row since the list
				// has only two rows.
				TextView rightTextView = (TextView)aboutListView.getChildAt(0).findViewById(R.id.setting_list_item_right_text);
				ProgressBar pBar = (ProgressBar)aboutListView.getChildAt(0).findViewById(R.id.settings_about_right_pbar );
				pBar.setVisibility(View.GONE);
				rightTextView.setVisibility(View.VISIBLE);
				
				// On failure the label falls back to the cached version info, not the server
				// answer.
				Map<String,Object> versionInfoMap = GlobalSettings.getNewVersionInfo(SettingsAbout.this);
				boolean canUpdate = (Boolean)versionInfoMap.get("updatable");
				if( canUpdate ) {
					String versionString = (String)versionInfoMap.get("version");
					rightTextView.setText("点击更新 v" + versionString);
					if( isExecuteUpdate ) {
						pDialog.dismiss();
						Toast.makeText(SettingsAbout.this, "连接失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				}
				else {
					rightTextView.setText("已是最新版");
					if( isExecuteUpdate ) {
						pDialog.dismiss();
					}
				}
			}
			
			@Override
			public void onSuccess(JSONObject jsonObject) {
				System.out.println("success3");
				String latestVersionNum;
				int latestVersionCode;
				String features;
				String requiredOS;
				try {
					// Expects an object under android_ireader with app_version, version_code,
					// features, sdk_version and update_url; any missing key throws and is sent to
					// onFailure below.
					JSONObject firstObject = (JSONObject)jsonObject.get("android_ireader");
					latestVersionNum = firstObject.getString("app_version");
					latestVersionCode = firstObject.getInt("version_code");
					features = firstObject.getString("features");
					requiredOS = firstObject.getString("sdk_version");
					int appversionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;  
					String url = firstObject.getString("update_url"); 
					downloadUrl = url;
					versionString = latestVersionNum;
					boolean canUpdate;
					
					
					//对比版本
					TextView rightTextView = (TextView)aboutListView.getChildAt(0).findViewById(R.id.setting_list_item_right_text);
					ProgressBar pBar = (ProgressBar)aboutListView.getChildAt(0).findViewById(R.id.settings_about_right_pbar );
					// Codes are compared as integers: server version_code 12 against installed 11
					// offers the update, but only if the installed SDK level lies in the
					// sdk_version range.
					if( latestVersionCode > appversionCode  && isVersionMatch(requiredOS)) {
						pBar.setVisibility(View.GONE);
						rightTextView.setVisibility(View.VISIBLE);
						rightTextView.setText("点击更新 v" + latestVersionNum);
						
						canUpdate = true;
						
						
						if( isExecuteUpdate ) {
							pDialog.dismiss();
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingsAbout.this);
							alertBuilder.setTitle("更新应用 v" + latestVersionNum);
							alertBuilder.setMessage( features );
							alertBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									showProgressDialog();
									// The finished flag is cleared before downloading, so
									// clickUpdate will not install a file from an unfinished
									// download.
									GlobalSettings.saveIsFinishDownload(SettingsAbout.this, false);
									Intent intent = new Intent(SettingsAbout.this, AppUpdateService.class);
									// Starting and then binding keeps the service alive on its own
									// apart from the binding; the download begins in
									// onServiceConnected, not here.
									startService(intent);
									bindService(intent, updateServiceConnection, Context.BIND_AUTO_CREATE);
									if( updateService == null ) {
										System.out.println("service null");
									}
								}
							});
							alertBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							alertBuilder.create().show();
						}
					}
					else {
						pBar.setVisibility(View.GONE);
						rightTextView.setVisibility(View.VISIBLE);
						rightTextView.setText("已是最新版");
						
						canUpdate = false;
						
						if( isExecuteUpdate ) {
							pDialog.dismiss();
							Toast.makeText(SettingsAbout.this, "已是最新版", Toast.LENGTH_SHORT).show();
						}
					}
					
					// Caches the result so getView and the next onCreate can show the label
					// without a network call; canUpdate true also skips the automatic check in
					// onCreate.
					GlobalSettings.saveNewVersionInfo( SettingsAbout.this , latestVersionNum, url, features, canUpdate);
				} 
				catch (Exception e) {
					e.printStackTrace();
					// Parse errors reuse the failure path, so the label falls back to the cache
					// and a tap-triggered spinner is dismissed.
					onFailure(e, jsonObject.toString());
				}
			}	
		};
		if( isExecuteUpdate ) { 
			pDialog.show();
		}
		GlobalSettings.checkUpdate( null, jResponseHandler );
	}
	
	/**
	 * Parses a range such as "14-19" into inclusive min and max SDK levels: SDK 16 gives true, SDK
	 * 21 gives false. Malformed input, e.g. a single number with no dash, throws inside the try
	 * and gives false.
	 */
	private boolean isVersionMatch( String versionString ) {
		boolean result = false;
		try {
			String[] os = versionString.split("-");
			int minOS = Integer.parseInt(os[0]);
			int maxOS = Integer.parseInt(os[1]);
			int localSystemOS = Build.VERSION.SDK_INT;
			System.out.println("minOS:" + minOS + ", maxOS:" + maxOS + ", local:" + localSystemOS);
			if( localSystemOS >= minOS && localSystemOS <= maxOS ) {
				result = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;		
	}
	
	
	/**
	 * Only "text" values are stored; getView sets row labels by position and does not read these
	 * entries.
	 */
	private List<Map<String,String>> setListData() {
		List<Map<String,String>> listData = new ArrayList<Map<String,String>>();
		
		Map<String, String> map = new HashMap<String,String>();
		map.put("text", "字号");
		listData.add(map);
		
		Map<String, String> map1 = new HashMap<String,String>();
		map1.put("text", "离线方式");
		listData.add(map1);
		
		Map<String, String> map2 = new HashMap<String,String>();
		map2.put("text", "离线方式");
		listData.add(map2);
		
		return listData;
	}
	
	class AboutListAdapter extends BaseAdapter {
		private List<Map<String,String>> listData = null;
		Context context;
		
		public AboutListAdapter( List<Map<String,String>> data, Context context ) {
			this.listData = data;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// Fixed at two rows, so only positions 0 and 1 are ever requested.
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position).get("text");
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final ViewHolder viewHolder;
			// Views are inflated once and their children cached in a ViewHolder tag, so recycled
			// rows skip findViewById and keep the right-text styling set here.
			if( convertView == null ) {
				convertView = LayoutInflater.from(context).inflate(R.layout.settings_listview_item, null);
				viewHolder = new ViewHolder();
				
				TextView leftTextView = (TextView)convertView.findViewById(R.id.setting_list_item_text);
				TextView rightTextView = (TextView)convertView.findViewById(R.id.setting_list_item_right_text);
				ImageView rightImageView = (ImageView)convertView.findViewById(R.id.setting_list_item_right);
				ProgressBar pBar = (ProgressBar)convertView.findViewById(R.id.settings_about_right_pbar);
				
				viewHolder.leftTextView = leftTextView;
				viewHolder.rightTextView = rightTextView;
				viewHolder.rightImageView = rightImageView;
				viewHolder.progressBar = pBar;
				
				viewHolder.leftTextView.setGravity(Gravity.LEFT);
				viewHolder.rightTextView.setGravity(Gravity.RIGHT);
				viewHolder.rightTextView.setTextColor(getResources().getColor(R.color.settings_about_latestversion));
				viewHolder.rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			switch( position ) {
			case 0:
				viewHolder.leftTextView.setText("更新应用");
				viewHolder.rightImageView.setVisibility(View.GONE);
				
				
				// While the cache says no update, the row shows the spinner in place of the text
				// until a check callback hides the spinner and shows the text.
				Map<String,Object> versionInfoMap = GlobalSettings.getNewVersionInfo(SettingsAbout.this);
				boolean canUpdate = (Boolean)versionInfoMap.get("updatable");
				if( canUpdate ) {
					String versionString = (String)versionInfoMap.get("version");
					viewHolder.rightTextView.setVisibility(View.VISIBLE);
					viewHolder.progressBar.setVisibility(View.GONE);
					viewHolder.rightTextView.setText("点击更新 v" + versionString);
				}
				else {
					viewHolder.rightTextView.setVisibility(View.GONE);
					viewHolder.progressBar.setVisibility(View.VISIBLE);
					viewHolder.rightTextView.setText("已是最新版");
				}
				break;
			case 1:
				viewHolder.leftTextView.setText("联系我们");
				break;
			default:
				break;
			}
			
			return convertView;
		}
		
		public class ViewHolder {
			TextView leftTextView;
			TextView rightTextView;
			ImageView rightImageView;
			ProgressBar progressBar;
		}
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("activity result:" + resultCode);
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		System.out.println("onNewIntent: " + intent + ", " + intent.getExtras());
	}

	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("onStart");
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("onResume");
		isForeground = true;
		// Back in the foreground, the service notification is removed because the progress dialog
		// shows the state.
		if( updateService != null ) {
			updateService.cancelNotification();
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("onPause");
		isForeground = false;
		// Leaving the foreground, the service sets up its notification so the handler can show
		// progress there.
		if( updateService != null ) {
			updateService.initNotification();
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("onStop");
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy");
		// The result handler may already have unbound and cleared the flag; the check keeps the
		// connection from being unbound twice.
		if( isBinded ) {
			unbindService(updateServiceConnection);
			isBinded = false;
		}
	}
	
	/**
	 * Created with no Looper during construction on the main thread, so its messages run on the UI
	 * thread and may touch views and dialogs.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what ) {
			case MSG_DOWNLOAD_PROGRESS:
				Notification sNotification = updateService.getNotification();
				NotificationManager sNotificationManager = updateService.getNotificationManager();
				
				// The percent drives both the dialog (max 100) and the notification bar (max 100)
				// with no scaling, e.g. 42 shows as 42%.
				int percentage = msg.getData().getInt("percent");
				System.out.println("percent:" + percentage);

				progressDialog.setProgress(percentage);
				// In the background the custom layout of the service notification is updated and
				// reposted under the same id.
				if( !isForeground ) {
					if( updateService != null && sNotification != null ) {
						RemoteViews remoteViews = sNotification.contentView;
						if( remoteViews != null ) {
							remoteViews.setTextViewText(R.id.notification_update_progress_text, percentage + "%");
							remoteViews.setProgressBar(R.id.notification_update_progress_bar, 100, percentage, false);
							sNotificationManager.notify(AppUpdateService.NOTIFICATION_ID, sNotification);
						}
						else {
							System.out.println("remoteview null");
						}
					}
				}
				
				break;
			case MSG_DOWNLOAD_RESULT:
				System.out.println("download finish");
				
				progressDialog.dismiss();
				
				// Clearing the cached version info makes the row stop offering this update and
				// lets onCreate run a new check next time.
				GlobalSettings.saveNewVersionInfo(SettingsAbout.this, null, null, null, false);
				
				updateService.cancelNotification();
				
				Intent intent = new Intent(SettingsAbout.this, AppUpdateService.class);
				// Unbinding before stopService lets the service stop, because a bound service
				// keeps running until all bindings are gone.
				if( isBinded ) {
					System.out.println("unbind service");
					unbindService(updateServiceConnection);

					updateService = null;
					isBinded = false;
				}
				else {
					System.out.println("not isBinded");
				}
				stopService(intent);
				
				
				// AUTO_CANCEL removes the result notification when tapped; contentView is cleared
				// before setLatestEventInfo fills in the standard title and text layout.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.contentView = null;
				
				String fileName = "cynerelReader_v" + versionString + ".apk" ;
				String filePath = Environment.getExternalStorageDirectory() + File.separator + "CynerelCach" + File.separator
						+ fileName;
				System.out.println( "apk path:" + filePath );
				Intent aIntent = new Intent( Intent.ACTION_VIEW );
				aIntent.setDataAndType(Uri.fromFile(new File(filePath)),"application/vnd.android.package-archive");
				// Tapping the notification opens the installer for the file named from
				// versionString; FLAG_UPDATE_CURRENT updates any existing pending intent with
				// request code 0 to this data.
				PendingIntent contentIntent = PendingIntent.getActivity(SettingsAbout.this, 0,
						aIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
				
				String nTitle;
				String nMessage;
				
				// The service-supplied filename is used for the immediate install below, while the
				// notification uses the name built from versionString.
				String fileNameString = msg.getData().getString("filename");
				int downloadResult = msg.getData().getInt("downloadResult");
				// 0: download finished, 1: not enough storage, otherwise: error
				if( downloadResult == 0 ) {
					nTitle = "下载完毕";
					nMessage = "点击安装";
					notification.setLatestEventInfo(SettingsAbout.this, nTitle, nMessage, contentIntent);
					notificationManager.notify(AppUpdateService.NOTIFICATION_ID, notification);
					
					isFinishDownload = true;
					GlobalSettings.saveIsFinishDownload(SettingsAbout.this, isFinishDownload);
					
					// Installs at once only when the screen is visible; otherwise the user
					// installs by tapping the notification.
					if( isForeground ) {
						installApp(fileNameString);
					}
				}
				else if( downloadResult == 1 ) {
					nTitle = "下载出错";
					nMessage = "存储空间不足";
					
					Toast.makeText(SettingsAbout.this, "存储空间不足", Toast.LENGTH_SHORT).show();
					notification.setLatestEventInfo(SettingsAbout.this, nTitle, nMessage, contentIntent);
					notificationManager.notify(AppUpdateService.NOTIFICATION_ID, notification);
					
					isFinishDownload = false;
					GlobalSettings.saveIsFinishDownload(SettingsAbout.this, isFinishDownload);
				}
				else {
					nTitle = "更新出错";
					nMessage = "更新出错，请稍后再试";
					
					Toast.makeText(SettingsAbout.this, "更新出错，请稍后再试", Toast.LENGTH_SHORT).show();
					notification.setLatestEventInfo(SettingsAbout.this, nTitle, nMessage, contentIntent);
					notificationManager.notify(AppUpdateService.NOTIFICATION_ID, notification);
					
					isFinishDownload = false;
					GlobalSettings.saveIsFinishDownload(SettingsAbout.this, isFinishDownload);
				}
				
				
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
		
	};

}
