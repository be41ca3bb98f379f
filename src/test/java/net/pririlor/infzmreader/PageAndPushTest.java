/*
 * Tests the channel page, which is shown in a WebView and fed through a JavaScript bridge, and the
 * handling of push notifications by Umeng's NotificationMessageHandler. message() builds a
 * UMessage whose custom field carries the article id, posted() reads the first notification from
 * the shadow NotificationManager, and window() sets the PushAgent no-disturb window relative to
 * the current time. All tests share the one application instance held in app.
 */
package net.pririlor.infzmreader;

import static net.pririlor.infzmreader.ServerTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.cynerel.util.dao.ContentHelper;
import com.umeng.message.NotificationMessageHandler;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ReaderServer;

@RunWith(ServerTestRunner.class)
public class PageAndPushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theChannelPageFetchesTheChannelAndListsItThroughTheBridge() throws Exception {
		final String hash = ReaderServer.start().expectedHash();
		// The page is built only after the app's PUBLIC_SALT equals the hash the server expects,
		// which waitFor polls for.
		waitFor(() -> CynerelReader.PUBLIC_SALT.equals(hash));
		Intent intent = new Intent(app, MainActivity.class).putExtra("CatID", "3058");
		final MainActivity page = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		final WebView web = (WebView) page.findViewById(R.id.cynerel_browser);
		// Loading is done once the last URL given to the WebView is the slideLeft() JavaScript
		// call; by then the channel's 3 rows are in the database.
		waitFor(() -> "javascript:slideLeft()".equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals(3, ContentHelper.GetContentListByFetchId("3058", 0, 10, page.getHelper()).size());

		// The activity registers the bridge under the name "Bridge"; its JSON lists the same 3
		// articles, and startIntent(id) opens DetailActivity with that id in the "ID" extra.
		MainActivity.JavaScriptDataBridge bridge = (MainActivity.JavaScriptDataBridge) shadowOf(web)
				.getJavascriptInterface("Bridge");
		JSONArray articles = new JSONArray(bridge.getHotNewsJsonString());
		assertEquals(3, articles.length());
		bridge.startIntent(articles.getJSONObject(0).getString("id"));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(articles.getJSONObject(0).getString("id"), opened.getStringExtra("ID"));
	}

	private static UMessage message(String id) throws Exception {
		// The custom field is "content-" followed by the id; for message("200103") the tests then
		// expect an intent whose "ID" extra is "200103", so the handler reads the id after that
		// prefix.
		return new UMessage(new JSONObject("{\"display_type\":\"notification\",\"title\":\"快讯\",\"text\":\"正文\","
				+ "\"ticker\":\"快讯\",\"custom\":\"content-" + id + "\"}"));
	}

	private Notification posted() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Element 0 of the shadow's list; it throws if no notification has been posted.
		return shadowOf(nm).getAllNotifications().get(0);
	}

	/** Sets the no-disturb window from and to these minutes after now (across midnight as it falls). */
	private void window(int fromMinutes, int toMinutes) {
		// Example at 10:30: window(-60, -120) gives 09:30 to 08:30, and because the end comes
		// before the start the window runs over midnight and holds 10:30; window(60, -60) gives
		// 11:30 to 09:30, which leaves 10:30 out. Calendar.add carries across midnight, and
		// seconds are dropped.
		Calendar from = Calendar.getInstance();
		from.add(Calendar.MINUTE, fromMinutes);
		Calendar to = Calendar.getInstance();
		to.add(Calendar.MINUTE, toMinutes);
		PushAgent.getInstance(app).setNoDisturbMode(from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE),
				to.get(Calendar.HOUR_OF_DAY), to.get(Calendar.MINUTE));
	}

	@Test
	public void aPushIsSilentInsideTheNoDisturbWindowAndAlertsOutsideIt() throws Exception {
		// a window that runs from two hours ago over midnight to an hour ago holds now
		window(-60, -120);
		new NotificationMessageHandler().handleMessage(app, message("200101"));
		assertEquals("快讯", shadowOf(posted()).getContentTitle().toString());
		// A defaults value of 0 means no sound, vibration or lights.
		assertEquals(0, posted().defaults);

		// one from an hour on, over midnight, to an hour ago does not
		window(60, -60);
		new NotificationMessageHandler().handleMessage(app, message("200102"));
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS,
				posted().defaults);
	}

	@Test
	public void aTappedPushOpensItsArticleThroughTheMainScreenOnlyWhenTheAppIsNotRunning() throws Exception {
		new NotificationMessageHandler().handleMessage(app, message("200103"));
		// Sending the content intent and idling the main looper runs the launch; with no activity
		// running, it goes to ViewPaperActivity with the id.
		posted().contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(ViewPaperActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("200103", main.getStringExtra("ID"));

		// The main screen built from that intent starts DetailActivity itself.
		ViewPaperActivity running = Robolectric.buildActivity(ViewPaperActivity.class, main).setup().get();
		assertEquals(DetailActivity.class.getName(),
				shadowOf(running).getNextStartedActivity().getComponent().getClassName());

		// With ViewPaperActivity now running, the tap goes straight to DetailActivity;
		// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-Activity
		// context.
		new NotificationMessageHandler().handleMessage(app, message("200104"));
		posted().contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("200104", detail.getStringExtra("ID"));
		assertTrue((detail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
