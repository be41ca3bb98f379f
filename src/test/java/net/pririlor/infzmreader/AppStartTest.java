package net.pririlor.infzmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynerel.settings.GlobalSettings;
import com.cynerel.settings.XingYunLocalSP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(ServerTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStartTest {

	@Test
	public void firstLaunchWritesDefaultsAndShowsTheSevenChannels() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(1080, CynerelReader.SCREEN_WIDTH);
		assertEquals(40, GlobalSettings.getFontSize(app, "SfontSize"));
		assertEquals(44, GlobalSettings.getFontSize(app, "MfontSize"));
		assertEquals(48, GlobalSettings.getFontSize(app, "BfontSize"));
		assertEquals(44f, CynerelReader.fontSize, 0f);
		assertTrue(XingYunLocalSP.getClassMapping(app, ".author").contains("#0066cc"));

		ViewPaperActivity activity = Robolectric.setupActivity(ViewPaperActivity.class);
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0);
		String[] names = { "首页", "深度", "文化", "评论", "绿色", "经济", "生活" };
		assertEquals(names.length, tabs.getChildCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) tabs.getChildAt(i)).getText().toString());
		}
	}
}
