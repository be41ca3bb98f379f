/*
 * Offline settings screen with a fixed three-row choice of offline method, plus a cache size label
 * and a clear button. onCreate reads the saved method into offlineMethod, which the adapter uses
 * to place the check mark. An item click moves the check, updates offlineMethod and saves the
 * matching GlobalSettings constant. Cache work runs on plain threads that scan or empty the
 * CynerelCach directory on external storage and post results to handler, which updates the views.
 * Clearing the cache triggers a fresh size scan, and so does every onResume.
 */
package com.cynerel.settings.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerel.settings.GlobalSettings;
import com.cynerel.util.FileUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pririlor.infzmreader.R;

public class SettingsOffline extends Activity {
	private TextView offlineSizeView = null;
	private static final String TAG = "SettingsOffline";
	
	/**
	 * get size
	 */
	private static final int MSG_DIR_GETSIZE = 1;

	/**
	 * clear dir completed
	 */
	private static final int MSG_DIR_CLEARED = 0;
	
	/**
	 * offline method
	 */
	private int offlineMethod;

	/**
	 * Created on the thread that builds the activity, so handleMessage runs there and can touch
	 * views that the worker threads must not.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DIR_CLEARED:
				Toast.makeText(SettingsOffline.this, "清除完毕", Toast.LENGTH_SHORT).show();
				// Re-scans after clearing so the label shows the new size.
				setCacheSize();
				break;
			case MSG_DIR_GETSIZE:
				// size is the string already formatted in MB by setCacheSize.
				String size = msg.getData().getString("size");
				offlineSizeView.setText("缓存大小："+size+"MB");
				super.handleMessage(msg);
				break;
			default:
				super.handleMessage(msg);
				break;
			}

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Refreshed on every resume, so cache changes made while the screen was away are shown.
		setCacheSize();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_offline);
		// Read at creation; a click keeps it in step with the saved method for rows drawn later.
		offlineMethod = GlobalSettings.getOfflineMethod(this);
		// set top bar
		Button offlineSettingsBack = (Button) this
				.findViewById(R.id.settings_offline_btn_back);

		offlineSettingsBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button clearCacheButton = (Button) this
				.findViewById(R.id.settings_btn_offline_clear_cache);
		clearCacheButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("clear");
				clearCache();
			}
		});
		// add offline content
		offlineSizeView = (TextView) findViewById(R.id.settings_offline_size_text);
		// Declared final so the click listener can reach the sibling rows.
		final SettingsListView offlineListView = (SettingsListView) findViewById(R.id.setting_offline_listview);
		List<Map<String, String>> listData = setListData();
		OfflineListAdapter adapter = new OfflineListAdapter(listData,
				SettingsOffline.this);
		offlineListView.setAdapter(adapter);
		offlineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageView rightImage = (ImageView) view
						.findViewById(R.id.setting_list_item_right);
				// offlineMethod becomes position + 1 so that later getView calls draw the check on
				// this row. The saved value is the named constant for the row.
				offlineMethod = position + 1;
				switch (position) {
				case 0:
					rightImage.setImageResource(R.drawable.yes);

					// getChildAt counts attached child views, not adapter positions, so child i is
					// row i only while all three rows are laid out from the top.
					ImageView secondImage = (ImageView) offlineListView
							.getChildAt(1)
							.findViewById(R.id.setting_list_item_right);
					ImageView thirdImage = (ImageView) offlineListView
							.getChildAt(2)
							.findViewById(R.id.setting_list_item_right);
					secondImage.setImageBitmap(null);
					thirdImage.setImageBitmap(null);
					GlobalSettings.saveOfflineMethod(SettingsOffline.this, GlobalSettings.OFFLINE_MANUAL);
					break;
				case 1:
					rightImage.setImageResource(R.drawable.yes);

					ImageView firstImage = (ImageView) offlineListView
							.getChildAt(0)
							.findViewById(R.id.setting_list_item_right);
					thirdImage = (ImageView) offlineListView.getChildAt(2)
							.findViewById(R.id.setting_list_item_right);
					firstImage.setImageBitmap(null);
					thirdImage.setImageBitmap(null);
					GlobalSettings.saveOfflineMethod(SettingsOffline.this, GlobalSettings.OFFLINE_WIFI);
					break;
				case 2:
					rightImage.setImageResource(R.drawable.yes);

					firstImage = (ImageView) offlineListView.getChildAt(0)
							.findViewById(R.id.setting_list_item_right);
					secondImage = (ImageView) offlineListView.getChildAt(1)
							.findViewById(R.id.setting_list_item_right);
					firstImage.setImageBitmap(null);
					secondImage.setImageBitmap(null);
					GlobalSettings.saveOfflineMethod(SettingsOffline.this, GlobalSettings.OFFLINE_ALL_NETWORK);
					break;
				}
			}
		});
	}

	/**
	 * compute the cache size and show it
	 */
	private void setCacheSize() {

		// The directory scan runs on its own thread; the handler shows the result.
		Thread thread = new Thread() {
			public void run() {
				String path = Environment.getExternalStorageDirectory()
						+ File.separator + "CynerelCach";
				float size = FileUtil.getDirSize(path);
				// getDirSize's result is divided by 1024 twice to give MB; for example, 1572864
				// becomes 1.5.
				size = size/1024/1024;
				DecimalFormat df = new DecimalFormat("#.00");
				String s = df.format(size);
				// The "#.00" pattern formats 1.5 as "1.50" but 0.5 as ".50", so the leading zero
				// is added here, giving "0.50". An empty directory gives "0.00".
				if(s.startsWith(".")){
					s = "0"+s;
				}
						
				Message msg = new Message();
				msg.what = MSG_DIR_GETSIZE;
				Bundle bundle = new Bundle();
				// The handler reads this bundle entry under the same "size" key.
				bundle.putString("size", s);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		};
		thread.start();

	}

	/**
	 * clear cache
	 */
	private void clearCache() {

		// This also runs on its own thread. Deletion only happens when the directory is not empty,
		// but the "cleared" message is always sent.
		Thread thread = new Thread() {
			public void run() {
				String path = Environment.getExternalStorageDirectory()
						+ File.separator + "CynerelCach";
				if (!FileUtil.isDirEmpty(path)) {
					FileUtil.deleteFileInDir(path, false);
				}
				Message msg = new Message();
				msg.what = MSG_DIR_CLEARED;
				handler.sendMessage(msg);
			}
		};
		thread.start();

	}

	/**
	 * 初始化数据
	 */
	private List<Map<String, String>> setListData() {
		// These texts reach only getItem; getView writes its own label for each position.
		List<Map<String, String>> listData = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("text", "字号");
		listData.add(map);
		map = new HashMap<String, String>();
		map.put("text", "离线方式");
		listData.add(map);
		map = new HashMap<String, String>();
		map.put("text", "自动更新");
		listData.add(map);
		return listData;
	}

	class OfflineListAdapter extends BaseAdapter {
		private List<Map<String, String>> listData = null;
		Context context;

		public OfflineListAdapter(List<Map<String, String>> listData,
				Context context) {
			this.listData = listData;
			this.context = context;
		}

		@Override
		public int getCount() {
			// Fixed at three to match the three cases in getView and the click listener, whatever
			// the size of listData.
			return 3;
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
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.settings_listview_item, null);
				viewHolder = new ViewHolder();
				TextView leftText = (TextView) convertView
						.findViewById(R.id.setting_list_item_text);
				ImageView rightImage = (ImageView) convertView
						.findViewById(R.id.setting_list_item_right);
				viewHolder.leftTextView = leftText;
				viewHolder.rightImageView = rightImage;
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Text and check mark are set on every call, recycled views included, so each row
			// follows offlineMethod whenever the list redraws.
			switch (position) {
			case 0:
				viewHolder.leftTextView.setText("手动");
				if (offlineMethod == GlobalSettings.OFFLINE_MANUAL) {
					viewHolder.rightImageView.setImageResource(R.drawable.yes);
				} else {
					viewHolder.rightImageView.setImageBitmap(null);
				}
				break;
			case 1:
				viewHolder.leftTextView.setText("WIFI下自动");
				if (offlineMethod == GlobalSettings.OFFLINE_WIFI) {
					viewHolder.rightImageView.setImageResource(R.drawable.yes);
				} else {
					viewHolder.rightImageView.setImageBitmap(null);
				}
				break;
			case 2:
				viewHolder.leftTextView.setText("所有网络下自动");
				if (offlineMethod == GlobalSettings.OFFLINE_ALL_NETWORK) {
					viewHolder.rightImageView.setImageResource(R.drawable.yes);
				} else {
					viewHolder.rightImageView.setImageBitmap(null);
				}
				break;
			}
			return convertView;
		}

		public class ViewHolder {
			ImageView rightImageView;
			TextView leftTextView;
		}

	}
}
