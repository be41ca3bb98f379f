package net.pririlor.infzmreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.ReaderServer;

/**
 * Runs tests with the stand-in server up before the application starts; the server's classes
 * stay outside Robolectric's class loaders, so every test sees the one server.
 */
public class ServerTestRunner extends RobolectricTestRunner {

	public ServerTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			// The server is up before any test loads the app. Tests call start() again to reach
			// it.
			ReaderServer.start();
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	/**
	 * Each test is a new process of the app: ORMLite's shared database helper, which outlives the
	 * test's activities, is closed and forgotten.
	 */
	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		try {
			// OpenHelperManager is loaded through the test's own class loader. Each sandbox has
			// its own copy, and this runner's copy would be another class.
			Class<?> manager = bootstrappedMethod.getDeclaringClass().getClassLoader()
					.loadClass("com.j256.ormlite.android.apptools.OpenHelperManager");
			Field helper = manager.getDeclaredField("helper");
			Field count = manager.getDeclaredField("instanceCount");
			helper.setAccessible(true);
			count.setAccessible(true);
			Object open = helper.get(null);
			if (open != null) {
				open.getClass().getMethod("close").invoke(open);
			}
			// Cleared and the count set to 0, so the next test's helper is a new one rather than a
			// closed one.
			helper.set(null, null);
			count.setInt(null, 0);
		} catch (Exception e) {
			// If ORMLite's fields are renamed, the run fails here instead of carrying the database
			// into the next test.
			throw new IllegalStateException(e);
		}
		super.afterTest(method, bootstrappedMethod);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Kept out of the sandbox, the server's classes and their static state are shared by all
		// tests.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("standin").build();
	}

	/**
	 * Lets the main looper's clock run with real time until the condition holds, for at most 20 s
	 * (the server answers on other threads; drawing needs the clock to move).
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A condition that holds at its first check passes at once. Each round moves the looper
		// clock 10 ms and sleeps 10 ms of real time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/**
	 * Lets the main looper's clock run with real time for a while.
	 */
	public static void settle(long millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		// Bound by waitFor's 20 s, so millis above 20000 time out.
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/**
	 * A user's pull down a list, from its top.
	 */
	public static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// All events share one time t. y runs from 10 to 900: 30 moves of 30 each.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 900; y += 30) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
	}

	/**
	 * The device's part: a mounted SD card with room for the caches.
	 */
	public static void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100000 blocks in all, 50000 free and 50000 available to the app.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
	}
}
