/*
 * Shows the account page: the signed-in email or a not-logged-in label, two VIP service switches,
 * and three plan rows priced from GlobalSettings. Tapping a plan while logged in calls CynerelPay.
 * CynerelPay asks the server for an order id, hands it to PurchaseUtil, and on payment success
 * asks the server to re-check VIP status through JsonVipParser. When the user is logged out, the
 * same tap opens SettingsLogin instead. The service list is rebuilt in onResume, so its switches
 * follow login and VIP state after the user returns from other screens. mProgress is shared
 * between CynerelPay and closeProgress, and purchaseUtil is released in onDestroy.
 */
package com.cynerel.settings.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerel.alipay.BaseHelper;
import com.cynerel.alipay.Product;
import com.cynerel.alipay.PurchaseUtil;
import com.cynerel.settings.GlobalSettings;
import com.cynerel.util.InternetHandler;
import com.cynerel.util.JsonVipParser;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pririlor.infzmreader.BrowserActivity;
import net.pririlor.infzmreader.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLogout extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	SettingsListView loginListView = null;
	SettingsCircleImageView userAvatarImageView = null;
	/**
	 * Holds the order-id progress dialog opened by CynerelPay until closeProgress dismisses it and
	 * resets it to null.
	 */
	private ProgressDialog mProgress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_logout);

		SimpleAdapter mAdapterPay;

		SettingsListView listViewPartTwo;
		listViewPartTwo = (SettingsListView) findViewById(R.id.setting_listview_pay);
		// Plan rows come from setListData(2), so row 0 is one month, row 1 three months and row 2
		// one year; onItemClick maps positions to product ids in that same order.
		mAdapterPay = new SimpleAdapter(getApplicationContext(),
				setListData(2), R.layout.settings_listview_payitem,
				new String[] { "left_text", "right_text" }, new int[] {
						R.id.settingitem_lefttext, R.id.settingitem_righttext });
		listViewPartTwo.setAdapter(mAdapterPay);
		// The activity itself handles taps; onItemClick filters on this list's id.
		listViewPartTwo.setOnItemClickListener(this);

	}

	/**
	 * Builds rows keyed by left_text and right_text. Part 1 gives the two service rows and part 2
	 * the three price rows; any other part returns an empty list.
	 */
	private List<Map<String, String>> setListData(int part) {
		List<Map<String, String>> listData = new ArrayList<Map<String, String>>();

		Map<String, String> map = new HashMap<String, String>();
		switch (part) {
		case 1:
			map.put("left_text", "收藏同步");
			map.put("right_text", "多台设备间实时同步");
			listData.add(map);
			map = new HashMap<String, String>();
			map.put("left_text", "去广告");
			map.put("right_text", "应用内无广告");
			listData.add(map);
			break;
		case 2:
			// The map created before the switch is replaced here and is never added for part 2.
			map = new HashMap<String, String>();
			map.put("left_text", "一个月");
			map.put("right_text", "￥" + GlobalSettings.getOneMonthPrice(this)
					+ "\u2005");
			listData.add(map);
			map = new HashMap<String, String>();
			map.put("left_text", "三个月");
			map.put("right_text", "￥" + GlobalSettings.getThreeMonthPrice(this)
					+ "\u2005");
			listData.add(map);
			map = new HashMap<String, String>();
			map.put("left_text", "一年");
			// Unlike the first two prices, the yearly price gets no trailing U+2005 space.
			map.put("right_text", "￥" + GlobalSettings.getOneYearPrice(this));
			listData.add(map);
			break;
		}
		return listData;
	}

	/**
	 * Assigned only once an order id arrives, so it stays null if the user never reaches payment;
	 * onDestroy checks for that.
	 */
	PurchaseUtil purchaseUtil;

	/**
	 * mProductID must already begin with a comma, since it is pasted straight after the user id.
	 * For example, id 42 with the 1m product gives
	 * {"user_id":42,"product_id":["com.cynerel.vip.1m"]}.
	 */
	private void CynerelPay(final String mPrice, String mProductID,
			final String mProductType) {
		RequestParams params = new RequestParams();
		params.put(
				"params",
				"{\"user_id\":" + GlobalSettings.getUserID(this) + mProductID
						+ "}");

		// The dialog opens before the request, and each overridden response callback below closes
		// it.
		mProgress = BaseHelper.showProgress(this, null, "正在获取订单号", false, true);

		GlobalSettings.getOrderID(params, new JsonHttpResponseHandler() {

			public void onFailure(Throwable e, String response) {
				super.onFailure(e, response);
				closeProgress();
				Toast.makeText(SettingsLogout.this, "获取订单失败",
						Toast.LENGTH_SHORT).show();
				// The event id is the product type and the label is getorder_failed, so failures
				// are grouped per plan.
				MobclickAgent.onEvent(SettingsLogout.this, mProductType,
						"getorder_failed");
			}

			// An array reply carries no order id, so it only closes the dialog and starts no
			// purchase.
			public void onSuccess(int statusCode, JSONArray response) {
				super.onSuccess(statusCode, response);
				closeProgress();
			}

			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				closeProgress();
				// If order_id is missing, getString throws JSONException and the catch only prints
				// it. The user then sees the dialog close with no purchase and no toast.
				try {
					// 订单号
					String orderString = response.getString("order_id");
					// The amount is the same price string shown in the list, paired with the order
					// id from the server.
					Product product = new Product("南方周末高级账号",
							"南方周末高级账号", mPrice, orderString);
					purchaseUtil = new PurchaseUtil(SettingsLogout.this,
							product);  
					purchaseUtil.executePurchase();
					purchaseUtil
							.setPaymentListener(new PurchaseUtil.PaymentListener() {

								@Override
								public void paymentSuccess() {
									MobclickAgent.onEvent(SettingsLogout.this,
											mProductType, "success");
									// After payment, VIP status is checked with the server using
									// member_id and JsonVipParser handles the reply. The service
									// switches read isVip again on the next onResume.
									RequestParams params = new RequestParams();
									params.put("member_id", GlobalSettings
											.getUserID(SettingsLogout.this));
									GlobalSettings.checkVip(params,
											new JsonVipParser(
													SettingsLogout.this));
								}

								@Override
								public void paymentFail() {
									MobclickAgent
											.onEvent(
													SettingsLogout.this,
													mProductType,
													"payment_failed");
								}
							});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		TextView mTvLoginName = (TextView) findViewById(R.id.settings_logout_username);
		if (GlobalSettings.isUserLogin(this)) {
			String mLogin = GlobalSettings.getEmail(this);
			mTvLoginName.setText(mLogin);
		} else {
			mTvLoginName.setText("未登录");
		}

		SettingsListView listViewPartOne = (SettingsListView) findViewById(R.id.setting_listview_service);
		// A new adapter on each resume re-reads the login, VIP, sync and no-ad settings. This is
		// needed because ServiceListAdapter binds switch state only when a row view is first
		// inflated.
		ServiceListAdapter serviceListAdapter = new ServiceListAdapter(setListData(1), this);
		listViewPartOne.setAdapter(serviceListAdapter);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onDestroy() {
		super.onDestroy();
		if (purchaseUtil != null) {
			purchaseUtil.destroyThings();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.setting_listview_pay:
			// A logged-out user is sent to SettingsLogin, and no click event is logged.
			if (GlobalSettings.isUserLogin(this)) {
				switch (position) {
				case 0:
					MobclickAgent.onEvent(this, "vip_1m", "click");
					// The second argument is a raw JSON fragment, leading comma included, that
					// CynerelPay concatenates without escaping.
					CynerelPay(GlobalSettings.getOneMonthPrice(this),
							",\"product_id\":[\"com.infzm.vip.1m\"]", "vip_1m");
					break;
				case 1:
					MobclickAgent.onEvent(this, "vip_3m", "click");
					CynerelPay(GlobalSettings.getThreeMonthPrice(this),
							",\"product_id\":[\"com.infzm.vip.3m\"]", "vip_3m");
					break;
				case 2:
					MobclickAgent.onEvent(this, "vip_1y", "click");
					CynerelPay(GlobalSettings.getOneYearPrice(this),
							",\"product_id\":[\"com.infzm.vip.1y\"]", "vip_1y");
					break;
				default:
					break;
				}
			} else {
				Intent mIntent = new Intent(this, SettingsLogin.class);
				startActivity(mIntent);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id; any other id does nothing.
		switch (v.getId()) {
		case R.id.settings_logout_btn_back:
			finish();
			break;
		case R.id.settings_guide:
			Intent mIntent = new Intent(this, BrowserActivity.class);
			mIntent.putExtra("URL", InternetHandler.VIPGUIDE);
			mIntent.putExtra("TITLE", getString(R.string.settings_usercenter_guide));
			startActivity(mIntent);
			break;
		// Tapping the name opens SettingsLoginInfo when logged in and SettingsLogin otherwise.
		case R.id.settings_logout_username:
			if (GlobalSettings.isUserLogin(this)) {
				mIntent = new Intent(this, SettingsLoginInfo.class);
				startActivity(mIntent);
			} else {
				mIntent = new Intent(this, SettingsLogin.class);
				startActivity(mIntent);
			}
			break;
		}
	}

	/**
	 * Draws the two service rows from setListData(1). Each row has an icon, two texts and an
	 * on/off ImageButton whose image mirrors a saved GlobalSettings flag.
	 */
	class ServiceListAdapter extends BaseAdapter {

		private List<Map<String, String>> mListData = null;
		Context context;

		public ServiceListAdapter(List<Map<String, String>> listData, Context context) {
			mListData = listData;
			this.context = context;
		}

		@Override
		public int getCount() {

			return mListData.size();
		}

		@Override
		public Object getItem(int position) {

			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			// Switch state, listener and icon are set only while inflating. A recycled view keeps
			// what it had, and only its texts are rewritten below.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.settings_listview_serviceitem, null);
				viewHolder = new ViewHolder();
				final ImageButton mSwitch = (ImageButton) convertView
						.findViewById(R.id.settingitem_switch);
				viewHolder.mIvIcon = (ImageView) convertView
						.findViewById(R.id.service_icon);
				// A focusable button inside a list row would take focus from the row and block
				// item clicks.
				mSwitch.setFocusable(false);
				switch (position) {
				case 0:
					// The switch works only for a logged-in VIP. Otherwise it is drawn off and
					// disabled, whatever isSyn holds.
					if (GlobalSettings.isUserLogin(SettingsLogout.this)
							&& GlobalSettings.isVip(SettingsLogout.this)) {
						if (GlobalSettings.isSyn(SettingsLogout.this)) {
							mSwitch.setBackgroundResource(R.drawable.switch_on_service);
						} else {
							mSwitch.setBackgroundResource(R.drawable.switch_off_service);
						}
						mSwitch.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// Reads the saved flag on every click instead of caching it, so
								// the image and the flag flip together: on becomes off and saves
								// false, and off becomes on and saves true.
								if (GlobalSettings
										.isSyn(SettingsLogout.this)) {
									mSwitch.setBackgroundResource(R.drawable.switch_off_service);
									GlobalSettings.saveIsSyn(
											SettingsLogout.this, false);
								} else {
									mSwitch.setBackgroundResource(R.drawable.switch_on_service);
									GlobalSettings.saveIsSyn(
											SettingsLogout.this, true);
								}
							}
						});
					} else {
						mSwitch.setBackgroundResource(R.drawable.switch_off_service);
						mSwitch.setEnabled(false);
					}
					viewHolder.mIvIcon
							.setBackgroundResource(R.drawable.sync_icon);
					break;
				// Same pattern as row 0, applied to the no-ad flag.
				case 1:
					if (GlobalSettings.isUserLogin(SettingsLogout.this)
							&& GlobalSettings.isVip(SettingsLogout.this)) {
						if (GlobalSettings.isNotShowAD(SettingsLogout.this)) {
							mSwitch.setBackgroundResource(R.drawable.switch_on_service);
						} else {
							mSwitch.setBackgroundResource(R.drawable.switch_off_service);
						}
						mSwitch.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (GlobalSettings
										.isNotShowAD(SettingsLogout.this)) {
									mSwitch.setBackgroundResource(R.drawable.switch_off_service);
									GlobalSettings.saveIsNotShowAD(
											SettingsLogout.this, false);
								} else {
									mSwitch.setBackgroundResource(R.drawable.switch_on_service);
									GlobalSettings.saveIsNotShowAD(
											SettingsLogout.this, true);
								}
							}
						});
					} else {
						mSwitch.setBackgroundResource(R.drawable.switch_off_service);
						mSwitch.setEnabled(false);
					}
					viewHolder.mIvIcon.setBackgroundResource(R.drawable.noad_icon);
					break;
				}
				viewHolder.mSwitch = mSwitch;
				viewHolder.mTvTop = (TextView) convertView
						.findViewById(R.id.settingitem_toptext);
				viewHolder.mTvBottom = (TextView) convertView
						.findViewById(R.id.settingitem_bottomtext);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.mTvTop.setText(mListData.get(position).get("left_text"));
			viewHolder.mTvBottom.setText(mListData.get(position).get("right_text"));
			return convertView;

		}

		public class ViewHolder {
			ImageButton mSwitch;
			TextView mTvBottom;
			TextView mTvTop;
			ImageView mIvIcon;
		}
	}

	/**
	 * Nulling mProgress after dismiss makes later calls no-ops; any exception from dismiss is
	 * printed and ignored.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
