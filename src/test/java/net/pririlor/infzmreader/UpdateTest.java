package net.pririlor.infzmreader;

import static net.pririlor.infzmreader.ServerTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerel.settings.AppUpdateService;
import com.cynerel.settings.GlobalSettings;
import com.cynerel.settings.view.SettingsAbout;
import com.cynerel.util.FileUtil;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderServer;

@RunWith(ServerTestRunner.class)
public class UpdateTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void offerTheDefaultUpdateAgain() throws Exception {
		ReaderServer.start().offerUpdate(2, "8-40");
	}

	private static String updateRow(SettingsAbout about) {
		ListView list = (ListView) about.findViewById(R.id.setting_about_listview);
		return ((TextView) list.getChildAt(0).findViewById(R.id.setting_list_item_right_text)).getText().toString();
	}

	private static void tap(SettingsAbout about, int position) {
		ListView list = (ListView) about.findViewById(R.id.setting_about_listview);
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** The system's part: it binds the update service when asked. */
	private AppUpdateService updateService() {
		ServerTestRunner.mountSdCard();
		AppUpdateService service = Robolectric.buildService(AppUpdateService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, AppUpdateService.class), service.onBind(null));
		// a running service is not disconnected by an unbind
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		return service;
	}

	/** Taps the offered update and waits for the question. */
	private static void askForTheUpdate(final SettingsAbout about) throws Exception {
		waitFor(() -> updateRow(about).equals("点击更新 v1.1"));
		tap(about, 0);
		// the spinner while asking, then the question
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
	}

	/** Says yes: the screen binds the update service, which starts the download. */
	private static void sayYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aNewerVersionForThisSdkIsDownloadedAndOfferedForInstall() throws Exception {
		// a cancel of an earlier download does not stop this one
		updateService().cancelUpdate();
		final SettingsAbout about = Robolectric.setupActivity(SettingsAbout.class);
		assertEquals("v1.0", ((TextView) about.findViewById(R.id.settings_about_appversion)).getText().toString());
		askForTheUpdate(about);
		sayYes();
		waitFor(() -> GlobalSettings.getIsFinishDownload(app));
		assertTrue(FileUtil.checkFileExistence("cynerelReader_v1.1.apk"));
		assertEquals(64 * 1024, new File(Environment.getExternalStorageDirectory(), "CynerelCach/cynerelReader_v1.1.apk").length());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(nm).getNotification(123);
		assertEquals("下载完毕", shadowOf(done).getContentTitle().toString());
		Intent install = shadowOf(about).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("CynerelCach/cynerelReader_v1.1.apk"));
	}

	@Test
	public void aDownloadCutOffOrCancelledMidwayIsAnErrorNotAnInstall() throws Exception {
		AppUpdateService service = updateService();
		ReaderServer server = ReaderServer.start();
		server.breakTheNextDownload();
		askForTheUpdate(Robolectric.setupActivity(SettingsAbout.class));
		sayYes();
		waitFor(() -> "更新出错，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(GlobalSettings.getIsFinishDownload(app));

		ShadowToast.reset();
		askForTheUpdate(Robolectric.setupActivity(SettingsAbout.class));
		// the user cancels before the server has answered
		synchronized (server) {
			sayYes();
			service.cancelUpdate();
		}
		waitFor(() -> "更新出错，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(GlobalSettings.getIsFinishDownload(app));
	}

	@Test
	public void theScreenUnbindsTheUpdateServiceWhenDestroyedDuringADownload() throws Exception {
		updateService();
		ActivityController<SettingsAbout> screen = Robolectric.buildActivity(SettingsAbout.class).setup();
		askForTheUpdate(screen.get());
		ReaderServer server = ReaderServer.start();
		// the download waits at the server until the screen is gone
		synchronized (server) {
			sayYes();
			assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
			screen.pause().stop().destroy();
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		}
		waitFor(() -> GlobalSettings.getIsFinishDownload(app));
	}

	@Test
	public void anOfferThatIsNotNewerOrNotForThisSdkIsNoUpdate() throws Exception {
		String[][] offers = { { "1", "8-40" }, { "2", "8-20" }, { "2", "36-40" } };
		for (String[] offer : offers) {
			ReaderServer.start().offerUpdate(Integer.parseInt(offer[0]), offer[1]);
			final SettingsAbout about = Robolectric.setupActivity(SettingsAbout.class);
			waitFor(() -> updateRow(about).equals("已是最新版"));
		}
		ReaderServer.start().offerUpdate(2, "35-35");
		final SettingsAbout about = Robolectric.setupActivity(SettingsAbout.class);
		waitFor(() -> updateRow(about).equals("点击更新 v1.1"));

		tap(about, 1);
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}
}
