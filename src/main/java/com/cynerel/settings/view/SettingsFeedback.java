/*
 * Feedback screen that collects a contact email and a message, checks them, and sends them with
 * device details to a remote endpoint. The send button and the keyboard's Done action on the
 * message field both call sendFeedback. It validates the input, builds request parameters that
 * include getDeviceInfo's summary, shows a non-cancelable progress dialog and issues an
 * asynchronous GET. The JSON response handler decides success from rtcode, clears the fields on
 * success and dismisses the dialog on each outcome it handles. The back button hides the soft
 * keyboard before finishing the activity.
 */
package com.cynerel.settings.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pririlor.infzmreader.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFeedback extends Activity {
	/**
	 * Both fields are looked up in onCreate, read by sendFeedback and cleared by its success
	 * callback.
	 */
	private EditText feedbackEmail = null;
	private EditText feedbackContent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_feedback);

		Button feedbackSettingsBack = (Button) findViewById(R.id.settings_feedback_btn_back);
		feedbackSettingsBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				SettingsFeedback.this.finish();
			}
		});

		Button feedbackSendbtn = (Button) findViewById(R.id.setting_feedback_btn_send);
		feedbackSendbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});

		feedbackEmail = (EditText) findViewById(R.id.setting_feedback_email_input);
		feedbackContent = (EditText) findViewById(R.id.setting_feedback_content_input);

		feedbackContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					sendFeedback();
					break;
				default:
					break;
				}
				// Returning false leaves the action unconsumed, so the editor's default Done
				// handling still runs after sendFeedback.
				return false;
			}
		});
	}

	private void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// getCurrentFocus is null when no view holds focus, and its window token is needed to hide
		// the keyboard.
		if (imm.isActive() && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(SettingsFeedback.this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void sendFeedback() {
		try {
			// Created up front so the response handler can capture it, but shown only after
			// validation passes, so each early return below leaves it unshown.
			// setCancelable(false) keeps it up until a callback dismisses it.
			final ProgressDialog pDialog = new ProgressDialog(SettingsFeedback.this);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setMessage("发送中...");
			pDialog.setCancelable(false);

			String email = feedbackEmail.getText().toString();
			String feedbackMsg = feedbackContent.getText().toString();

			System.out.println("email:" + email + ", content:" + feedbackMsg);

			// Checks run in this order: email present, email format, message present. Each failure
			// shows a toast and stops at the first problem.
			if (email == null || email.trim().equals("")) {
				Toast.makeText(SettingsFeedback.this, "请输入您的联系邮箱", Toast.LENGTH_LONG).show();
				return;
			}

			// matches() must cover the whole input; letters match in either case.
			String emailRegex = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+(?:[A-Z|a-z]{2}|com|org|net|edu|gov|mil|biz|info|mobi|name|aero|asia|jobs|museum)\\b";
			Pattern pattern = Pattern.compile(emailRegex, Pattern.CASE_INSENSITIVE);
			Matcher m = pattern.matcher(email);

			if (!m.matches()) {
				Toast.makeText(SettingsFeedback.this, "请正确填写邮箱地址", Toast.LENGTH_LONG).show();
				return;
			}

			if (feedbackMsg == null || feedbackMsg.trim().equals("")) {
				Toast.makeText(SettingsFeedback.this, "请输入内容", Toast.LENGTH_LONG).show();
				return;
			}

			String deviceInfos = getDeviceInfo();
			System.out.println("device info:" + deviceInfos);

			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();

			// source is a fixed tag, and addons carries the device summary. AsyncHttpClient.get
			// sends these as query-string parameters.
			params.put("source", "android_ireader");
			params.put("email", email);
			params.put("body", feedbackMsg);
			params.put("addons", deviceInfos);

			JsonHttpResponseHandler jResponseHandler = new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject jsonObject) {
					System.out.println("feedback success3");
					try {
						// Both rtcode and source must be present. If either is missing, a
						// JSONException is thrown, which routes to onFailure even when rtcode is
						// 1.
						int returnCode = jsonObject.getInt("rtcode");
						String source = jsonObject.getString("source");

						System.out.println("feedback return:" + returnCode + ", " + source);
						// Only rtcode 1 counts as success and clears both fields. Any other code
						// leaves the input in place so the user can resend.
						if (returnCode == 1) {
							feedbackEmail.setText("");
							feedbackContent.setText("");
							Toast.makeText(SettingsFeedback.this, "发送成功，感谢您的意见", Toast.LENGTH_LONG)
									.show();
							pDialog.dismiss();
						} else {
							Toast.makeText(SettingsFeedback.this, "发送失败，请稍后再试", Toast.LENGTH_LONG)
									.show();
							pDialog.dismiss();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						onFailure(e, jsonObject.toString());
					}
				}

				@Override
				public void onFailure(Throwable error, String responseBody) {
					// Also called directly from the JSON parsing catch above, so this path itself
					// dismisses the dialog and shows the failure toast.
					super.onFailure(error, responseBody);
					System.out.println("feedback failure2: " + responseBody + ", "
							+ error.getLocalizedMessage());
					pDialog.dismiss();
					Toast.makeText(SettingsFeedback.this, "发送失败，请稍后再试", Toast.LENGTH_LONG)
							.show();
				}
			};

			// The dialog is shown just before the request is issued, so it covers the whole time
			// the request is in flight.
			pDialog.show();
			client.get("http://www.news-site.example/resources/feedback.php", params,
					jResponseHandler);
		} catch (Exception e) {
			// Exceptions while setting up the request are only logged, and no toast is shown.
			e.printStackTrace();
		}

	}

	/**
	 * Builds a 'Key:value; ' list such as 'AppVersion:<versionName>; Device:<model>; ...'. Any
	 * exception stops appending and returns what was built so far, so a failure part-way still
	 * yields a partial string.
	 */
	private String getDeviceInfo() {
		StringBuilder stringBuilder = new StringBuilder();
		try {
			String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			stringBuilder.append("AppVersion:" + appVersion + "; ");
			String model = android.os.Build.MODEL;
			stringBuilder.append("Device:" + model + "; ");
			stringBuilder.append("ROM Release:" + android.os.Build.VERSION.RELEASE
					+ "; ");
			stringBuilder.append("SDK:" + android.os.Build.VERSION.SDK + "; ");
			stringBuilder.append("Manufacturer:" + android.os.Build.MANUFACTURER + "; ");
			
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			stringBuilder.append("NetworkOperator:" + tm.getNetworkOperatorName() + "; ");
			// The network type is appended as its raw integer constant.
			stringBuilder.append("NetworkType:" + tm.getNetworkType() + "; ");
			// Only the none, GSM and CDMA phone types append a label; any other value adds
			// nothing.
			switch(tm.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_NONE:
				stringBuilder.append("PhoneType:Unknown; ");
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				stringBuilder.append("PhoneType:GSM; ");
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				stringBuilder.append("PhoneType:CDMA; ");
				break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stringBuilder.toString();
	}
}
