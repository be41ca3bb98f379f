/*
 * Lets the user pick one of three reading font sizes from a list and stores the choice. onCreate
 * loads the small, medium and large sizes plus the current selection from GlobalSettings. It then
 * fills a three-row list whose adapter renders each label at its own size and ticks the row whose
 * size equals the selection. Tapping a row ticks it, clears the ticks on the other two rows
 * directly and saves that row's size value, not its position, under NfontSize. The adapter reads
 * the activity's size fields, so rebound rows reflect the latest selection.
 */
package com.cynerel.settings.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerel.settings.GlobalSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pririlor.infzmreader.R;

public class SettingsFontSize extends Activity {
	/**
	 * The currently selected size, compared by value against the three option sizes.
	 */
	private int NfontSize;
	/**
	 * These starting values are replaced in onCreate by whatever GlobalSettings returns.
	 */
	private int SfontSize = 16;
	private int MfontSize = 18;
	private int BfontSize = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_font);

		NfontSize = GlobalSettings.getFontSize(this, "NfontSize");
		SfontSize = GlobalSettings.getFontSize(this, "SfontSize");
		MfontSize = GlobalSettings.getFontSize(this, "MfontSize");
		BfontSize = GlobalSettings.getFontSize(this, "BfontSize");
		
		// A stored selection of zero is treated as no selection and falls back to the medium size.
		if (NfontSize == 0) {
			NfontSize = MfontSize;
		}

		Button fontSettingsBack = (Button) findViewById(R.id.settings_font_btn_back);
		fontSettingsBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsFontSize.this.finish();
			}
		});

		// Declared final so the click listener can reach the other rows through it.
		final SettingsListView fontListView = (SettingsListView) findViewById(R.id.setting_font_listview);

		List<Map<String, String>> listData = setListData();
		FontListAdapter adapter = new FontListAdapter(listData, this);
		fontListView.setAdapter(adapter);

		fontListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each case ticks the tapped row and clears the other two through getChildAt,
				// which indexes visible child views. This relies on all three rows being on screen
				// in position order.
				ImageView rightImage = (ImageView) view.findViewById(R.id.setting_list_item_right);

				System.out.println("font tap on:" + position);

				switch (position) {
				case 0:
					rightImage.setImageResource(R.drawable.yes);

					ImageView secondImage = (ImageView) (fontListView.getChildAt(1))
							.findViewById(R.id.setting_list_item_right);
					ImageView thirdImage = (ImageView) (fontListView.getChildAt(2))
							.findViewById(R.id.setting_list_item_right);
					secondImage.setImageBitmap(null);
					thirdImage.setImageBitmap(null);

					// Saves the size value itself. With sizes 16, 18 and 20, tapping row 0 stores
					// 16, which getView later matches against SfontSize.
					NfontSize = SfontSize;
					GlobalSettings.saveFontSize(
							SettingsFontSize.this, "NfontSize", SfontSize);
					
					break;
				case 1:
					rightImage.setImageResource(R.drawable.yes);

					ImageView firstImage = (ImageView) (fontListView.getChildAt(0))
							.findViewById(R.id.setting_list_item_right);
					ImageView thirdImage1 = (ImageView) (fontListView.getChildAt(2))
							.findViewById(R.id.setting_list_item_right);
					firstImage.setImageBitmap(null);
					thirdImage1.setImageBitmap(null);
					
					NfontSize = MfontSize;
					GlobalSettings.saveFontSize(
							SettingsFontSize.this, "NfontSize", MfontSize);

					break;
				case 2:
					rightImage.setImageResource(R.drawable.yes);

					ImageView firstImage1 = (ImageView) (fontListView.getChildAt(0))
							.findViewById(R.id.setting_list_item_right);
					ImageView secondImage1 = (ImageView) (fontListView.getChildAt(1))
							.findViewById(R.id.setting_list_item_right);
					firstImage1.setImageBitmap(null);
					secondImage1.setImageBitmap(null);
					
					NfontSize = BfontSize;
					GlobalSettings.saveFontSize(
							SettingsFontSize.this, "NfontSize", BfontSize);

					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * The order defines positions 0 small, 1 normal and 2 large, matching the cases in the click
	 * listener and getView.
	 */
	private List<Map<String, String>> setListData() {
		List<Map<String, String>> listData = new ArrayList<Map<String, String>>();

		Map<String, String> map = new HashMap<String, String>();
		map.put("text", "小字体");
		listData.add(map);

		map = new HashMap<String, String>();
		map.put("text", "普通字体");
		listData.add(map);

		map = new HashMap<String, String>();
		map.put("text", "大字体");
		listData.add(map);

		return listData;
	}

	/**
	 * Adapter over a fixed three rows. getCount ignores the list's length, so listData must hold
	 * at least three entries for getItem to work.
	 */
	class FontListAdapter extends BaseAdapter {
		Context context;
		private List<Map<String, String>> listData = null;

		public FontListAdapter(List<Map<String, String>> data, Context context) {
			listData = data;
			this.context = context;
		}

		@Override
		public int getCount() {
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

			// Inflates a row only when none is recycled and stores its two views in a ViewHolder
			// tag, so recycled rows skip the lookups.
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

			// Labels are set here directly and must match setListData. Sizes use COMPLEX_UNIT_PX,
			// so 16 renders as 16 raw pixels at any screen density. If two option sizes are equal,
			// for example small and normal both 18, both rows get the tick.
			switch (position) {
			case 0:
				viewHolder.leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						SfontSize);
				viewHolder.leftTextView.setText("小字体");
				if (NfontSize == SfontSize) {
					viewHolder.rightImageView.setImageResource(R.drawable.yes);
				} else {
					viewHolder.rightImageView.setImageBitmap(null);
				}
				break;
			case 1:
				viewHolder.leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						MfontSize);
				viewHolder.leftTextView.setText("普通字体");
				if (NfontSize == MfontSize) {
					viewHolder.rightImageView.setImageResource(R.drawable.yes);
				} else {
					viewHolder.rightImageView.setImageBitmap(null);
				}
				break;
			case 2:
				viewHolder.leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						BfontSize);
				viewHolder.leftTextView.setText("大字体");
				if (NfontSize == BfontSize) {
					viewHolder.rightImageView.setImageResource(R.drawable.yes);
				} else {
					viewHolder.rightImageView.setImageBitmap(null);
				}

				break;
			}

			return convertView;
		}

		/**
		 * Holds a row's label and tick views between getView calls.
		 */
		public class ViewHolder {
			TextView leftTextView;
			ImageView rightImageView;
		}
	}
}
