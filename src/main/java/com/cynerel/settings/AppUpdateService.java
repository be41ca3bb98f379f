/*
 * Downloads an APK update over HTTP on a background thread into a cache directory on external
 * storage, and reports progress and the outcome through a Handler supplied by a bound client. A
 * client binds through AppUpdateBinder, sets the handler, then calls downLoadStart, which resets
 * the counters and starts a DownloadRunnable. That runnable opens the stream with getInputStream,
 * which also records fileSize, and copies it with writeFile. Progress, size and the cancel flag
 * are service fields shared between the caller's thread and the download thread. A separate
 * ongoing notification is posted with initNotification and removed with cancelNotification.
 */
package com.cynerel.settings;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.cynerel.settings.view.SettingsAbout;
import com.cynerel.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.pririlor.infzmreader.R;

public class AppUpdateService 
extends Service
{
	/**
	 * Returned from onBind so a client in the same process can call the service's methods
	 * directly.
	 */
	public class AppUpdateBinder 
	extends Binder 
	{
		public AppUpdateService getService() 
		{
			return AppUpdateService.this;
		}
	}
	
	/**
	 * Message codes: what 0 carries a "percent" int, and what 1 carries "downloadResult" and
	 * "filename".
	 */
	private static final int MSG_DOWNLOAD_PROGRESS = 0;
	private final static int MSG_DOWNLOAD_RESULT = 1;
	private Handler handler;
	public final static int NOTIFICATION_ID = 123;
	private NotificationManager notificationManager = null;
	private Notification notification = null;
	/**
	 * volatile so that a cancel set from another thread is seen by the copy loop in writeFile.
	 */
	private volatile boolean isCancelUpdate = false;
	
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Must be called before downLoadStart, because run and writeFile send to this handler with no
	 * null check.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Notification getNotification() {
		return notification;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}

	public NotificationManager getNotificationManager() {
		return notificationManager;
	}

	public void setNotificationManager(NotificationManager notificationManager) {
		this.notificationManager = notificationManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// initNotification and cancelNotification both rely on the manager being obtained here.
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void initNotification()
	{
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = "应用更新";
		long when = System.currentTimeMillis();
		
		notification = new Notification(icon, tickerText, when);
		// The ongoing flag keeps the user from swiping the notification away, so
		// cancelNotification is the way to remove it.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		
		String text = "0%";
		
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.settings_notification_update);
        contentView.setTextViewText(R.id.notification_update_progress_text, text);
        contentView.setImageViewResource(R.id.notification_update_image, R.drawable.ic_launcher);
        notification.contentView = contentView;
		
		Intent notificationIntent = new Intent(this, SettingsAbout.class);
		// Tapping the notification opens SettingsAbout; FLAG_UPDATE_CURRENT reuses a pending
		// intent with request code 0 and replaces its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent ,PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	public void cancelNotification()
	{
		notificationManager.cancel(NOTIFICATION_ID);
	}
	
	class DownloadRunnable implements Runnable
	{

		private String fileName;
		
		private InputStream input = null;

		/**
		 * Result code sent as "downloadResult": it starts at 0, becomes 1 when free space is
		 * short, and becomes 2 when writing or closing fails.
		 */
		private int flag = 0;
		
		private String url;
		
		private String version;
		
		public DownloadRunnable(String url,String version)
		{
			this.url = url;
			this.version=version;
		}
		
		@Override
		public void run() 
		{
			
			// For example, version "2.1" gives cynerelReader_v2.1.apk.
			fileName = "cynerelReader_v" + version + ".apk";
       		String filedir = Environment.getExternalStorageDirectory() + File.separator +"CynerelCach" + File.separator;
       		// When FileUtil reports the name exists, the old file under filedir is deleted before
       		// the new copy is written.
       		if (FileUtil.checkFileExistence(fileName))
       		{
       			FileUtil.deleteFileInDir(filedir + fileName, false);
       		}
       		
			if (FileUtil.isEnoughFreeSpace())
			{
				try 
				{
					input = getInputStream(url);
					
					if (input != null)
					{
						// fileSize is the service field that getInputStream has just set, so the
						// stream must be opened first.
						File file = writeFile(fileName,filedir,input,fileSize);			       			  
					
						// writeFile returns null on cancellation or on a write error.
						if (file == null)  flag =2;
					}
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				finally
				{
					// a missing stream also ends up here and marks the download as failed
					try
					{
						input.close();
					}
					catch(Exception e)
					{
						flag = 2;
						e.printStackTrace();
					}
				}
			}
			else
			{
				flag = 1;
			}
			
			// The result message goes out on every path, including the free-space case, so the
			// client always receives an outcome.
			Message msg = new Message();
			msg.what = MSG_DOWNLOAD_RESULT;
        	Bundle bd = new Bundle();
        	bd.putInt("downloadResult",flag);
        	bd.putString("filename", fileName);
        	msg.setData(bd);
			handler.sendMessage(msg);		
		}	
	}
	
	private InputStream getInputStream(String url)
    	throws IOException 
	{
		URL downloadUrl;
		InputStream urlStream = null;
		try
		{
			downloadUrl = new URL(url);
			System.out.println("getting inputStream");
			HttpURLConnection conn = (HttpURLConnection)downloadUrl.openConnection();
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("User-Agent", "android ireader");
			// 10 * 600 gives a connect timeout of 6000 ms.
			conn.setConnectTimeout(10 * 600);
			
			fileSize = conn.getContentLength(); // 根据响应获取文件大小
			conn.getResponseMessage();
					
			// Any status other than 200 leaves urlStream null, and null is returned.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) 
			{
				urlStream = conn.getInputStream();
			}
				
		}
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		}
		return urlStream;

	}
	
	/**
	 * Shared download state; downLoadStart resets downedSize and downloadPercentage, but not
	 * fileSize.
	 */
	private long fileSize = 0;
	private long downedSize = 0;
	private int downloadPercentage = 0;
	
	public File writeFile(String fileName,String path,InputStream input,long fileSize)
	{
		OutputStream output = null;
		File file = null;
				
		try
		{
			FileUtil.createCacheDirectory();
			byte[] buffer = new byte[1024 * 4];
			int offset = 0;
			file = FileUtil.createFileInSd("CynerelCach"+File.separator+fileName);
			output = new FileOutputStream(file);
				
			// The cancel flag is checked after each read, so cancelUpdate stops the copy within
			// one 4 KB chunk.
			while ((offset = input.read(buffer)) != -1 && !isCancelUpdate) 
			{
				output.write(buffer, 0, offset);
				downedSize += offset;
				int pre = downloadPercentage;
				// A message is sent only when the whole percentage changes: with fileSize 1000000,
				// 4096 bytes gives 0, and 12288 bytes gives 1 and sends a message. A size of -1 or
				// 0 keeps it at 0.
				downloadPercentage = fileSize > 0 ? (int)(100f * downedSize / (float)fileSize) : 0;
				if (downloadPercentage != pre)
				{
					Message msg = new Message();
					msg.what = MSG_DOWNLOAD_PROGRESS;
	            	Bundle bd = new Bundle();
	            	bd.putInt("percent",downloadPercentage);
	            	msg.setData(bd);
		
					handler.sendMessage(msg);					
				}				
			}
			output.flush();
			// A cancelled download returns null, and the partial file stays on disk.
			if (isCancelUpdate)
			{
				file = null;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			file = null;
		}
		finally 
		{
			try 
			{
				output.close();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
			
		return file;
	}
	
	public long getDownedSize()
	{
		return downedSize;
	}
	
	public void cancelUpdate()
	{
		// Also called from onDestroy, so stopping the service ends a running copy loop.
		this.isCancelUpdate = true;
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed; the intent is
		// ignored.
		return START_STICKY;
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
        cancelUpdate();
	}

	private final IBinder aBinder = new AppUpdateBinder();
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return aBinder;
	}
	
	
	
	public void downLoadStart(String url, String version)
	{
		System.out.println("update url:" + url);
		// Clearing these lets one service instance run repeated downloads, and drops a cancel left
		// over from an earlier run.
		isCancelUpdate = false;
		downedSize = 0;
		downloadPercentage = 0;
		DownloadRunnable download = new DownloadRunnable(url, version);
		Thread thread = new Thread(download);
		thread.start();		
	}
	
}
