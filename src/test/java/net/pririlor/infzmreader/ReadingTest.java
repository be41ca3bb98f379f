/*
 * Tests DetailActivity, from fetching an article through rendering it, widget taps, related
 * articles, the failure toast, font size and the favourite button. open() builds the activity for
 * an article id, and the content then arrives asynchronously, so tests poll with waitFor. blocks()
 * walks the view tree depth-first and collects the cynerel.text.TextView instances in child order;
 * text(), span() and block() all search that list, and OfflineTest reuses text().
 */
package net.pririlor.infzmreader;

import static net.pririlor.infzmreader.ServerTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynerel.model.Content;
import com.cynerel.settings.GlobalSettings;
import com.cynerel.util.ImageFileCache;
import com.cynerel.util.dao.ContentHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

import cynerel.text.style.ContentSpan;

@RunWith(ServerTestRunner.class)
public class ReadingTest {

	private static DetailActivity open(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("ID", id);
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
	}

	/** The article's text blocks, in order. */
	static List<TextView> blocks(View view) {
		List<TextView> found = new ArrayList<TextView>();
		// Only this TextView subclass counts, so other TextViews in the screen are skipped; groups
		// are searched recursively in child order.
		if (view instanceof cynerel.text.TextView) {
			found.add((TextView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(blocks(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	static String text(DetailActivity activity) {
		StringBuilder sb = new StringBuilder();
		for (TextView tv : blocks(activity.findViewById(R.id.detail_view))) {
			// Each block ends with '\n', so a search string can only span two blocks if it
			// includes that newline.
			sb.append(tv.getText()).append('\n');
		}
		return sb.toString();
	}

	/** The block holding the text, and the span of that type over it. */
	static <T> T span(DetailActivity activity, String text, Class<T> type) {
		for (TextView tv : blocks(activity.findViewById(R.id.detail_view))) {
			Spanned s = (Spanned) tv.getText();
			// Only the first block that contains the text is searched; later blocks are never
			// looked at.
			int at = s.toString().indexOf(text);
			if (at >= 0) {
				T[] spans = s.getSpans(at, at + text.length(), type);
				return spans.length == 0 ? null : spans[spans.length - 1];
			}
		}
		return null;
	}

	static TextView block(DetailActivity activity, String text) {
		for (TextView tv : blocks(activity.findViewById(R.id.detail_view))) {
			// Returns the first block that contains the text.
			if (tv.getText().toString().contains(text)) {
				return tv;
			}
		}
		return null;
	}

	@Test
	public void anArticleIsFetchedAndShownWithStylesImagesWidgetsAndRelatedArticles() throws Exception {
		// The SD card is mounted so the image cache can write, and the audio URL is registered
		// with a 1000 ms duration and no preparation delay so the player can prepare it.
		ServerTestRunner.mountSdCard();
		String audio = "http://images.newsreader.example/medias/street01.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(audio)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		final DetailActivity activity = open("200101");
		waitFor(() -> text(activity).contains("一线记录"));
		String text = text(activity);
		assertTrue(text.contains("城市更新里的老街坊：记者手记"));
		assertTrue(text.contains("2015-05-28 00:30"));
		assertTrue(text.contains("作者：记者1"));
		assertTrue(text.contains("拆迁"));
		assertTrue(text.contains("未知标签保留文字"));
		// An opaque ARGB colour; the span is the last ForegroundColorSpan over that text.
		assertEquals(0xFFE6443C, span(activity, "一线记录", ForegroundColorSpan.class).getForegroundColor());

		String image = "http://images.newsreader.example/medias/street01@543x362";
		assertNotNull(span(activity, "\uFFFC", ImageSpan.class));
		// The "@543x362" suffix is part of the cached URL; the wait ends when ImageFileCache has a
		// file for it.
		waitFor(() -> ImageFileCache.checkFileExistence(image).exists());

		// the audio and video widgets take taps in the text
		TextView body = block(activity, "拆迁");
		// The body holds two clickable spans, audio first and video second (the next test taps [0]
		// as audio). Since the chooser is the next started activity, the audio tap starts none.
		ClickableSpan[] widgets = ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class);
		assertEquals(2, widgets.length);
		widgets[0].onClick(body);
		widgets[1].onClick(body);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("video/mp4", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		// a related article opens in the same screen
		ContentSpan related = span(activity, "一条河的三十年", ContentSpan.class);
		assertEquals("200102", related.getContentID());
		related.onClick(block(activity, "一条河的三十年"));
		waitFor(() -> text(activity).contains("河水变清用了三十年"));
	}

	@Test
	public void aTapOnAnAudioThatCannotBePreparedDoesNothing() throws Exception {
		final DetailActivity activity = open("200101");
		waitFor(() -> text(activity).contains("拆迁"));
		TextView body = block(activity, "拆迁");
		// No MediaInfo is registered for the audio in this test, so it cannot be prepared; two
		// taps still start no activity.
		ClickableSpan audio = ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)[0];
		audio.onClick(body);
		audio.onClick(body);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void whenTheArticleCannotBeFetchedTheScreenSaysSo() throws Exception {
		open("999999");
		// The only effect checked is the failure toast, polled until it appears.
		waitFor(() -> "文章加载失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theChosenFontSizeSetsTheArticleAndTheFavouriteButtonTogglesIt() throws Exception {
		// The size saved under "NfontSize" is applied to the paint exactly, with no tolerance in
		// the assertion.
		GlobalSettings.saveFontSize(RuntimeEnvironment.getApplication(), "NfontSize", 50);
		final DetailActivity activity = open("300101");
		waitFor(() -> text(activity).contains("深读：一座城的水"));
		assertEquals(50f, block(activity, "深读").getPaint().getTextSize(), 0f);

		activity.findViewById(R.id.detail_favor).performClick();
		// The favourite flags are stored as the strings "true" and "false"; a second click sets
		// isFavor back to "false".
		Content stored = ContentHelper.GetContentFromDatabaseById("300101", activity.getHelper());
		assertEquals("true", stored.isFavor);
		assertEquals("true", stored.isSyn);
		assertEquals("300101", ContentHelper.GetFavoriteContent(activity.getHelper()).get(0).id);
		activity.findViewById(R.id.detail_favor).performClick();
		assertEquals("false", ContentHelper.GetContentFromDatabaseById("300101", activity.getHelper()).isFavor);
	}
}
