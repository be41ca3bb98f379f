/*
 * Builds the settings screen from three SettingsListView lists, each filled by setListData with a
 * part number and given an item-click listener that opens another settings activity chosen by
 * position. The first and third lists use a SimpleAdapter that copies each row map's "text" value
 * into the item text view. The second uses ListTwoAdapter so its third row can show an
 * image-button switch. The switch state lives in switchOn, which is read from GlobalSettings once
 * in onCreate before any adapter draws. Both a click on that row and a click on the button itself
 * go through switchAutoUpdate, which flips the field, saves the new value and repaints the button.
 */
package com.cynerel.settings.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cynerel.settings.GlobalSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pririlor.infzmreader.R;

public class SettingsHomeActivity extends Activity {

	 /**
	  * Current auto-update state, read by ListTwoAdapter when it paints a newly inflated switch
	  * and changed by switchAutoUpdate; it must be set before the lists are populated.
	  */
	 Boolean switchOn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
		
		// Read here, before any adapter is attached, so the first getView call already sees the
		// stored value.
		switchOn = GlobalSettings.isAutoUpdate(this);
		
		Button settingBack = (Button) findViewById(R.id.settings_btn_back);
		settingBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		SettingsListView listViewPartOne = (SettingsListView) findViewById(R.id.setting_listview_login);
		List<Map<String, String>> listData1;
		// Part 1 yields two rows, so positions 0 and 1 are the only ones the listener below acts
		// on.
		listData1 = setListData(1);
		SimpleAdapter adapterOne = new SimpleAdapter(getApplicationContext(), listData1, 
						R.layout.settings_listview_item, new String[] { "text" }, new int[] { R.id.setting_list_item_text });
		
		listViewPartOne.setAdapter(adapterOne);
		
		listViewPartOne.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				System.out.println("tap on:" + position);
				switch (position)
				{
				case 0:
					Intent userCentreIntent = new Intent();
					userCentreIntent.setClass(SettingsHomeActivity.this, SettingsLogout.class);
					SettingsHomeActivity.this.startActivity(userCentreIntent);
					break;
				case 1:
					Intent shareIntent = new Intent();
					shareIntent.setClass(SettingsHomeActivity.this, SettingsShare.class);
					SettingsHomeActivity.this.startActivity(shareIntent);
					break;
				default:
					break;
				}
			}
		});
		
		SettingsListView listViewPartTwo = (SettingsListView) findViewById(R.id.setting_listview_font);
		List<Map<String, String>> listData2;
		listData2 = setListData(2);
		ListTwoAdapter adapterTwo = new ListTwoAdapter(listData2, this);
		
		listViewPartTwo.setAdapter(adapterTwo);
		
		listViewPartTwo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				System.out.println("tap on:" + position);
				switch (position)
				{
				case 0:
					Intent fontSizeIntent = new Intent();
					fontSizeIntent.setClass(SettingsHomeActivity.this, SettingsFontSize.class);
					SettingsHomeActivity.this.startActivity(fontSizeIntent);
					break;
				case 1:
					Intent offlineIntent = new Intent();
					offlineIntent.setClass(SettingsHomeActivity.this, SettingsOffline.class);
					SettingsHomeActivity.this.startActivity(offlineIntent);
					break;
				case 2:
					// The clicked row view is one that ListTwoAdapter inflated, so the switch is
					// found inside it and toggled exactly as a tap on the button itself would
					// toggle it.
					ImageButton isAutoUpdateSwitch = (ImageButton) view.findViewById(R.id.setting_list_item_autoupdate);
					switchAutoUpdate(isAutoUpdateSwitch);
					break;
				default:
					break;
				}
			}
		});
		
		SettingsListView listViewPartThree = (SettingsListView) findViewById(R.id.setting_listview_feedback);
		List<Map<String, String>> listDataThree;
		listDataThree  = setListData(3);
		SimpleAdapter adapterThree = new SimpleAdapter(getApplicationContext(), listDataThree, 
						R.layout.settings_listview_item, new String[] { "text" }, new int[] { R.id.setting_list_item_text });
		
		listViewPartThree.setAdapter(adapterThree);
		
		listViewPartThree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				System.out.println("tap on:" + position);
				switch (position)
				{
				case 0:
					Intent feedbackIntent = new Intent();
					feedbackIntent.setClass(SettingsHomeActivity.this, SettingsFeedback.class);
					SettingsHomeActivity.this.startActivity(feedbackIntent);
					break;
				case 1:
					Intent aboutIntent = new Intent();
					aboutIntent.setClass(SettingsHomeActivity.this, SettingsAbout.class);
					SettingsHomeActivity.this.startActivity(aboutIntent);	
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Returns a new list of single-entry maps keyed "text", one per row. Parts 1 and 3 give two
	 * rows, part 2 gives three, and any other value gives an empty list. A fresh HashMap is
	 * created before each later put because reusing one map would make every row show the last
	 * label.
	 */
	private List<Map<String, String>> setListData(int part)
	{
		List<Map<String, String>> listData = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		
		switch (part)
		{
		case 1:
			map.put("text", "用户中心");
			listData.add(map);
			map = new HashMap<String, String>();
			map.put("text", "分享");
			listData.add(map);
			break;
		case 2:
			map.put("text", "字号");
			listData.add(map);
			map = new HashMap<String, String>();
			map.put("text", "离线方式");
			listData.add(map);
			map = new HashMap<String, String>();
			map.put("text", "自动更新内容");
			listData.add(map);
			break;
		case 3:
			map.put("text", "用户反馈");
			listData.add(map);
			map = new HashMap<String, String>();
			map.put("text", "关于");
			listData.add(map);
			break;
		case 4:
			map.put("text", "用户反馈");
			listData.add(map);
			map = new HashMap<String, String>();
			map.put("text", "关于");
			listData.add(map);
			break;
		default:
			break;
		}
		
		return listData;
	}
	
	
	/**
	 * Adapter for the second list that shows the switch on the last row and an arrow on the
	 * others, caching child views in a ViewHolder tag.
	 */
	class ListTwoAdapter extends BaseAdapter
	{
		private List<Map<String, String>> listData2 = null;
		Context context;
		
		public ListTwoAdapter(List<Map<String, String>> listData, Context con)
		{
			this.listData2 = listData;
			this.context = con;
		}

		@Override
		public int getCount() {
			// Fixed at three to match the three rows from setListData(2); a shorter list would
			// make getItem and getView throw for the missing positions.
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return listData2.get(position).get("text");
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.settings_listview_item, null);
				viewHolder = new ViewHolder();
				final ImageButton isAutoUpdateSwitch = (ImageButton) convertView.findViewById(R.id.setting_list_item_autoupdate);
				// Kept non-focusable so the row still receives list item clicks; a focusable child
				// inside a ListView row would take them instead.
				isAutoUpdateSwitch.setFocusable(false);
				
				// The background is set only when the view is first inflated; a recycled view
				// keeps whatever drawable switchAutoUpdate last gave it.
				if (switchOn)
					isAutoUpdateSwitch.setBackgroundResource(R.drawable.switch_on_service);
				else
					isAutoUpdateSwitch.setBackgroundResource(R.drawable.switch_off_service);
				
				isAutoUpdateSwitch.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						System.out.println("tap switch");
						switchAutoUpdate(isAutoUpdateSwitch);
					}
				});
				
				final ImageView arrowView = (ImageView) convertView.findViewById(R.id.setting_list_item_right);
				final TextView leftText = (TextView) convertView.findViewById(R.id.setting_list_item_text);
				viewHolder.arrowView = arrowView;
				viewHolder.isAutoUpdateSwitch = isAutoUpdateSwitch;
				viewHolder.leftTextView = leftText;
				convertView.setTag(viewHolder);
			} else{
				// For a recycled row, the stored holder supplies the child views without repeating
				// the findViewById lookups.
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.leftTextView.setText(listData2.get(position).get("text"));
			// Only the auto-update row shows the switch instead of the arrow
			if (position == 2)
			{
				viewHolder.isAutoUpdateSwitch.setVisibility(View.VISIBLE);
				viewHolder.arrowView.setVisibility(View.GONE);
			}
			else
			{
				viewHolder.isAutoUpdateSwitch.setVisibility(View.GONE);
				viewHolder.arrowView.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
		
		public class ViewHolder{
			ImageView arrowView;
			TextView leftTextView;
			ImageButton isAutoUpdateSwitch;
		}
	}
	
	/**
	 * Toggles the stored state and keeps the button and the saved setting in step. For example,
	 * when switchOn is true the button gets the off drawable, false is saved and the field becomes
	 * false; the next call reverses all three.
	 */
	public void switchAutoUpdate(ImageButton isAutoUpdateSwitch)
	{
		if (switchOn)
		{
			isAutoUpdateSwitch.setBackgroundResource(R.drawable.switch_off_service);
			GlobalSettings.saveIsAutoUpdate(this, false);
			switchOn = false;
		} 
		else
		{
			isAutoUpdateSwitch.setBackgroundResource(R.drawable.switch_on_service);
			GlobalSettings.saveIsAutoUpdate(this, true);
			switchOn = true;
		}
	}
}
