/*
 * Tests the settings screens: navigation from the home list, the auto-update switch, the font size
 * and offline method choices, the cache size display and clearing, the feedback form, and the
 * share bindings. row() and tap() work on a ListView's laid-out children, opened() takes the next
 * activity started from an activity's shadow, drawable() reads the resource a background was
 * loaded from, and ticked() looks at a row's right image. The feedback test switches the shared
 * server off and back on.
 */
package net.pririlor.infzmreader;

import static net.pririlor.infzmreader.ServerTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerel.settings.GlobalSettings;
import com.cynerel.settings.view.SettingsAbout;
import com.cynerel.settings.view.SettingsFeedback;
import com.cynerel.settings.view.SettingsFontSize;
import com.cynerel.settings.view.SettingsHomeActivity;
import com.cynerel.settings.view.SettingsLogout;
import com.cynerel.settings.view.SettingsOffline;
import com.cynerel.settings.view.SettingsShare;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderServer;

@RunWith(ServerTestRunner.class)
public class SettingsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private static View row(Activity activity, int listId, int position) {
		// getChildAt indexes the laid-out children, which match adapter positions only while the
		// list is scrolled to the top and the row is shown; otherwise it returns null.
		return ((ListView) activity.findViewById(listId)).getChildAt(position);
	}

	private static void tap(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// The position is passed as the item id as well.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static String opened(Activity activity) {
		// Takes the next started activity, so repeated calls return launches in order; it throws
		// if none is left.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static int drawable(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** The row shows the tick, not an empty bitmap. */
	private static boolean ticked(Activity activity, int listId, int position) {
		Drawable d = ((ImageView) row(activity, listId, position).findViewById(R.id.setting_list_item_right))
				.getDrawable();
		// An unticked row has a BitmapDrawable with a null bitmap, so the bitmap itself is checked
		// as well as the type.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	@Test
	public void theHomeRowsOpenTheirScreensAndTheSwitchStopsFetchingOnStart() throws Exception {
		SettingsHomeActivity home = Robolectric.setupActivity(SettingsHomeActivity.class);
		// Each entry is a list id, a row position and the expected screen; every tap takes the
		// next started activity, so each launch is checked as it happens.
		Object[][] rows = { { R.id.setting_listview_login, 0, SettingsLogout.class },
				{ R.id.setting_listview_login, 1, SettingsShare.class },
				{ R.id.setting_listview_font, 0, SettingsFontSize.class },
				{ R.id.setting_listview_font, 1, SettingsOffline.class },
				{ R.id.setting_listview_feedback, 0, SettingsFeedback.class },
				{ R.id.setting_listview_feedback, 1, SettingsAbout.class } };
		for (Object[] r : rows) {
			tap(home, (Integer) r[0], (Integer) r[1]);
			assertEquals(((Class<?>) r[2]).getName(), opened(home));
		}

		// Row 2 of the font list turns auto-update off whether the row or its switch view is
		// clicked: on, then off after the row tap, on after a click, and off again.
		View toggle = row(home, R.id.setting_listview_font, 2).findViewById(R.id.setting_list_item_autoupdate);
		assertEquals(R.drawable.switch_on_service, drawable(toggle));
		tap(home, R.id.setting_listview_font, 2);
		assertFalse(GlobalSettings.isAutoUpdate(app));
		assertEquals(R.drawable.switch_off_service, drawable(toggle));
		toggle.performClick();
		assertTrue(GlobalSettings.isAutoUpdate(app));
		toggle.performClick();
		assertEquals(R.drawable.switch_off_service, drawable(toggle));

		ViewPaperActivity main = Robolectric.setupActivity(ViewPaperActivity.class);
		ServerTestRunner.settle(1500);
		// With auto-update left off, the main screen fetches nothing in 1500 ms and the content
		// table stays empty.
		assertTrue(main.getHelper().getContentDao().queryForAll().isEmpty());
	}

	@Test
	public void fontSizeAndOfflineMethodTickTheTappedRowAndSaveIt() throws Exception {
		SettingsFontSize font = Robolectric.setupActivity(SettingsFontSize.class);
		// Row 1 is ticked at first; tapping row 2 saves the value stored under "BfontSize" as
		// "NfontSize" and moves the tick.
		assertTrue(ticked(font, R.id.setting_font_listview, 1));
		tap(font, R.id.setting_font_listview, 2);
		assertEquals(GlobalSettings.getFontSize(app, "BfontSize"), GlobalSettings.getFontSize(app, "NfontSize"));
		assertTrue(ticked(font, R.id.setting_font_listview, 2));
		assertFalse(ticked(font, R.id.setting_font_listview, 1));

		SettingsOffline offline = Robolectric.setupActivity(SettingsOffline.class);
		// The offline screen also starts with row 1 ticked, and row 2 selects OFFLINE_ALL_NETWORK.
		assertTrue(ticked(offline, R.id.setting_offline_listview, 1));
		tap(offline, R.id.setting_offline_listview, 2);
		assertEquals(GlobalSettings.OFFLINE_ALL_NETWORK, GlobalSettings.getOfflineMethod(app));
		assertFalse(ticked(offline, R.id.setting_offline_listview, 1));
	}

	@Test
	public void theOfflineScreenShowsTheCacheSizeAndClearsIt() throws Exception {
		ServerTestRunner.mountSdCard();
		File cache = new File(Environment.getExternalStorageDirectory(), "CynerelCach");
		cache.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(cache, "a.cach"));
		// 1024 × 1024 = 1048576 zero bytes, which shows as "1.00MB" with MB = 1024².
		out.write(new byte[1024 * 1024]);
		out.close();
		SettingsOffline offline = Robolectric.setupActivity(SettingsOffline.class);
		final TextView size = (TextView) offline.findViewById(R.id.settings_offline_size_text);
		waitFor(() -> size.getText().toString().equals("缓存大小：1.00MB"));
		offline.findViewById(R.id.settings_btn_offline_clear_cache).performClick();
		waitFor(() -> size.getText().toString().equals("缓存大小：0.00MB"));
		// Clearing empties the directory but leaves the directory itself, so list() returns an
		// empty array and not null.
		assertEquals(0, cache.list().length);
	}

	private static SettingsFeedback feedback(String email, String body) {
		// Each call builds a fresh activity, fills in both fields and presses send.
		SettingsFeedback activity = Robolectric.setupActivity(SettingsFeedback.class);
		((EditText) activity.findViewById(R.id.setting_feedback_email_input)).setText(email);
		((EditText) activity.findViewById(R.id.setting_feedback_content_input)).setText(body);
		activity.findViewById(R.id.setting_feedback_btn_send).performClick();
		return activity;
	}

	@Test
	public void feedbackChecksTheFormSendsItAndTellsTheAnswer() throws Exception {
		// Each form pairs with the toast at the same index: a blank email, an email without '@'
		// and a blank body. The single spaces show that whitespace-only input counts as empty.
		String[][] forms = { { " ", "hi" }, { "me.mail.cn", "hi" }, { "me@mail.cn", " " } };
		String[] toasts = { "请输入您的联系邮箱", "请正确填写邮箱地址", "请输入内容" };
		for (int i = 0; i < forms.length; i++) {
			feedback(forms[i][0], forms[i][1]);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}

		final SettingsFeedback sent = feedback("me@mail.cn", "字太小");
		waitFor(() -> "发送成功，感谢您的意见".equals(ShadowToast.getTextOfLatestToast()));
		// On success the body is cleared; in the failure case below it is kept for another try.
		assertEquals("", ((EditText) sent.findViewById(R.id.setting_feedback_content_input)).getText().toString());

		// The server is shared by every test, so the finally block must put it back up or later
		// tests would fail.
		ReaderServer.start().setDown(true);
		try {
			final SettingsFeedback failed = feedback("me@mail.cn", "字太小");
			waitFor(() -> "发送失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("字太小", ((EditText) failed.findViewById(R.id.setting_feedback_content_input))
					.getText().toString());
		} finally {
			ReaderServer.start().setDown(false);
		}
	}

	@Test
	public void shareRowsShowTheirBindingSignInFailsHereAndABoundRowUnbinds() throws Exception {
		// The "SINA" key is stored in "umeng_socialize_oauth" before the screen opens, so row 0
		// shows the unbind label and row 1 hides it.
		app.getSharedPreferences("umeng_socialize_oauth", Context.MODE_PRIVATE).edit().putString("SINA", "token")
				.commit();
		SettingsShare share = Robolectric.setupActivity(SettingsShare.class);
		View sina = row(share, R.id.setting_share_listview, 0);
		View qzone = row(share, R.id.setting_share_listview, 1);
		assertEquals(View.VISIBLE, sina.findViewById(R.id.setting_list_item_right_text).getVisibility());
		assertEquals("解绑", ((TextView) sina.findViewById(R.id.setting_list_item_right_text)).getText());
		assertEquals(View.GONE, qzone.findViewById(R.id.setting_list_item_right_text).getVisibility());

		// Signing in to the unbound row fails under the test environment with a toast; tapping the
		// bound row hides its label, shows the right image and removes the key.
		tap(share, R.id.setting_share_listview, 1);
		assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
		tap(share, R.id.setting_share_listview, 0);
		assertEquals(View.GONE, sina.findViewById(R.id.setting_list_item_right_text).getVisibility());
		assertEquals(View.VISIBLE, sina.findViewById(R.id.setting_list_item_right).getVisibility());
		assertFalse(app.getSharedPreferences("umeng_socialize_oauth", Context.MODE_PRIVATE).contains("SINA"));
	}
}
