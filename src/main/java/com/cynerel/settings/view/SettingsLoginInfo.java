/*
 * Shows the signed-in account: email, account type and expiry date in a list, plus the user's
 * avatar. The rows come from stored settings and are rebuilt in place when the VIP check
 * completes, so the adapter only needs notifyDataSetChanged. The avatar is fetched on a background
 * thread and handed back through a Handler as message 1221. Logout clears the stored login and, on
 * a background thread, resets the favourite and sync flags of every favourite content item.
 */
package com.cynerel.settings.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SimpleAdapter;

import com.cynerel.model.Content;
import com.cynerel.settings.GlobalSettings;
import com.cynerel.util.JsonVipParser;
import com.cynerel.util.dao.ContentHelper;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pririlor.infzmreader.CynerelActivity;
import net.pririlor.infzmreader.R;

public class SettingsLoginInfo extends CynerelActivity implements View.OnClickListener {
    SimpleAdapter mAccountAdapter;
    SettingsCircleImageView mIvUserAvatar = null;

    /**
     * The same list object backs mAccountAdapter. setListData clears and refills it rather than
     * replacing it, so the adapter keeps seeing its rows.
     */
    List<Map<String, String>> mAccountRows = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_login_success);

        SettingsListView mSettingsListView =
                (SettingsListView) findViewById(R.id.setting_listview_loginsuccess);

        mAccountAdapter =
                new SimpleAdapter(getApplicationContext(), setListData(mAccountRows),
                        R.layout.settings_listview_countitem, new String[] {
                                "left_text", "right_text"
                        }, new int[] {
                                R.id.settingitem_lefttext, R.id.settingitem_righttext
                        });
        mSettingsListView.setAdapter(mAccountAdapter);

        mIvUserAvatar = (SettingsCircleImageView) findViewById(R.id.settings_logout_user_avatar);
        // The avatar is loaded off the UI thread. The result comes back through handler, which
        // alone touches mIvUserAvatar.
        Thread thread = new Thread() {
            @Override
            public void run() {
                GlobalSettings.getUserAvatar(GlobalSettings.getUserID(SettingsLoginInfo.this),
                        handler);
            }
        };
        thread.start();

        RequestParams params = new RequestParams();
        params.put("member_id", GlobalSettings.getUserID(this));
        // The first rows use whatever expiry time was already stored. When the VIP check
        // completes, the rows are rebuilt from the refreshed value and the list is redrawn.
        GlobalSettings.checkVip(params, new JsonVipParser(this, new JsonVipParser.VipCallBack() {
            @Override
            public void onComplete() {
                setListData(mAccountRows);
                mAccountAdapter.notifyDataSetChanged();
            }
        }));
    }

    private List<Map<String,String>> setListData(List<Map<String,String>> mAccountRows){
    	
    	// Clearing first keeps repeated calls from adding a second set of three rows.
    	mAccountRows.clear();
        Map<String, String> listItemMap = new HashMap<String, String>();

        listItemMap = new HashMap<String, String>();
        listItemMap.put("left_text", "邮箱");
        listItemMap.put("right_text", GlobalSettings.getEmail(this));
        mAccountRows.add(listItemMap);

        listItemMap = new HashMap<String, String>();
        listItemMap.put("left_text", "账号类型");
        // An empty stored expiry time means a basic account that never expires. Any other value
        // means a premium account, and the date is shown in the expiry row.
        if (GlobalSettings.getExpireTime(this).equals("")) {
            listItemMap.put("right_text", "基础账号");
        } else {
            listItemMap.put("right_text", "高级账号");
        }

        mAccountRows.add(listItemMap);

        listItemMap = new HashMap<String, String>();
        listItemMap.put("left_text", "有效期");
        if (GlobalSettings.getExpireTime(this).equals("")) {
            listItemMap.put("right_text", "永久有效");
        } else {
            listItemMap.put("right_text", GlobalSettings.getExpireTime(this) + "到期");
        }
        mAccountRows.add(listItemMap);

        return mAccountRows;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_btn_logout:
                // Clears the stored login before the content reset. The screen finishes without
                // waiting for the thread.
                GlobalSettings.logoutUser(this);

                // Clear the favourite and sync flags of locally stored content
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        List<Content> mContentDB =
                                ContentHelper.GetFavoriteContent(getHelper());
                        // Each favourite item is marked not favourite and not synced, then saved
                        // back one by one.
                        for (int i = 0; i < mContentDB.size(); i++) {
                            Content mContent = mContentDB.get(i);
                            mContent.isFavor = "false";
                            mContent.isSyn = "false";
                            ContentHelper.SaveContentToDatabase(mContent, getHelper());
                        }
                    }
                }).start();
                finish();
                break;
            case R.id.settings_logout_btn_back:
                finish();
                break;

        }

    }

    /**
     * Handles only message 1221, whose obj is the avatar Bitmap or null. A null bitmap leaves the
     * current image in place.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1221) {
                Bitmap avatar = (Bitmap) msg.obj;
                if (avatar != null)
                    mIvUserAvatar.setImageBitmap(avatar);
                else
                    System.out.println("avatar null");
            }
        };

    };
}
