/*
 * Shows a settings screen that lists social accounts, where tapping a row binds or unbinds that
 * account through the Umeng social SDK. onCreate registers SSO handlers on the shared controller,
 * reads each platform's saved token state into the bind flags, and then wires the back button, the
 * row click listener and the adapter. getView draws each row from those flags, while the click
 * callbacks later repaint the tapped row view directly and leave the flags unchanged.
 * onActivityResult passes SSO results to the handler registered for that request code, so the
 * handlers must be registered before any authorization starts.
 */
package com.cynerel.settings.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pririlor.infzmreader.R;

public class SettingsShare extends Activity implements SocializeListeners.UMAuthListener{
	
	/**
	 * Found in onCreate after setContentView; clicks on its rows drive bind and unbind, and its
	 * adapter renders from the bind flags.
	 */
	SettingsListView shareListView = null;
	
	/**
	 * These defaults are overwritten in onCreate before the adapter exists, so getView always
	 * reads the token state found at startup; isWeChatBind is filled from the TENCENT platform.
	 */
	Boolean isSinaBind = true;
	Boolean isQZoneBind = true;
	Boolean isWeChatBind = false;
		
	/**
	 * A single service instance for the "com.umeng.share" descriptor, shared by the click
	 * callbacks and onActivityResult; its config holds the registered SSO handlers.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		
		// Registering the handlers on the controller's config is what lets
		// getSsoHandler(requestCode) in onActivityResult find them when an SSO screen returns.
		SocializeConfig mSocializeConfig = mController.getConfig();
		mSocializeConfig.setSsoHandler(new SinaSsoHandler());
		mSocializeConfig.setSsoHandler(new TencentWBSsoHandler()); 
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(SettingsShare.this, "YOUR_QZONE_APP_ID", "YOUR_QZONE_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();
				
		// A platform counts as bound only if it is authenticated and its token has not expired;
		// these reads come before the adapter is set so the first draw shows the right labels.
		isSinaBind = OauthHelper.isAuthenticatedAndTokenNotExpired(SettingsShare.this, SHARE_MEDIA.SINA);
		isQZoneBind = OauthHelper.isAuthenticatedAndTokenNotExpired(SettingsShare.this, SHARE_MEDIA.QZONE);
		isWeChatBind = OauthHelper.isAuthenticatedAndTokenNotExpired(SettingsShare.this, SHARE_MEDIA.TENCENT);

		
		setContentView(R.layout.settings_share);
		
		Button shareSettingsBack = (Button)findViewById(R.id.settings_share_btn_back);
		shareSettingsBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		shareListView = (SettingsListView)findViewById(R.id.setting_share_listview);
		// Position picks the platform: 0 is Sina and 1 is QZone, and any other position does
		// nothing; the final row view is captured so async callbacks can repaint it.
		shareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				switch (position) {
				case 0:
					// The live token state is checked at click time instead of isSinaBind, because
					// the flags are never updated after a bind or unbind; a bound account is
					// unbound, and an unbound one starts authorization.
					if(OauthHelper.isAuthenticatedAndTokenNotExpired(SettingsShare.this, SHARE_MEDIA.SINA)){
						mController.deleteOauth(SettingsShare.this, SHARE_MEDIA.SINA,
								new SocializeListeners.SocializeClientListener() {
							        @Override
									public void onStart() {
										Log.d("TestData", "sina=" + OauthHelper.isAuthenticatedAndTokenNotExpired(SettingsShare.this, SHARE_MEDIA.SINA));
									}
							        @Override
									public void onComplete(int status,
											SocializeEntity entity) {
							        	// Only a successful unbind (status 200) updates the captured
							        	// row view in place to the unbound look: the arrow image is
							        	// shown and the unbind text is hidden. This must mirror the
							        	// unbound branch in getView.
							        	if (status != 200) {
							        		return;
							        	}
							        	view.findViewById(R.id.setting_list_item_right).setVisibility(View.VISIBLE);
										view.findViewById(R.id.setting_list_item_right_text).setVisibility(View.GONE);
										Log.d("TestData", status + "      sina=" + OauthHelper.isAuthenticatedAndTokenNotExpired(SettingsShare.this, SHARE_MEDIA.SINA));
									}
						});
					}else{
						// Success is judged by a non-empty "uid" in the returned bundle; for
						// example, a null bundle or an empty uid shows the failure toast and
						// leaves the row as it was.
						mController.doOauthVerify(SettingsShare.this, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener(){
							@Override
							public void onError(SocializeException e, SHARE_MEDIA platform) {}
							@Override
							public void onComplete(Bundle value, SHARE_MEDIA platform) {
								if(value != null && !TextUtils.isEmpty(value.getString("uid"))){
									Toast.makeText(SettingsShare.this, "授权成功.", Toast.LENGTH_SHORT).show();
									// Switches the captured row to the bound look: the arrow is
									// hidden and the unbind text is shown in gray, which mirrors
									// the bound branch in getView.
									view.findViewById(R.id.setting_list_item_right).setVisibility(View.GONE);
									TextView mTv = (TextView)view.findViewById(R.id.setting_list_item_right_text);
									mTv.setText("解绑");
									mTv.setTextColor(Color.GRAY);
									mTv.setVisibility(View.VISIBLE);
								}else{
									Toast.makeText(SettingsShare.this, "授权失败", Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onCancel(SHARE_MEDIA platform) {}
							@Override
							public void onStart(SHARE_MEDIA platform) {}
						});
					}
					break;
				case 1:
					// Same flow as the Sina case, keyed on QZONE: unbind when a valid token
					// exists, otherwise start authorization.
					if(OauthHelper.isAuthenticatedAndTokenNotExpired(SettingsShare.this, SHARE_MEDIA.QZONE)){
						mController.deleteOauth(SettingsShare.this, SHARE_MEDIA.QZONE,
								new SocializeListeners.SocializeClientListener() {
							        @Override
									public void onStart() {
										Log.d("TestData", "sina=" + OauthHelper.isAuthenticatedAndTokenNotExpired(SettingsShare.this, SHARE_MEDIA.SINA));
									}
							        @Override
									public void onComplete(int status,
											SocializeEntity entity) {
							        	// As in the Sina branch, any status other than 200 leaves
							        	// the row untouched, so a failed unbind still shows the
							        	// unbind text.
							        	if (status != 200) {
							        		return;
							        	}
							        	view.findViewById(R.id.setting_list_item_right).setVisibility(View.VISIBLE);
										view.findViewById(R.id.setting_list_item_right_text).setVisibility(View.GONE);
										Log.d("TestData", status + "      sina=" + OauthHelper.isAuthenticatedAndTokenNotExpired(SettingsShare.this, SHARE_MEDIA.SINA));
									}
						});
				
					}else{
						// Authorization result is handled the same way as for Sina, with the same
						// uid test and the same in-place row update.
						mController.doOauthVerify(SettingsShare.this, SHARE_MEDIA.QZONE,new SocializeListeners.UMAuthListener(){

							@Override
							public void onError(SocializeException e, SHARE_MEDIA platform) {
							}

							@Override
							public void onComplete(Bundle value, SHARE_MEDIA platform) {
								if(value != null && !TextUtils.isEmpty(value.getString("uid"))){
									Toast.makeText(SettingsShare.this, "授权成功.", Toast.LENGTH_SHORT).show();
									view.findViewById(R.id.setting_list_item_right).setVisibility(View.GONE);
									TextView mTv = (TextView)view.findViewById(R.id.setting_list_item_right_text);
									mTv.setText("解绑");
									mTv.setTextColor(Color.GRAY);
									mTv.setVisibility(View.VISIBLE);
									
								}else{
									Toast.makeText(SettingsShare.this, "授权失败", Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onCancel(SHARE_MEDIA platform) {
							}

							@Override
							public void onStart(SHARE_MEDIA platform) {
							}});
					}
					
					break;

				default:
					break;
				}
			}
		});
		// The adapter is built last, after the bind flags have been read, so its first getView
		// calls see the current state.
		List<Map<String, String>> listData = setListData();
		ShareListAdapter adapter = new ShareListAdapter(listData, SettingsShare.this);
		shareListView.setAdapter(adapter);
		
	}
	

/**
 * Settings List child item data
 */
	private List<Map<String, String>> setListData() {
		// Each entry is a map holding its label under the "text" key, which is the key that
		// getItem reads back.
		List<Map<String, String>> listData = new ArrayList<Map<String, String>>();
		Map<String, String> dataItem = new HashMap<String, String>();
		Map<String, String> dataItem1 = new HashMap<String, String>();
		Map<String, String> dataItem2 = new HashMap<String, String>();
		dataItem.put("text", "字号");
		listData.add(dataItem);
		dataItem1.put("text", "离线方式");
		listData.add(dataItem1);
		dataItem2.put("text", "离线方式");
		listData.add(dataItem2);
		return listData;
	}
	
	/**
	 * 授权的回调函数
	 */
	@Override
	public void onComplete(Bundle value, SHARE_MEDIA platform) {
	    // 这里的platform是指您选择的目标平台， value为返回的用户的信息
		if(value != null && !TextUtils.isEmpty(value.getString("uid"))){
			// Uses the same uid test as the row callbacks, but only shows a toast; no row view or
			// flag is changed here.
			Toast.makeText(this, "授权成功.", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, "授权失败", Toast.LENGTH_SHORT).show();
		}
	}
 

	/**
	 * The remaining listener callbacks of the activity are intentionally empty.
	 */
	@Override
	public void onError(SocializeException e, SHARE_MEDIA platform) {
		
	}

	@Override
	public void onCancel(SHARE_MEDIA platform) {
		
	}

	@Override
	public void onStart(SHARE_MEDIA platform) {
		
	}
	
	/** 将SSO授权结果交给对应的处理器 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The request code selects the registered handler; for results that no registered handler
	    // claims, this is null and the result is ignored after the super call.
	    UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
	    if(ssoHandler != null){
	       ssoHandler.authorizeCallBack(requestCode, resultCode, data);
	    }
	}
	
	/**
	 * Implements BaseAdapter Setting ListView.
	 */
	class ShareListAdapter extends BaseAdapter {
		/**
		 * Held by reference, so the list built in setListData is read directly on each getItem
		 * call.
		 */
		private List<Map<String, String>> listData = null;
		Context context;
		public ShareListAdapter(List<Map<String, String>> listData, Context context) {
			this.listData = listData;
			this.context = context;
		}
		@Override
		public int getCount() {
			// The row count is fixed at two regardless of listData's size, which matches the two
			// positions handled by the click listener.
			return 2;
		}

		@Override
		public Object getItem(int position) {
			// Returns the row's "text" label; a position beyond the list's size would throw from
			// List.get.
			return listData.get(position).get("text");
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are inflated once and their child views are cached in a ViewHolder stored as
			// the tag, so recycled rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.settings_listview_item, null);
				viewHolder = new ViewHolder();
				TextView leftText = (TextView) convertView
						.findViewById(R.id.setting_list_item_text);
				ImageView rightImage = (ImageView) convertView
						.findViewById(R.id.setting_list_item_right);
				TextView rightText = (TextView) convertView
						.findViewById(R.id.setting_list_item_right_text);
				viewHolder.leftTextView = leftText;
				viewHolder.rightImageView = rightImage;
				viewHolder.rightTextView = rightText;
				viewHolder.leftTextView.setGravity(Gravity.LEFT);
				viewHolder.rightTextView.setGravity(Gravity.RIGHT);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Every branch sets the visibility of both right-side views because a recycled row
			// keeps whatever state its previous position left; for example, a bound row reused for
			// an unbound one would otherwise still show the unbind text.
			switch (position) {
			case 0:
				viewHolder.leftTextView.setText("新浪微博");
				if(isSinaBind){
					viewHolder.rightImageView.setVisibility(View.GONE);
					viewHolder.rightTextView.setVisibility(View.VISIBLE);
					viewHolder.rightTextView.setTextColor(getResources().getColor(R.color.settings_share_unbind));
					viewHolder.rightTextView.setText("解绑");
				}else{
					viewHolder.rightImageView.setVisibility(View.VISIBLE);
					viewHolder.rightTextView.setVisibility(View.GONE);
				}
				break;
			case 1:
				viewHolder.leftTextView.setText("QQ空间");
				if(isQZoneBind){
					viewHolder.rightImageView.setVisibility(View.GONE);
					viewHolder.rightTextView.setVisibility(View.VISIBLE);
					viewHolder.rightTextView.setTextColor(getResources().getColor(R.color.settings_share_unbind));
					viewHolder.rightTextView.setText("解绑");
				}else{
					viewHolder.rightImageView.setVisibility(View.VISIBLE);
					viewHolder.rightTextView.setVisibility(View.GONE);
				}
				break;
			case 2:
				viewHolder.leftTextView.setText("微信");
				if(isWeChatBind){
					viewHolder.rightImageView.setVisibility(View.GONE);
					viewHolder.rightTextView.setVisibility(View.VISIBLE);
					viewHolder.rightTextView.setTextColor(getResources().getColor(R.color.settings_share_unbind));
					viewHolder.rightTextView.setText("解绑");
				}else{
					viewHolder.rightImageView.setVisibility(View.VISIBLE);
					viewHolder.rightTextView.setVisibility(View.GONE);
				}
				break;
			}
			return convertView;
		}
		/**
		 * Caches the left label, the arrow image and the unbind text of one inflated row for reuse
		 * across getView calls.
		 */
		public class ViewHolder {
			TextView leftTextView;
			ImageView rightImageView;
			TextView rightTextView;
		}
	}
}
