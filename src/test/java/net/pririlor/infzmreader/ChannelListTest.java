/*
 * Robolectric tests of the channel lists in ViewPaperActivity: the first load, the tip shown when
 * the salt's hash is refused, pull-to-refresh, paging through the footer, and the list ad. The
 * helpers start the activity, reach a channel's fragment through the pager's adapter and wait
 * until it has both data and a laid-out list. Rows are checked through the list's adapter and the
 * database, and ReaderServer publishes new articles.
 */
package net.pririlor.infzmreader;

import static net.pririlor.infzmreader.ServerTestRunner.pull;
import static net.pririlor.infzmreader.ServerTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.cynerel.model.AdConfig;
import com.cynerel.model.Content;
import com.cynerel.reader.async.http.ContentFetcher;
import com.cynerel.settings.GlobalSettings;
import com.cynerel.util.ParallaxListView;
import com.cynerel.util.dao.ContentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderServer;

@RunWith(ServerTestRunner.class)
public class ChannelListTest {

	private ViewPaperActivity activity;

	private ArticleListFragment channel(int index) {
		// The pager's adapter returns the fragment for each channel index.
		return (ArticleListFragment) ((com.cynerel.util.ChannelAdapter) ((android.support.v4.view.ViewPager) activity
				.findViewById(R.id.viewpage)).getAdapter()).getItem(index);
	}

	private ArticleListFragment startAndLoad(int index) throws Exception {
		activity = Robolectric.setupActivity(ViewPaperActivity.class);
		final ArticleListFragment channel = channel(index);
		// the splash covers the lists until it ends
		waitFor(() -> channel.mContents.size() > 0 && channel.mListView.getHeight() > 0);
		return channel;
	}

	@Test
	public void aChannelFetchesStoresAndShowsItsNewestArticles() throws Exception {
		ArticleListFragment channel = startAndLoad(0);
		assertEquals(10, channel.mContents.size());
		assertEquals("城市更新里的老街坊", channel.mContents.get(0).short_subject);
		// the ten rows, then the footer
		HeaderViewListAdapter rows = (HeaderViewListAdapter) channel.mListView.getRefreshableView().getAdapter();
		assertEquals(1, rows.getFootersCount());
		// The ten rows and the footer are the last 11, so any header rows come before; with 12
		// rows in all, first is 1.
		int first = rows.getCount() - 11;
		// Item ids are the article ids, 200101 to 200110 in order.
		assertEquals(200101, rows.getItemId(first));
		assertEquals(200110, rows.getItemId(first + 9));
		Content stored = ContentHelper.GetContentFromDatabaseById("200101", activity.getHelper());
		assertEquals("street01", stored.media);
		// Storing the list writes one category link for the article.
		assertEquals(1, activity.getHelper().getCatInfoDao().queryForEq("contentId", "200101").size());

		// a tap opens the article
		ParallaxListView list = channel.mListView.getRefreshableView();
		list.performItemClick(list.getChildAt(first), first, rows.getItemId(first));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("200101", opened.getStringExtra("ID"));
	}

	@Test
	public void onlyTheHashOfTheCurrentSaltIsAnsweredElseTheTipShows() throws Exception {
		GlobalSettings.saveIsAutoUpdate(RuntimeEnvironment.getApplication(), false);
		activity = Robolectric.setupActivity(ViewPaperActivity.class);
		final ArticleListFragment channel = channel(0);
		// A made-up hash that is not the current salt's: the server sends no list, the tip shows
		// and no rows are added.
		ContentFetcher.getListByCatIDAsync(channel.new GetContentsAsync(true), "2874", "newer", "10",
				"0123456789abcdef0123456789abcdef");
		waitFor(() -> channel.mIvTips.getBackground() != null);
		assertEquals(R.drawable.network_tips, shadowOf(channel.mIvTips.getBackground()).getCreatedFromResId());
		assertTrue(channel.mContents.isEmpty());

		final String hash = ReaderServer.start().expectedHash();
		// Once the app's salt equals what the server expects, the same request fills ten rows.
		waitFor(() -> CynerelReader.PUBLIC_SALT.equals(hash));
		ContentFetcher.getListByCatIDAsync(channel.new GetContentsAsync(true), "2874", "newer", "10",
				CynerelReader.PUBLIC_SALT);
		waitFor(() -> channel.mContents.size() == 10);
	}

	@Test
	public void pullToRefreshStopsItsSpinnerOnSuccessAndOnFailure() throws Exception {
		final ArticleListFragment channel = startAndLoad(0);
		pull(channel.mListView);
		assertTrue(channel.mListView.isRefreshing());
		waitFor(() -> !channel.mListView.isRefreshing());
		assertEquals(10, channel.mContents.size());

		String salt = CynerelReader.PUBLIC_SALT;
		// A wrong salt makes the refresh fail; the spinner must still stop, and the salt is put
		// back afterwards.
		CynerelReader.PUBLIC_SALT = "wrong";
		pull(channel.mListView);
		assertTrue(channel.mListView.isRefreshing());
		waitFor(() -> !channel.mListView.isRefreshing());
		CynerelReader.PUBLIC_SALT = salt;
	}

	@Test
	public void newArticlesComeWithARefreshAndTheFooterPagesTheRest() throws Exception {
		final ArticleListFragment channel = startAndLoad(2);
		// Channel 2 starts with only two articles.
		assertEquals(2, channel.mContents.size());
		String newest = null;
		for (int i = 1; i <= 10; i++) {
			// Ten articles published in category 2864; the last id returned is the newest.
			newest = ReaderServer.start().publish("2864", "新文章" + i);
		}
		final String newestId = newest;
		pull(channel.mListView);
		waitFor(() -> channel.mContents.get(0).id.equals(newestId));
		// The refresh shows the newest ten; the footer then pages in the remaining two, for 12,
		// and a further tap finds nothing more.
		assertEquals(10, channel.mContents.size());

		channel.mListView.getRefreshableView().getFooterView().performClick();
		assertEquals(12, channel.mContents.size());
		assertEquals("戏台上的年轻人", channel.mContents.get(11).short_subject);
		channel.mListView.getRefreshableView().getFooterView().performClick();
		assertEquals(12, channel.mContents.size());
		assertEquals(activity.getString(R.string.main_nomore_content), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theFirstChannelShowsTheListAdOnTheNextStart() throws Exception {
		startAndLoad(0);
		waitFor(() -> activity.getHelper().getAdConfigDao().queryForAll().size() == 2);
		// Ads saved on the first start appear only on the next, so the activity is finished and
		// started again.
		activity.finish();
		ArticleListFragment channel = startAndLoad(0);
		ListAdapter rows = channel.mListView.getRefreshableView().getAdapter();
		assertTrue(rows.getItem(0) instanceof AdConfig);
		// The ad row has id -1 and the articles follow it.
		assertEquals(-1, rows.getItemId(0));
		assertEquals(200101, rows.getItemId(1));
		// the other channels show no ad
		assertEquals(channel(1).mContents.size(), channel(1).mContentAdapter.getCount());
	}
}
