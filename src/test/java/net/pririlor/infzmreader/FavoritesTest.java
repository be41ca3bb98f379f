/*
 * Robolectric tests of FavoriteActivity against the database and ReaderServer. Rows are written
 * straight into the content table with isFavor and isSyn as the strings "true" or "false", the
 * screen is opened and its list, dialogs and toasts are checked. For a VIP with sync on, opening
 * sends rows flagged isSyn "true" and a pull applies the server's log from the saved collection
 * id. The offline favourite table is moved into the content table, and members without VIP or sync
 * get a toast.
 */
package net.pririlor.infzmreader;

import static net.pririlor.infzmreader.ServerTestRunner.pull;
import static net.pririlor.infzmreader.ServerTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cynerel.model.Column;
import com.cynerel.model.Content;
import com.cynerel.settings.GlobalSettings;
import com.cynerel.util.dao.ContentHelper;
import com.cynerel.util.dao.CynerelDatabaseHelper;
import com.cynerel.util.dao.FavoriteDBHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderServer;

@RunWith(ServerTestRunner.class)
public class FavoritesTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * One helper for the whole test, shared with the activity through OpenHelperManager.
	 */
	private final CynerelDatabaseHelper helper = OpenHelperManager.getHelper(app, CynerelDatabaseHelper.class);
	private FavoriteActivity activity;

	private FavoriteActivity open() {
		activity = Robolectric.setupActivity(FavoriteActivity.class);
		return activity;
	}

	private void store(String id, String publishTime, String isFavor, String isSyn) {
		Content c = new Content();
		c.id = id;
		c.link_id = id;
		c.short_subject = "文章" + id;
		c.publish_time = publishTime;
		c.isFavor = isFavor;
		c.isSyn = isSyn;
		ContentHelper.SaveContentToDatabase(c, helper);
	}

	private Content stored(String id) {
		return ContentHelper.GetContentFromDatabaseById(id, helper);
	}

	private ListView rows() {
		return ((PullToRefreshListView) activity.findViewById(R.id.lv_favor)).getRefreshableView();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the dialog's click handler finishes before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theListShowsFavouritesNewestFirstOpensThemAndRemovesThem() throws Exception {
		open();
		// With no favourites the empty background shows.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.favorite_bg).getVisibility());

		store("300101", "2015-04-20 10:00", "true", "false");
		store("300102", "2015-04-19 10:00", "true", "false");
		store("300103", "2015-04-21 10:00", "true", "false");
		// Not a favourite, so it is left off the list.
		store("300104", "2015-04-22 10:00", "false", "false");
		open();
		assertEquals(View.GONE, activity.findViewById(R.id.favorite_bg).getVisibility());
		// a header row comes before the first favourite
		ListView rows = rows();
		// The three favourites plus two other rows.
		assertEquals(3, rows.getAdapter().getCount() - 2);
		// Newest first: position 1 is 300103 from 04-21 and position 3 is 300102 from 04-19.
		rows.performItemClick(null, 1, 0);
		assertEquals("300103", shadowOf(activity).getNextStartedActivity().getStringExtra("ID"));
		rows.performItemClick(null, 3, 0);
		assertEquals("300102", shadowOf(activity).getNextStartedActivity().getStringExtra("ID"));

		// A long press on position 2, 300101, then confirming removes it and flags it for sending.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 0);
		confirm();
		assertEquals("false", stored("300101").isFavor);
		assertEquals("true", stored("300101").isSyn);
		assertEquals(2, ContentHelper.GetFavoriteContent(helper).size());

		// Clearing confirms once and flags every removed row.
		activity.findViewById(R.id.favor_clear).performClick();
		confirm();
		assertTrue(ContentHelper.GetFavoriteContent(helper).isEmpty());
		assertEquals("true", stored("300103").isSyn);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.favorite_bg).getVisibility());
	}

	@Test
	public void theOfflineFavouriteTableIsFetchedStoredAndEmptied() throws Exception {
		final String hash = ReaderServer.start().expectedHash();
		// The offline table is fetched only after the salt matches.
		waitFor(() -> CynerelReader.PUBLIC_SALT.equals(hash));
		final FavoriteDBHelper table = new FavoriteDBHelper(app).open();
		Column column = new Column();
		column.setContent_id(400102);
		column.setSubject("戏台上的年轻人");
		column.setIntrotext("");
		column.setFulltext("");
		column.setStatus(4);
		// A row of the offline favourite table.
		table.saveColumn(column, "2015-03-14 10:00");
		assertEquals(1, table.getFavorite().size());

		open();
		// Opening moves the row into the content table with its full text and empties the table.
		waitFor(() -> table.getFavorite().isEmpty());
		assertEquals("true", stored("400102").isFavor);
		assertTrue(stored("400102").fulltext.contains("戏台上的年轻人"));
		assertEquals("戏台上的年轻人", ContentHelper.GetFavoriteContent(helper).get(0).short_subject);
	}

	@Test
	public void aVipSendsUnsyncedRowsThenAppliesTheServersLog() throws Exception {
		AccountTest.signUpAVip();
		store("300101", "2015-04-20 10:00", "true", "true");
		store("300102", "2015-04-19 10:00", "false", "true");
		open();
		// The VIP sends rows flagged "true" on opening until none are left.
		waitFor(() -> ContentHelper.GetUnSynContent(helper).isEmpty());

		// the log of this and other devices comes with a pull, from the saved collection id on
		pull(list());
		waitFor(() -> !list().isRefreshing());
		int collection = GlobalSettings.getCollectionID(app);
		assertTrue(collection > 0);
		assertEquals("true", stored("300101").isFavor);
		assertEquals("false", stored("300102").isFavor);

		// One add and one removal give two log entries, so the collection id advances by 2.
		store("200103", "2015-05-24 02:30", "true", "true");
		store("300101", "2015-04-20 10:00", "false", "true");
		open();
		waitFor(() -> ContentHelper.GetUnSynContent(helper).isEmpty());
		pull(list());
		waitFor(() -> GlobalSettings.getCollectionID(app) == collection + 2);
		waitFor(() -> !list().isRefreshing());
		assertEquals(1, ContentHelper.GetFavoriteContent(helper).size());
		assertEquals("200103", ContentHelper.GetFavoriteContent(helper).get(0).id);
	}

	@Test
	public void theCollectionIdOnlyGrowsAndUnsyncedRowsStayAfterAFailure() throws Exception {
		open();
		JSONArray log = new JSONArray();
		// Entries 5 (ADD) then 3 (DEL) are applied in order: the collection id stays at the larger
		// 5, yet the DEL still leaves the article not a favourite.
		for (int cid : new int[] { 5, 3 }) {
			log.put(new JSONObject("{\"id\":\"300101\",\"subject\":\"s\",\"introtext\":\"i\",\"short_subject\":\"s\","
					+ "\"link_id\":\"300101\",\"modified\":\"m\",\"source\":\"s\",\"content_type\":\"1\",\"media\":\"\","
					+ "\"created\":\"c\",\"ordering\":\"0\",\"template\":\"1\",\"display_time\":\"d\",\"author\":\"a\","
					+ "\"publish_time\":\"p\",\"status\":\"1\",\"tag\":\"\",\"collection_id\":" + cid
					+ ",\"operation\":\"" + (cid == 5 ? "ADD" : "DEL") + "\"}"));
		}
		// Calls the handler directly with status 200 and the log, with no request made.
		activity.new GetFavoriteContentAsync().onSuccess(200, log);
		assertEquals(5, GlobalSettings.getCollectionID(app));
		assertEquals("false", stored("300101").isFavor);

		AccountTest.signUpAVip();
		store("300102", "2015-04-19 10:00", "true", "true");
		ReaderServer.start().setDown(true);
		try {
			open();
			// Waits 1500 ms for the failed send; the row stays flagged "true".
			ServerTestRunner.settle(1500);
		} finally {
			ReaderServer.start().setDown(false);
		}
		assertEquals("true", stored("300102").isSyn);
	}

	@Test
	public void aMemberWithoutVipOrSyncIsToldToTurnSyncOn() throws Exception {
		AccountTest.signUpAMember();
		open();
		// A member without VIP gets the toast on opening.
		assertEquals("请在用户中心打开收藏同步开关", ShadowToast.getTextOfLatestToast());
		waitFor(() -> list().getHeight() > 0);
		pull(list());
		// A pull still spins and then stops.
		assertTrue(list().isRefreshing());
		waitFor(() -> !list().isRefreshing());

		GlobalSettings.saveVip(app, true);
		// VIP with sync turned off gets the same toast.
		GlobalSettings.saveIsSyn(app, false);
		ShadowToast.reset();
		open();
		assertEquals("请在用户中心打开收藏同步开关", ShadowToast.getTextOfLatestToast());
	}

	private PullToRefreshListView list() {
		return (PullToRefreshListView) activity.findViewById(R.id.lv_favor);
	}
}
