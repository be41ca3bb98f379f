/*
 * Launches the app from its manifest, lets it run, and reports what the first screen shows. The
 * launcher class comes from the package manager's launch intent and is loaded by name, and the
 * main looper then runs for 60 rounds of 100 ms. Tab titles, article rows and the loading tip
 * state are printed, and the decor view is drawn into a PNG.
 */
package net.pririlor.infzmreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * The start example (README): the host's part only. Robolectric creates the application from the
 * manifest and launches its launcher activity, with the stand-in server running; the splash passes, the channel tabs and the first
 * channel's rows are printed and the screen is saved to target/start-screen.png.
 */
@RunWith(ServerTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ServerTestRunner.mountSdCard();
		Context app = RuntimeEnvironment.getApplication();
		// Resolves the manifest's MAIN/LAUNCHER activity, so this test runs whatever activity the
		// app declares.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class
				.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		// the splash, then the network's answers
		for (int i = 0; i < 60; i++) {
			// 60 rounds move the looper clock 6 s, with 50 ms of real sleep each round (3 s in
			// all) so that server answers on other threads can arrive.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}

		// The indicator's first child is expected to hold one TextView per tab; a child of any
		// other type makes the cast fail.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0);
		StringBuilder line = new StringBuilder("Channels:");
		for (int i = 0; i < tabs.getChildCount(); i++) {
			line.append(' ').append(((TextView) tabs.getChildAt(i)).getText());
		}
		System.out.println(line);

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter rows = list.getAdapter();
		int articles = 0;
		for (int i = 0; i < rows.getCount(); i++) {
			// Only SimplifyContent items are printed and counted; other adapter items are skipped.
			Object item = rows.getItem(i);
			if (item instanceof com.cynerel.model.SimplifyContent) {
				com.cynerel.model.SimplifyContent c = (com.cynerel.model.SimplifyContent) item;
				System.out.println("  " + c.publish_time + "  " + c.short_subject);
				articles++;
			}
		}
		// A non-null background on loading_tips is reported as the network tip being shown.
		System.out.println("First channel: " + articles + " articles"
				+ (activity.findViewById(R.id.loading_tips).getBackground() != null
						? " (network tip shown)" : ""));

		View root = activity.getWindow().getDecorView();
		// NATIVE graphics mode makes draw() produce real pixels; at 360×640 dp and xhdpi (2×), a
		// full-screen decor view is 720×1280 px.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The folder comes from the test.outputDir system property and defaults to "target".
		File png = new File(System.getProperty("test.outputDir", "target"), "start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value 100 is ignored.
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved to " + png);
	}
}
