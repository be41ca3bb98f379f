package net.pririlor.infzmreader;

import static net.pririlor.infzmreader.ServerTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerel.model.Content;
import com.cynerel.settings.GlobalSettings;
import com.cynerel.settings.view.SettingsCircleImageView;
import com.cynerel.settings.view.SettingsLogin;
import com.cynerel.settings.view.SettingsLoginInfo;
import com.cynerel.settings.view.SettingsLogout;
import com.cynerel.util.FileUtil;
import com.cynerel.util.InternetHandler;
import com.cynerel.util.dao.ContentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.ReaderServer;

@RunWith(ServerTestRunner.class)
public class UserCentreTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private static String row(Activity activity, int listId, int position, int textId) {
		ListView list = (ListView) activity.findViewById(listId);
		return ((TextView) list.getChildAt(position).findViewById(textId)).getText().toString();
	}

	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static void tapRow(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static boolean logged(String line) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			if (item.msg.equals(line)) {
				return true;
			}
		}
		return false;
	}

	private static View serviceSwitch(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.setting_listview_service);
		return list.getChildAt(position).findViewById(R.id.settingitem_switch);
	}

	@Test
	public void theAvatarCircleCropsTheMiddleSquareOfAWideOrTallPhoto() {
		SettingsLoginInfo info = Robolectric.setupActivity(SettingsLoginInfo.class);
		SettingsCircleImageView avatar = (SettingsCircleImageView) info.findViewById(R.id.settings_logout_user_avatar);
		Bitmap wide = avatar.genRoundBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		assertTrue(shadowOf(wide).getDescription().contains("taken from Rect(50, 0 - 150, 100)"));
		Bitmap tall = avatar.genRoundBitmap(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
		assertTrue(shadowOf(tall).getDescription().contains("taken from Rect(0, 50 - 100, 150)"));
	}

	@Test
	public void anIdTooShortForTheAvatarFolderGivesNoAvatar() {
		final Message[] answer = new Message[1];
		GlobalSettings.getUserAvatar("12", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer[0] = Message.obtain(msg);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1221, answer[0].what);
		assertNull(answer[0].obj);
	}

	@Test
	public void theUserCentreShowsThePricesAndOrdersOnlyForAMember() throws Exception {
		// the prices come with the online parameters, some seconds after the start
		Robolectric.setupActivity(ViewPaperActivity.class);
		waitFor(() -> GlobalSettings.getOneYearPrice(app).equals("50.00"));

		SettingsLogout guest = Robolectric.setupActivity(SettingsLogout.class);
		assertEquals("未登录", ((TextView) guest.findViewById(R.id.settings_logout_username)).getText().toString());
		assertEquals("￥6.00\u2005", row(guest, R.id.setting_listview_pay, 0, R.id.settingitem_righttext));
		assertEquals("￥15.00\u2005", row(guest, R.id.setting_listview_pay, 1, R.id.settingitem_righttext));
		assertEquals("￥50.00", row(guest, R.id.setting_listview_pay, 2, R.id.settingitem_righttext));
		tapRow(guest, R.id.setting_listview_pay, 0);
		assertEquals(SettingsLogin.class.getName(), started(guest));
		guest.findViewById(R.id.settings_logout_username).performClick();
		assertEquals(SettingsLogin.class.getName(), started(guest));
		guest.findViewById(R.id.settings_guide).performClick();
		Intent guide = shadowOf(guest).getNextStartedActivity();
		assertEquals(InternetHandler.VIPGUIDE, guide.getStringExtra("URL"));
		assertEquals("高级账号说明", guide.getStringExtra("TITLE"));

		String id = AccountTest.signUpAMember();
		final SettingsLogout member = Robolectric.setupActivity(SettingsLogout.class);
		member.findViewById(R.id.settings_logout_username).performClick();
		assertEquals(SettingsLoginInfo.class.getName(), started(member));
		tapRow(member, R.id.setting_listview_pay, 2);
		final ReaderServer server = ReaderServer.start();
		waitFor(() -> server.lastOrderOf(id) != null);
		// the billing stand-in answers unpaid: the member stays a member
		waitFor(() -> logged("event vip_1y payment_failed"));
		assertFalse(GlobalSettings.isVip(app));
	}

	@Test
	public void theSwitchesWorkOnlyForALoggedInVip() throws Exception {
		SettingsLogout guest = Robolectric.setupActivity(SettingsLogout.class);
		assertFalse(serviceSwitch(guest, 0).isEnabled());
		assertFalse(serviceSwitch(guest, 1).isEnabled());

		AccountTest.signUpAMember();
		SettingsLogout member = Robolectric.setupActivity(SettingsLogout.class);
		assertFalse(serviceSwitch(member, 0).isEnabled());

		AccountTest.signUpAVip();
		SettingsLogout vip = Robolectric.setupActivity(SettingsLogout.class);
		assertTrue(serviceSwitch(vip, 0).isEnabled());
		serviceSwitch(vip, 0).performClick();
		assertFalse(GlobalSettings.isSyn(app));
		serviceSwitch(vip, 1).performClick();
		assertFalse(GlobalSettings.isNotShowAD(app));
		serviceSwitch(vip, 1).performClick();
		assertTrue(GlobalSettings.isNotShowAD(app));
	}

	@Test
	public void theAccountInfoFollowsThePaidOrderAndLogOutClearsTheMember() throws Exception {
		ServerTestRunner.mountSdCard();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupActivity(ViewPaperActivity.class);
		final String id = AccountTest.signUpAMember();
		String email = GlobalSettings.getEmail(app);

		final SettingsLoginInfo basic = Robolectric.setupActivity(SettingsLoginInfo.class);
		waitFor(() -> FileUtil.checkFileExistence("u" + id + ".jpg")
				&& ((ImageView) basic.findViewById(R.id.settings_logout_user_avatar)).getDrawable() != null);
		assertEquals(email, row(basic, R.id.setting_listview_loginsuccess, 0, R.id.settingitem_righttext));
		assertEquals("基础账号", row(basic, R.id.setting_listview_loginsuccess, 1, R.id.settingitem_righttext));
		assertEquals("永久有效", row(basic, R.id.setting_listview_loginsuccess, 2, R.id.settingitem_righttext));

		// an order paid, as only a test may: the server makes the member VIP
		AccountTest.payAMonth(id);
		final SettingsLoginInfo vip = Robolectric.setupActivity(SettingsLoginInfo.class);
		waitFor(() -> row(vip, R.id.setting_listview_loginsuccess, 1, R.id.settingitem_righttext).equals("高级账号"));
		assertTrue(row(vip, R.id.setting_listview_loginsuccess, 2, R.id.settingitem_righttext).endsWith("到期"));
		assertTrue(GlobalSettings.isVip(app));

		Content favourite = new Content();
		favourite.id = "7";
		favourite.isFavor = "true";
		favourite.isSyn = "true";
		ContentHelper.SaveContentToDatabase(favourite, vip.getHelper());
		vip.findViewById(R.id.settings_btn_logout).performClick();
		assertTrue(vip.isFinishing());
		assertFalse(GlobalSettings.isUserLogin(app));
		assertFalse(GlobalSettings.isVip(app));
		assertFalse(FileUtil.checkFileExistence("u" + id + ".jpg"));
		waitFor(() -> "false".equals(ContentHelper.GetContentFromDatabaseById("7", vip.getHelper()).isFavor));
		assertEquals("false", ContentHelper.GetContentFromDatabaseById("7", vip.getHelper()).isSyn);
	}
}
