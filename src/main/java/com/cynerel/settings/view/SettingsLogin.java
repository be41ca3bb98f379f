/*
 * Runs the two-step email login screen. The login button or the keyboard's Done action reads the
 * email and password rows, checks that neither is blank, shows a spinner and asks the server for a
 * per-user salt. The salt is then hashed together with the password and sent in a second request.
 * Every outcome goes to proceedLoginResult, which closes the spinner and shows a toast. On success
 * it saves the login name, user ID and token, starts a VIP check and replaces this screen with the
 * account-info screen.
 */
package com.cynerel.settings.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerel.settings.GlobalSettings;
import com.cynerel.util.JsonVipParser;
import com.cynerel.util.MD5;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pririlor.infzmreader.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLogin extends Activity {
	
	/**
	 * Result codes passed to proceedLoginResult. The two failed-credential codes share one branch,
	 * and so do the two connection-failure codes.
	 */
	private final static int MSG_NOT_VALID_USER=0x00;
	private final static int MSG_LOGIN_FAIL=0x01;
	private final static int MSG_GET_SALT_CONNECTION_FAIL=0x02;
	private final static int MSG_LOGIN_CONNECTION_FAIL=0x03;
	private final static int MSG_LOGIN_SUCCESS=0x04;
	
	/**
	 * The first two visible children of this list hold the email and password inputs, and the
	 * click handlers read them by position.
	 */
	private SettingsListView loginListView=null;
	/**
	 * Created on the first login attempt and reused afterwards. Every branch of proceedLoginResult
	 * dismisses it.
	 */
	private ProgressDialog pDialog=null;
	
	/**
	 * Holds the hash from the most recent executeLogin call: MD5 of email + MD5(password) + salt.
	 */
	private String token=null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings_login);
	    Button loginSettingsBack=(Button)findViewById(R.id.settings_login_btn_back);
	    // Hides the soft keyboard first so that it does not stay on screen after the activity
	    // finishes.
	    loginSettingsBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideInputMethod();
				finish();
			}
		});
	    
	    Button loginButton=(Button)findViewById(R.id.settings_btn_login);
	    loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// getChildAt counts only the rows currently laid out, so index 0 is the email row
				// and index 1 the password row only while both are visible.
				EditText et_Email = (EditText)loginListView.getChildAt(0).findViewById(R.id.setting_list_item_right_input);
				EditText et_Password = (EditText)loginListView.getChildAt(1).findViewById(R.id.setting_list_item_right_input);
				String email = et_Email.getText().toString();
				String password = et_Password.getText().toString();
				clickLogin(email, password);
				
				// The event is logged on every tap, including taps that fail checkInput.
				MobclickAgent.onEvent(SettingsLogin.this, "Login");
			}
		});
	    
	    TextView signupButton = (TextView)findViewById(R.id.settings_btn_login_enter_signup);
	    signupButton.setClickable(true);
	    signupButton.setFocusable(true);
	    signupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println("go to signup");
                Intent intent = new Intent();
                intent.setClass(SettingsLogin.this, SettingsSignUp.class);
                // Request code 1212 is matched by onActivityResult. A result code of 1212 from the
                // sign-up screen closes this screen as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1212);
                MobclickAgent.onEvent(SettingsLogin.this, "setting_signup", "enter");
			}
		});
	    
	    // The click handlers above read loginListView only when clicked, so assigning it here,
	    // after they are registered, is enough.
	    loginListView=(SettingsListView)findViewById(R.id.setting_login_listview);
	    List<Map<String, String>> listData=setListData();
	    LoginListAdapter adapter= new LoginListAdapter(listData, this);
	    loginListView.setAdapter(adapter);
	    
	    
    }
    
  /*  
     * 友盟
     */
	@Override
	public void onResume() {
	    super.onResume();
	    // Pairs with MobclickAgent.onPause below, so the analytics library can time each visit to
	    // this screen.
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	private void hideInputMethod(){
		//隐藏键盘，解决点击返回键后键盘仍然存在的情况
		InputMethodManager mInputManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus can be null when no view holds focus, and its window token is needed to
        // hide the keyboard.
        if (mInputManager.isActive() && getCurrentFocus() != null) {
        	mInputManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}
	
	/**
	 * Builds two rows whose "text" value getItem returns. The visible labels are set separately in
	 * LoginListAdapter.getView by position.
	 */
	private List<Map<String, String>> setListData(){
		
		List<Map<String, String>> listData=new ArrayList<Map<String, String>>();
		Map<String, String> listItemMap=new HashMap<String, String>();
		
		listItemMap=new HashMap<String, String>();
		listItemMap.put("text", "字号");
		listData.add(listItemMap);
		
		listItemMap=new HashMap<String, String>();
		listItemMap.put("text", "离线方式");
		listData.add(listItemMap);
		
		return listData;
	}
	
    /**
     * Nothing happens past checkInput when a field is blank. Otherwise the dialog stays up until
     * one of the network callbacks reaches proceedLoginResult.
     */
    public void clickLogin(String email, String password) {
        if (checkInput(email, password)) {
        	if(pDialog==null){
        		pDialog=new ProgressDialog(this);
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pDialog.setMessage("登录中...");
				pDialog.setCancelable(false);
        	}
			pDialog.show();
            getSalt(email, password);
        }
    }
	
	
	/**
	 * Single exit point for every login outcome. For MSG_LOGIN_SUCCESS, msg must be
	 * "loginname,id,token" as built in executeLogin. For the failure codes, msg is an optional
	 * server message or null.
	 */
	private void proceedLoginResult(int result, String msg){
		
		String errString=null;
		
		switch (result) {
		
		case MSG_NOT_VALID_USER:
		case MSG_LOGIN_FAIL:
			pDialog.dismiss();
			errString="登录失败，账号或密码错误";
			// A non-empty server message replaces the generic "wrong account or password" text.
			// Null or "" keeps the default.
			if(msg!=null&&!msg.equals("")){
				errString="登录失败,"+msg;
			}
			MobclickAgent.onEvent(this, "setting_signin", "failed");
			Toast.makeText(this, errString, Toast.LENGTH_SHORT).show();
			break;
			
		case MSG_LOGIN_CONNECTION_FAIL:
		case MSG_GET_SALT_CONNECTION_FAIL:
			pDialog.dismiss();
			errString="连接失败，请稍后重试";
			MobclickAgent.onEvent(this, "setting_signin", "failed");
			Toast.makeText(this, errString, Toast.LENGTH_SHORT).show();
			break;
			
		case MSG_LOGIN_SUCCESS:
			try{
				// Splits from the right. For "alice,42,abc", idEnd is 8 and nameEnd is 5, giving
				// login name "alice", user ID "42" and token "abc". Only the last two commas are
				// used, so any earlier commas stay in the login name.
				int idEnd=msg.lastIndexOf(',');
				int nameEnd=msg.lastIndexOf(',', idEnd-1);
				String loginName=msg.substring(0, nameEnd);
				String userID=msg.substring(nameEnd+1, idEnd);
				String token=msg.substring(idEnd+1);
				GlobalSettings.saveLoginName(this, loginName);
				GlobalSettings.saveUserID(this, userID);
				GlobalSettings.saveUserToken(this, token);
				pDialog.dismiss();
				
				MobclickAgent.onEvent(this, "setting_signin", "success");
				Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
				//Checkvip to get expire time
				RequestParams params = new RequestParams();
				// Reads back the user ID saved just above, so the save must come before this line.
				params.put("member_id", GlobalSettings.getUserID(this));

				GlobalSettings.checkVip(params, new JsonVipParser(this));
				
				Intent intent=new Intent();
				intent.setClass(SettingsLogin.this, SettingsLoginInfo.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
				startActivity(intent);
				// Finishing here keeps the Back key from returning to the login form once the info
				// screen is open.
				finish();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	
	
	/**
	 * First request of the chain. A response without a "salt" key throws JSONException and is
	 * reported as MSG_NOT_VALID_USER. A network failure is reported as
	 * MSG_GET_SALT_CONNECTION_FAIL.
	 */
	private void getSalt(String email, String password){
		
		final String emailString = email;
		final String passwordString = password;
		
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		
		params.put("user", email);
		params.put("format", "json");
		params.put("platform", "android");
		JsonHttpResponseHandler jResponseHandler = new JsonHttpResponseHandler() {
			
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    String salt = response.getString("salt");
				    executeLogin(emailString, passwordString, salt);
                } catch (JSONException e) {                
                    e.printStackTrace();
                    proceedLoginResult(MSG_NOT_VALID_USER, null);
                }
            }
            
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                //toast to show connection fail
                System.out.println("login failure: " + content + ", " + error.getLocalizedMessage());
                proceedLoginResult(MSG_GET_SALT_CONNECTION_FAIL, null);
            }
		};
		client.get("https://www.reader-service.example/mobile/get_salt", params, jResponseHandler);
	}
	
	
	private void executeLogin(String email, String password, String salt) {
		
		try{
		
			token= email+MD5.getStringMD5(password)+salt;
			token=MD5.getStringMD5(token);
			// A failure to look up the package, like any other exception in this block, is caught
			// below and only printed. No request is sent in that case.
			String appver=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			
		    AsyncHttpClient client = new AsyncHttpClient();
		    RequestParams params = new RequestParams();
		    params.put("user", email);
		    params.put("format", "json");
		    params.put("token", token);
		    params.put("version", appver);
		    params.put("platform", "android");
		    
		    JsonHttpResponseHandler jResponseHandler = new JsonHttpResponseHandler() {
		        
		        @Override
		        public void onSuccess(int statusCode, JSONObject response) {
		            try {
		                // A missing "status" key throws and falls into the catch below as
		                // MSG_LOGIN_FAIL with no message.
		                boolean isLoginSuccess = response.getBoolean("status");
		                String msgString = "";
		                if (isLoginSuccess) {
		                    // Joined with commas in the order that proceedLoginResult splits them
		                    // back apart.
		                    msgString = response.getString("loginname") + "," +
		                                response.getString("id") + "," +
		                                response.getString("token");

		                    GlobalSettings.saveEmail(SettingsLogin.this, response.getString("email"));    
		                    GlobalSettings.saveUserName(SettingsLogin.this, response.getString("username"));
		                    
		        			PushAgent mPushAgent = PushAgent.getInstance(SettingsLogin.this);
		        			// Registers the account email as a push alias so that push messages
		        			// can be addressed to this user.
		        			mPushAgent.addAlias(response.getString("email"), "SINA_WEIBO");
		                    
		                    proceedLoginResult(MSG_LOGIN_SUCCESS, msgString);
		                } else {
		                    msgString = response.getString("message");
		                    proceedLoginResult(MSG_LOGIN_FAIL, msgString);
		                }
		            } catch (Exception e) {
		                e.printStackTrace();
		                proceedLoginResult(MSG_LOGIN_FAIL, null);
		            }
		        }
		        
		        @Override
		        public void onFailure(Throwable error, String content) {
		            super.onFailure(error, content);
		            //toast to show connection fail
		            proceedLoginResult(MSG_LOGIN_CONNECTION_FAIL, null);
		        }
		    };
		    client.get("https://www.reader-service.example/mobile/login", params, jResponseHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Blank means null or only whitespace. The email is checked first, so at most one toast is
	 * shown per attempt.
	 */
	public boolean checkInput(String email, String password){
		
		boolean isOK=false;
		if(email==null||email.trim().equals("")){
			Toast.makeText(this, "请输入邮箱", Toast.LENGTH_LONG).show();
		}else if(password==null||password.trim().equals("")){
			Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG).show();
		}else{
			isOK=true;
		}
		
		return isOK;
	}
	
	
	/**
	 * Two-row adapter. Row 0 is the email input and row 1 the password input, both kept in one
	 * recycled item layout.
	 */
	class LoginListAdapter extends BaseAdapter {
		
		private List<Map<String, String>> listData=null;
		
		Context context;
		
		public LoginListAdapter(List<Map<String, String>> listData, Context context){
			
			this.listData=listData;
			this.context=context;
		}

		@Override
		public int getCount() {
			
			// Fixed at two, matching the two rows built by setListData and the two cases in
			// getView.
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
			
			View item=null;
			ViewHolder viewHolder=null;
			
			// A recycled view already carries its ViewHolder in its tag, so lookups happen only
			// when a row is first inflated.
			if(convertView==null){
				item=LayoutInflater.from(context).inflate(R.layout.settings_listview_item, null);
				viewHolder=new ViewHolder();
				
				TextView leftText=(TextView)item.findViewById(R.id.setting_list_item_text);
				ImageView rightImage=(ImageView)item.findViewById(R.id.setting_list_item_right);
				EditText rightInput=(EditText)item.findViewById(R.id.setting_list_item_right_input);
				viewHolder.leftTextView=leftText;
				viewHolder.rightImageView=rightImage;
				viewHolder.rightInput=rightInput;
				viewHolder.rightInput.setFocusable(true);
				viewHolder.leftTextView.setGravity(Gravity.LEFT);
				
				item.setTag(viewHolder);
			}else{
				item=convertView;
				viewHolder=(ViewHolder)item.getTag();
			}
		
			// The shared item layout also has a right-side image. Login rows show only the input.
			viewHolder.rightImageView.setVisibility(View.GONE);
			viewHolder.rightInput.setVisibility(View.VISIBLE);
			switch (position) {
			case 0:
				viewHolder.leftTextView.setText("邮        箱");
				viewHolder.rightInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				viewHolder.rightInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				// Shows the email in plain text. This is also needed because a recycled view may
				// still carry the password mask from row 1.
				viewHolder.rightInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				break;
			case 1:
				viewHolder.leftTextView.setText("密        码");
				viewHolder.rightInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
				viewHolder.rightInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				
				// Pressing Done on the password field starts the same login flow as the button.
				// Returning false lets the editor still run its default Done handling.
				viewHolder.rightInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				        if(actionId==EditorInfo.IME_ACTION_DONE) {  
				    		EditText et_Email = (EditText)loginListView.getChildAt(0).findViewById(R.id.setting_list_item_right_input);
				    		EditText et_Password = (EditText)loginListView.getChildAt(1).findViewById(R.id.setting_list_item_right_input);
				    		String email = et_Email.getText().toString();
				    		String password = et_Password.getText().toString();
				    		clickLogin(email, password);
				        }
				        return false;  
					}
				});
				break;
			default:
				break;
			}
			
			
			return item;
		}
		
		public class ViewHolder{
			TextView leftTextView;
			ImageView rightImageView;
			EditText rightInput;
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1212 closes this screen. Any other result leaves the login form open.
        System.out.println("activity result:" + resultCode);
        if (resultCode == 1212)
            finish();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        System.out.println("onNewIntent: " + intent + ", " + intent.getExtras());;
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
    protected void onStop() {
        super.onStop();
        System.out.println("onStop");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy");
        
    }
}
