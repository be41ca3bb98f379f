/*
 * Registers a new account by email on an Android screen. A three-row form list collects the email,
 * the password and its confirmation, and signUp checks them locally. It then posts them with an
 * MD5 token to a registration endpoint, and proceedSignupResult turns the JSON reply into stored
 * login data or an error toast. The sign-up button and the Done key on the last row both read the
 * three inputs from the list's first three children and call signUp. One progress dialog is
 * created on the first submission, reused afterwards, and dismissed in each result branch.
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
import android.util.Base64;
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
import com.cynerel.util.MD5;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pririlor.infzmreader.R;

import org.json.JSONObject;

public class SettingsSignUp extends Activity {

	/**
	 * Holds the form rows. The handlers fetch inputs from children 0, 1 and 2 by index, so the
	 * rows must stay in email, password, confirmation order.
	 */
	SettingsListView signupListView = null;
	/**
	 * Created lazily by signUp on the first valid submission and dismissed by proceedSignupResult
	 * in both the success and failure branches.
	 */
	private ProgressDialog pDialog = null;
	private static final int SIGNUP_SUCCESS = 0;
	private static final int SIGNUP_FAIL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_signup);

		Button signupSettingsBack = (Button) findViewById(R.id.settings_signup_btn_back);
		signupSettingsBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				SettingsSignUp.this.finish();
			}
		});

		Button signupButton = (Button) findViewById(R.id.settings_btn_signup);
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				System.out.println("signup");
				// getChildAt indexes the row views currently attached to the list, and this code
				// relies on them matching adapter positions 0 to 2.
				EditText email_edit = (EditText) signupListView.getChildAt(0)
						.findViewById(R.id.setting_list_item_right_input);
				EditText pass_edit = (EditText) signupListView.getChildAt(1)
						.findViewById(R.id.setting_list_item_right_input);
				EditText passagain_edit = (EditText) signupListView
						.getChildAt(2).findViewById(
								R.id.setting_list_item_right_input);

				String email = email_edit.getText().toString();
				String password = pass_edit.getText().toString();
				String passwordAgain = passagain_edit.getText().toString();

				signUp(email, password, passwordAgain);

				// Records an analytics event for each button press, whatever the later outcome.
				MobclickAgent
						.onEvent(SettingsSignUp.this, "setting_signup", "");
			}
		});

		// Assigned after the click listener is built, which is fine because the listener only
		// reads this field when a click happens, after onCreate returns.
		signupListView = (SettingsListView) findViewById(R.id.setting_signup_listview);
		List<Map<String, String>> listData = setListData();
		SignupListAdapter adapter = new SignupListAdapter(listData, this);

		signupListView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * For SIGNUP_SUCCESS, data is "loginname,id,token". For SIGNUP_FAIL, data is the server's
	 * message, or null for a generic error.
	 */
	private void proceedSignupResult(int result, String data) {
		switch (result) {
		case SIGNUP_SUCCESS:
			try {
				// Splits from the end, so the id and token must hold no comma while the login name
				// may. For "alice,42,abc", idEnd is 8 and nameEnd is 5, giving "alice", "42" and
				// "abc".
				int idEnd = data.lastIndexOf(',');
				int nameEnd = data.lastIndexOf(',', idEnd - 1);
				String loginName = data.substring(0, nameEnd);
				String userID = data.substring(nameEnd + 1, idEnd);
				String token = data.substring(idEnd + 1);
				System.out.println("loginName:" + loginName + ", id:" + userID);
				GlobalSettings.saveLoginName(SettingsSignUp.this, loginName);
				GlobalSettings.saveUserID(SettingsSignUp.this, userID);
				GlobalSettings.saveUserToken(SettingsSignUp.this, token);

				pDialog.dismiss();
				Toast.makeText(SettingsSignUp.this, "注册成功", Toast.LENGTH_SHORT)
						.show();
				MobclickAgent.onEvent(this, "setting_signup", "success");

				Intent intent = new Intent();
				intent.setClass(SettingsSignUp.this, SettingsLogout.class);
				// CLEAR_TOP makes the logout screen reuse an existing instance on the back stack
				// and drop the activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				SettingsSignUp.this.startActivity(intent);

				// login successfully, then return 1212 to parent activity
				SettingsSignUp.this.setResult(1212);

				// this activity is no longer needed
				SettingsSignUp.this.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case SIGNUP_FAIL:

			// Shows the server's message when one was passed, otherwise a generic try-again text.
			pDialog.dismiss();
			Toast.makeText(SettingsSignUp.this,
					(data == null ? "注册失败，请稍后重试" : data), Toast.LENGTH_SHORT)
					.show();
			MobclickAgent.onEvent(this, "setting_signup", "failed");
			break;
		}
	}

	private void signUp(String email, String password,
			String password_again) {
		try {
			// A null or whitespace-only email stops here with a prompt, before any dialog or
			// request.
			if ((email == null || email.trim().equals(""))) {
				Toast.makeText(SettingsSignUp.this,
						"请输入邮箱", Toast.LENGTH_LONG).show();

				return;
			}
			email = email.trim();
			/* email 有效性检验 */
			// Set up the regex string
			String regex = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+(?:[A-Z|a-z]{2}|com|org|net|edu|gov|mil|biz|info|mobi|name|aero|asia|jobs|museum)\\b";
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher m = pattern.matcher(email);

			if (!m.matches()) {
				Toast.makeText(SettingsSignUp.this, "请正确填写邮箱地址",
						Toast.LENGTH_LONG).show();
				return;
			}

			/* password 有效性检验 */
			if ((password == null || password.trim().equals(""))
					|| (password_again == null || password_again.trim().equals(
							""))) {
				Toast.makeText(SettingsSignUp.this,
						"请填写密码", Toast.LENGTH_LONG).show();
				return;
			}
			// The emptiness check above trims, but this comparison does not, so "abc " and "abc"
			// count as different.
			if (!password.equals(password_again)) {
				Toast.makeText(SettingsSignUp.this,
						"密码不一致", Toast.LENGTH_LONG).show();
				return;
			}

			// Reused across attempts. It is not cancelable, so the user waits until a result
			// branch dismisses it.
			if (pDialog == null) {
				pDialog = new ProgressDialog(SettingsSignUp.this);
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pDialog.setMessage("注册中...");
				pDialog.setCancelable(false);
			}
			pDialog.show();

			// 密码上传前进行 Base64 编码
			String basePass = android.util.Base64.encodeToString(
					password.getBytes(), android.util.Base64.DEFAULT);
			// The token is the MD5 of the trimmed email, the raw password and a fixed salt string,
			// so it changes whenever either input changes.
			String token = MD5.getStringMD5(email + password + "YOUR_TOKEN_SALT");

			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("email", email);
			params.put("format", "json");
			params.put("platform", "android");
			params.put("token", token);
			params.put("password", basePass);

			// Both callbacks end in proceedSignupResult, so the dialog is dismissed whether the
			// server accepts, rejects, or cannot be reached.
			JsonHttpResponseHandler jResponseHandler = new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					try {
						System.out.println("singup success");
						// A missing "status" key or any missing field below throws JSONException,
						// which falls to the catch and reports a generic failure.
						boolean isSignupSuccess = response.getBoolean("status");
						if (isSignupSuccess) {
							// Packs the three values into the comma-separated form that
							// proceedSignupResult splits apart again.
							String msgString = response.getString("loginname")
									+ ","
									+ response.getString("id")
									+ ","
									+ response.getString("token");
							
							// 保存email和该email对应的username
							GlobalSettings.saveEmail(SettingsSignUp.this,
									response.getString("email"));
							// The email and username are stored here, before proceedSignupResult
							// stores the login name, id and token.
							GlobalSettings.saveUserName(SettingsSignUp.this,
									response.getString("username"));

							proceedSignupResult(SIGNUP_SUCCESS, msgString);
						} else {
							proceedSignupResult(SIGNUP_FAIL,
									response.getString("message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						proceedSignupResult(SIGNUP_FAIL, null);
					}
				}

				@Override
				public void onFailure(Throwable throwable, String responseString) {
					super.onFailure(throwable, responseString);
					System.out.println("singup failure: " + responseString
							+ ", " + throwable.getLocalizedMessage());
					// Network or HTTP errors carry no user-facing message, so null selects the
					// generic failure text.
					proceedSignupResult(SIGNUP_FAIL, null);
				}
			};
			client.post("https://www.news-reader.example/mobile/register", params, jResponseHandler);

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception thrown while validating or building the request is reported as a
			// generic failure.
			proceedSignupResult(SIGNUP_FAIL, null);
		}
	}

	private void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 获取软键盘状态
		boolean isOpen = imm.isActive();
		// hideSoftInputFromWindow needs a window token, so nothing is hidden when no view has
		// focus.
		if (isOpen && this.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	// 列表的数据
	private List<Map<String, String>> setListData() {
		// Only getItem reads these entries. The rows take their labels from getView's position
		// switch instead.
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

	// 注册表单列表的Adapter
	class SignupListAdapter extends BaseAdapter {

		Context context;
		private List<Map<String, String>> listData = null;

		public SignupListAdapter(List<Map<String, String>> data, Context context) {
			this.listData = data;
			this.context = context;
		}

		public class ViewHolder {
			TextView leftTextView;
			ImageView rightImageView;
			EditText rightInput;
		}

		@Override
		public int getCount() {
			// Fixed at three rows, matching the three inputs the handlers read, regardless of
			// listData's size.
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
			ViewHolder viewHolder = null;

			// Inflates a row and caches its subviews in a ViewHolder tag on first use. Recycled
			// rows fetch the holder instead of searching the views again.
			if (convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(
						R.layout.settings_listview_item, null);
				viewHolder = new ViewHolder();

				TextView name = (TextView) convertView
						.findViewById(R.id.setting_list_item_text);
				ImageView rightImage = (ImageView) convertView
						.findViewById(R.id.setting_list_item_right);
				EditText rightinput = (EditText) convertView
						.findViewById(R.id.setting_list_item_right_input);

				viewHolder.leftTextView = name;
				viewHolder.rightImageView = rightImage;
				viewHolder.rightInput = rightinput;
				viewHolder.rightInput.setFocusable(true);

				viewHolder.leftTextView.setGravity(Gravity.LEFT);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			/* 数据绑定 */
			viewHolder.rightImageView.setVisibility(View.GONE);
			// The arrow image is hidden and the input shown on every bind, because a recycled view
			// may come from any position.
			viewHolder.rightInput.setVisibility(View.VISIBLE);
			switch (position) {
			case 0:
				viewHolder.leftTextView.setText("邮        箱");
				viewHolder.rightInput
						.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				viewHolder.rightInput
						.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
								| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				viewHolder.rightInput
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				break;
			case 1:
				viewHolder.leftTextView.setText("密        码");
				viewHolder.rightInput
						.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				viewHolder.rightInput
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				break;
			case 2:
				viewHolder.leftTextView.setText("确认密码");
				// Only this last row uses DONE, and the listener below turns that key into a
				// submission.
				viewHolder.rightInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
				viewHolder.rightInput
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				viewHolder.rightInput
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {

							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								if (actionId == EditorInfo.IME_ACTION_DONE) {

									EditText email_edit = (EditText) signupListView
											.getChildAt(0)
											.findViewById(
													R.id.setting_list_item_right_input);
									EditText pass_edit = (EditText) signupListView
											.getChildAt(1)
											.findViewById(
													R.id.setting_list_item_right_input);
									EditText passagain_edit = (EditText) signupListView
											.getChildAt(2)
											.findViewById(
													R.id.setting_list_item_right_input);

									String email = email_edit.getText()
											.toString();
									String password = pass_edit.getText()
											.toString();
									String passwordAgain = passagain_edit
											.getText().toString();

									signUp(email, password, passwordAgain);

								}
								// Returns false so the action is not consumed and the framework's
								// default handling of it still runs.
								return false;
							}
						});
				break;
			}

			return convertView;
		}
	}

}
