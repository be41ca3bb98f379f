/*
 * Robolectric tests of sign-up, log-in and their error toasts, driven through the settings screens
 * against ReaderServer. The helpers fill a form screen's list rows, press its button and report
 * which activity it started. signUpAMember, signUpAVip and payAMonth are static, so other test
 * classes can reuse them to get a logged-in member or VIP. Server replies arrive asynchronously,
 * so results are awaited with waitFor rather than asserted straight away.
 */
package net.pririlor.infzmreader;

import static net.pririlor.infzmreader.ServerTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.cynerel.settings.GlobalSettings;
import com.cynerel.settings.view.SettingsLogin;
import com.cynerel.settings.view.SettingsLoginInfo;
import com.cynerel.settings.view.SettingsLogout;
import com.cynerel.settings.view.SettingsSignUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderServer;

@RunWith(ServerTestRunner.class)
public class AccountTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private static String newEmail() {
		// nanoTime makes each address distinct, so a test never hits the already-registered check
		// by accident.
		return "reader" + System.nanoTime() + "@mail.cn";
	}

	/** Types into the form's rows, in order. */
	private static void fill(Activity activity, int listId, String... values) {
		// Row i's right-hand input gets values[i]; the list must already be laid out with at least
		// as many children as values, which setupActivity provides.
		ListView list = (ListView) activity.findViewById(listId);
		for (int i = 0; i < values.length; i++) {
			((EditText) list.getChildAt(i).findViewById(R.id.setting_list_item_right_input)).setText(values[i]);
		}
	}

	/** Signs a new member up through the sign-up screen; returns the member's id. */
	static String signUpAMember() throws Exception {
		final SettingsSignUp activity = signUp(newEmail(), "secret", "secret");
		// The screen finishing marks that the sign-up reply was handled; only then is the saved
		// user id read.
		waitFor(() -> activity.isFinishing());
		return GlobalSettings.getUserID(RuntimeEnvironment.getApplication());
	}

	/**
	 * Signs a new member up, orders a month from the user centre and has the order paid, as only a
	 * test may; the account info then asks the server, which makes the member VIP.
	 */
	static String signUpAVip() throws Exception {
		String id = signUpAMember();
		payAMonth(id);
		// Opening the account info makes the app ask the server about the account, and that reply
		// saves the VIP flag that is awaited.
		Robolectric.setupActivity(SettingsLoginInfo.class);
		waitFor(() -> GlobalSettings.isVip(RuntimeEnvironment.getApplication()));
		return id;
	}

	/** The member orders a month from the user centre, and the order is paid. */
	static void payAMonth(final String id) throws Exception {
		SettingsLogout centre = Robolectric.setupActivity(SettingsLogout.class);
		ListView prices = (ListView) centre.findViewById(R.id.setting_listview_pay);
		// Clicks the first price row, which places the order.
		prices.performItemClick(prices.getChildAt(0), 0, 0);
		final ReaderServer server = ReaderServer.start();
		// The order is created asynchronously, so it must exist before it can be marked paid.
		waitFor(() -> server.lastOrderOf(id) != null);
		server.markPaid(server.lastOrderOf(id));
	}

	private static SettingsSignUp signUp(String... values) {
		SettingsSignUp activity = Robolectric.setupActivity(SettingsSignUp.class);
		fill(activity, R.id.setting_signup_listview, values);
		activity.findViewById(R.id.settings_btn_signup).performClick();
		return activity;
	}

	private static SettingsLogin logIn(String email, String password) {
		SettingsLogin activity = Robolectric.setupActivity(SettingsLogin.class);
		fill(activity, R.id.setting_login_listview, email, password);
		activity.findViewById(R.id.settings_btn_login).performClick();
		return activity;
	}

	private static String started(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Null when nothing was started, otherwise the class name, so the tests compare names.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void signUpChecksTheFormInOrderThenRegistersAndOpensTheUserCentre() throws Exception {
		// Forms pair with toasts by index: empty email, malformed email, empty password, then
		// mismatched passwords, each checked in that order.
		String[][] forms = { { "", "a", "a" }, { "Not An Email", "a", "a" }, { "a@mail.cn", "", "" },
				{ "a@mail.cn", "a", "b" } };
		String[] toasts = { "请输入邮箱", "请正确填写邮箱地址", "请填写密码", "密码不一致" };
		for (int i = 0; i < forms.length; i++) {
			SettingsSignUp activity = signUp(forms[i]);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			// A rejected form starts no screen.
			assertNull(started(activity));
		}

		final String email = newEmail();
		final SettingsSignUp activity = signUp(email, "secret", "secret");
		waitFor(() -> activity.isFinishing());
		assertEquals(SettingsLogout.class.getName(), started(activity));
		assertEquals(email, GlobalSettings.getLoginName(app));
		assertEquals(email, GlobalSettings.getEmail(app));
		// Ids assigned by the server are at least 1000.
		assertTrue(Integer.parseInt(GlobalSettings.getUserID(app)) >= 1000);
		assertTrue(GlobalSettings.isUserLogin(app));

		// The same email again draws the already-registered toast, and the screen stays open.
		final SettingsSignUp again = signUp(email, "other", "other");
		waitFor(() -> "该邮箱已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}

	@Test
	public void logInChecksTheFormSendsTheSaltedTokenAndSavesTheMember() throws Exception {
		final String email = newEmail();
		final SettingsSignUp signUp = signUp(email, "secret", "secret");
		waitFor(() -> signUp.isFinishing());
		// Logged out so that the log-in checks start without a saved member.
		GlobalSettings.logoutUser(app);

		logIn("", "secret");
		assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast());
		// A password of one space counts as missing.
		logIn(email, " ");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

		logIn(email, "wrong");
		waitFor(() -> "登录失败,密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(GlobalSettings.isUserLogin(app));

		final SettingsLogin login = logIn(email, "secret");
		waitFor(() -> login.isFinishing());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(SettingsLoginInfo.class.getName(), started(login));
		assertEquals(email, GlobalSettings.getLoginName(app));
		assertEquals(email.substring(0, email.indexOf('@')), GlobalSettings.getUserName(app));
		// The saved token is 32 characters long.
		assertEquals(32, GlobalSettings.getUserToken(app).length());
	}

	@Test
	public void anUnknownMemberAndAnOutageAreToldApart() throws Exception {
		logIn("nobody@mail.cn", "secret");
		waitFor(() -> "登录失败，账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// Unknown credentials and an unreachable server must give different toasts.
		ReaderServer.start().setDown(true);
		try {
			logIn("nobody@mail.cn", "secret");
			waitFor(() -> "连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restored in finally so a failed wait doesn't leave the server down for later tests.
			ReaderServer.start().setDown(false);
		}
	}
}
