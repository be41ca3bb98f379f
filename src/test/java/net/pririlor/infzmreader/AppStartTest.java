/*
 * Robolectric tests of the app's launch on a 360x640dp xxhdpi screen: the defaults written on
 * first start, the seven channel tabs, what the start downloads and saves, the splash-then-ad
 * order, and the caching of the start-page image across two starts.
 */
package net.pririlor.infzmreader;

import static net.pririlor.infzmreader.ServerTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerel.settings.GlobalSettings;
import com.cynerel.settings.XingYunLocalSP;
import com.cynerel.util.ImageFileCache;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * xxhdpi is three pixels per dp, so the 360dp width gives the 1080 pixel screen width asserted
 * below.
 */
@RunWith(ServerTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStartTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void firstLaunchWritesDefaultsAndShowsTheSevenChannels() {
		assertEquals(1080, CynerelReader.SCREEN_WIDTH);
		// Small, medium and large sizes are 40, 44 and 48; the current fontSize is the medium one.
		assertEquals(40, GlobalSettings.getFontSize(app, "SfontSize"));
		assertEquals(44, GlobalSettings.getFontSize(app, "MfontSize"));
		assertEquals(48, GlobalSettings.getFontSize(app, "BfontSize"));
		assertEquals(44f, CynerelReader.fontSize, 0f);
		assertTrue(XingYunLocalSP.getClassMapping(app, ".author").contains("#0066cc"));

		ViewPaperActivity activity = Robolectric.setupActivity(ViewPaperActivity.class);
		// The indicator's first child is the tab strip, holding one TextView per channel.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0);
		String[] names = { "首页", "深度", "文化", "评论", "绿色", "经济", "生活" };
		assertEquals(names.length, tabs.getChildCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) tabs.getChildAt(i)).getText().toString());
		}
	}

	@Test
	public void theStartSavesStylesAdsAndVipStateAndShowsTheStartAdAfterTheSplash() throws Exception {
		// a VIP who lets ads show, whose expiry the start asks for again
		AccountTest.signUpAVip();
		// Ads are allowed and the expiry is cleared, so the start has to fetch the expiry again.
		GlobalSettings.saveIsNotShowAD(app, false);
		GlobalSettings.saveExpireTime(app, "");

		final ViewPaperActivity activity = Robolectric.setupActivity(ViewPaperActivity.class);
		// The h2 colour arrives from the server's style mapping, not from the defaults.
		waitFor(() -> XingYunLocalSP.getClassMapping(app, "h2").contains("#AA2200"));
		waitFor(() -> !GlobalSettings.getExpireTime(app).equals(""));
		waitFor(() -> activity.getHelper().getAdConfigDao().queryForAll().size() == 2);
		// Two ad configs are stored, and the start-page ad lasts 3.
		assertEquals(3, activity.getHelper().getAdConfigDao().queryForEq("id", "startpage").get(0).duration);

		// The splash view is removed first, then the ad frame shows; once it is removed the pager
		// shows, which gives the order splash, ad, channels.
		waitFor(() -> activity.findViewById(R.id.theme) == null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_frame).getVisibility());
		waitFor(() -> activity.findViewById(R.id.ad_frame) == null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpage).getVisibility());
	}

	@Test
	public void theStartPageImageIsCachedOnOneStartAndShownOnTheNext() throws Exception {
		// The image file cache needs external storage.
		ServerTestRunner.mountSdCard();
		ViewPaperActivity first = Robolectric.setupActivity(ViewPaperActivity.class);
		// The first start downloads the image named by the "startpage" config parameter into the
		// cache, so its splash can't yet show that file.
		waitFor(() -> ImageFileCache.checkFileExistence(MobclickAgent.getConfigParams(app, "startpage")).exists());
		assertFalse(description(first).contains("spring.jpg"));

		ViewPaperActivity next = Robolectric.setupActivity(ViewPaperActivity.class);
		// The next start finds the cached copy, whose file name ends in ".cach".
		assertTrue(description(next).contains("spring.jpg.cach"));
	}

	private static String description(ViewPaperActivity activity) {
		ImageView theme = (ImageView) activity.findViewById(R.id.theme);
		// Robolectric's bitmap description names the source it was loaded from, which tells the
		// tests which image was drawn.
		return shadowOf(((BitmapDrawable) theme.getDrawable()).getBitmap()).getDescription();
	}
}
