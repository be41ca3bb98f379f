/*
 * Tests two rules of the data layer: an ad counts as available only between its start and end
 * times and when its available flag is "true", and an article stored again from a list replaces
 * the stored row only when its modified time is newer. Times are built relative to now, and
 * articles are parsed from small XML items.
 */
package net.pririlor.infzmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynerel.model.AdConfig;
import com.cynerel.model.Content;
import com.cynerel.util.AdActionUtil;
import com.cynerel.util.Converter;
import com.cynerel.util.dao.ContentHelper;
import com.cynerel.util.dao.CynerelDatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(ServerTestRunner.class)
public class ContentRulesTest {

	private static final long DAY = 24 * 3600 * 1000L;

	private static String day(long offset) {
		// Formats now plus the offset, so the windows below lie before, around or after the
		// present.
		return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date(System.currentTimeMillis() + offset));
	}

	private static AdConfig ad(String start, String end, String available) {
		AdConfig ad = new AdConfig();
		ad.timestart = start;
		ad.timeend = end;
		ad.available = available;
		return ad;
	}

	@Test
	public void anAdIsShownOnlyInsideItsTimeWindowAndWhenAvailable() {
		// Window from yesterday to tomorrow with "true": shown.
		assertTrue(AdActionUtil.isAvailable(ad(day(-DAY), day(DAY), "true")));
		// A window that has already ended.
		assertFalse(AdActionUtil.isAvailable(ad(day(-2 * DAY), day(-DAY), "true")));
		// A window that hasn't yet started.
		assertFalse(AdActionUtil.isAvailable(ad(day(DAY), day(2 * DAY), "true")));
		// In the window but flagged "false".
		assertFalse(AdActionUtil.isAvailable(ad(day(-DAY), day(DAY), "false")));
		// No start time counts as not available.
		assertFalse(AdActionUtil.isAvailable(ad(null, day(DAY), "true")));
	}

	private static Element item(String modified, String subject) throws Exception {
		// The full text is escaped in the XML, so the parsed value is "<p>text</p>".
		return DocumentHelper.parseText("<item id=\"7\" cat_id=\"2874\" link_id=\"7\" subject=\"" + subject
				+ "\" ordering=\"5\" modified=\"" + modified + "\"><introtext>i</introtext>"
				+ "<fulltext>&lt;p&gt;text&lt;/p&gt;</fulltext><snsShare url=\"u\" sina=\"0\" qqweibo=\"0\"/></item>")
				.getRootElement();
	}

	@Test
	public void anArticleStoredAgainIsReplacedOnlyWhenItsModifiedIsNewer() throws Exception {
		CynerelDatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(),
				CynerelDatabaseHelper.class);
		// The detail conversion stores the article with its full text.
		Converter.ConvertDetailToContent(item("2015-05-01 10:00:00", "first"), helper, false);

		// An older modified time leaves the whole stored row, full text included, unchanged.
		Converter.ConvertElementToContent(item("2015-04-01 10:00:00", "older"), "2874", true, helper);
		Content stored = ContentHelper.GetContentFromDatabaseById("7", helper);
		assertEquals("first", stored.subject);
		assertEquals("<p>text</p>", stored.fulltext);
		assertEquals(1, helper.getCatInfoDao().queryForEq("contentId", "7").size());

		// A newer one replaces the row; list conversion keeps no full text even though the item
		// has one, so the text must be fetched again.
		Converter.ConvertElementToContent(item("2015-06-01 10:00:00", "newer"), "2874", true, helper);
		stored = ContentHelper.GetContentFromDatabaseById("7", helper);
		assertEquals("newer", stored.subject);
		assertNull(stored.fulltext);
		// Storing again adds no second category link.
		assertEquals(1, helper.getCatInfoDao().queryForEq("contentId", "7").size());
		// Releases the helper taken at the start of this test.
		OpenHelperManager.releaseHelper();
	}
}
