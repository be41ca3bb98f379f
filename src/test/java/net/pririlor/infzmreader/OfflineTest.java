/*
 * Tests the offline download of channel articles against the ReaderServer that ServerTestRunner
 * starts. start() launches ViewPaperActivity and polls with waitFor until each channel's rows are
 * stored, and missing() counts a channel's rows through the activity's database helper, so start()
 * must run before missing(). The first test drives the download button and then reads an article
 * from the database. The second test sets the network type and the offline method before each tab
 * change and checks which channel's count falls to zero.
 */
package net.pririlor.infzmreader;

import static net.pririlor.infzmreader.ServerTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;

import com.cynerel.settings.GlobalSettings;
import com.cynerel.util.dao.ContentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.ReaderServer;

@RunWith(ServerTestRunner.class)
public class OfflineTest {

	/**
	 * Set only by start(); missing() calls its getHelper(), so calling missing() before start()
	 * throws a NullPointerException.
	 */
	private ViewPaperActivity activity;

	/** Starts the app and waits until every channel's list has come. */
	private void start() throws Exception {
		activity = Robolectric.setupActivity(ViewPaperActivity.class);
		// Waits until the counts are exactly 10 for "2874", 3 for "3058" and at least one for
		// "2864"; waitFor fails the test after 20 s of real time.
		waitFor(() -> missing("2874") == 10 && missing("3058") == 3 && missing("2864") > 0);
	}

	private int missing(String catId) {
		// The current time is formatted to whole seconds on every call, so the "older" query takes
		// rows modified before this moment; the test expects the count to fall to zero after a
		// download.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		return ContentHelper.GetContentListByTimeAndFetchId("modified", now, "older", catId, activity.getHelper())
				.size();
	}

	@Test
	public void theDownloadButtonFetchesTheChannelsMissingFullTexts() throws Exception {
		// The runner already started the server, and start() here returns the server so that an
		// article can be added to channel "2872" before the app launches; the returned id is
		// checked at the end of the test.
		final String id = ReaderServer.start().publish("2872", "今天的评论");
		start();
		// The first click shows the start toast; after "2874" reaches zero, a second click gives
		// the other toast, so the button reports whether anything is left to download.
		activity.findViewById(R.id.download).performClick();
		assertEquals("开始离线下载首页频道", ShadowToast.getTextOfLatestToast());
		waitFor(() -> missing("2874") == 0);
		activity.findViewById(R.id.download).performClick();
		assertEquals("首页频道已全部离线", ShadowToast.getTextOfLatestToast());

		// a downloaded article opens from the database, at once
		Intent intent = new Intent(activity, DetailActivity.class).putExtra("ID", "200105");
		// No waitFor comes before the assertion, so the text has to be present as soon as setup()
		// returns.
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		assertTrue(ReadingTest.text(detail).contains("高铁站旁的新城的故事"));

		// an article published now, in a channel that has had none, is downloaded too
		GlobalSettings.saveOfflineMethod(RuntimeEnvironment.getApplication(), GlobalSettings.OFFLINE_MANUAL);
		selectTabAndSettle(3);
		waitFor(() -> missing("2872") == 1);
		activity.findViewById(R.id.download).performClick();
		// By now missing("2872") was 1, so the row exists and get(0) does not throw; the wait ends
		// when its fulltext is set.
		waitFor(() -> activity.getHelper().getContentDao().queryForEq("id", id).get(0).fulltext != null);
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected network of the given ConnectivityManager type, so the app's network
		// checks see either Wi-Fi or mobile.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void selectTabAndSettle(int tab) throws Exception {
		((ViewPager) activity.findViewById(R.id.viewpage)).setCurrentItem(tab);
		// A fixed 1500 ms wait rather than a condition, because some checks assert that nothing
		// was downloaded and there is no event to wait for.
		ServerTestRunner.settle(1500);
	}

	@Test
	public void aTabChangeDownloadsOnWifiOnlyOrOnAnyNetworkAsTheOfflineMethodSays() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		start();
		network(ConnectivityManager.TYPE_WIFI);
		GlobalSettings.saveOfflineMethod(app, GlobalSettings.OFFLINE_MANUAL);
		// Manual mode on Wi-Fi: the tab change leaves all 3 of "3058" pending.
		selectTabAndSettle(1);
		assertEquals(3, missing("3058"));

		network(ConnectivityManager.TYPE_MOBILE);
		GlobalSettings.saveOfflineMethod(app, GlobalSettings.OFFLINE_WIFI);
		// Wi-Fi-only mode on mobile: going back to tab 0 leaves all 10 of "2874" pending, and on
		// Wi-Fi tab 1 then drops "3058" to 0.
		selectTabAndSettle(0);
		assertEquals(10, missing("2874"));
		network(ConnectivityManager.TYPE_WIFI);
		selectTabAndSettle(1);
		assertEquals(0, missing("3058"));

		network(ConnectivityManager.TYPE_MOBILE);
		// All-network mode downloads even on mobile: tab 2 clears "2864".
		GlobalSettings.saveOfflineMethod(app, GlobalSettings.OFFLINE_ALL_NETWORK);
		selectTabAndSettle(2);
		assertEquals(0, missing("2864"));
	}
}
