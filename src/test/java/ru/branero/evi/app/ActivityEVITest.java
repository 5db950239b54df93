/*
 * Builds ActivityEVI under Robolectric with a rotation sensor added, then checks behaviour by
 * reading the engine's lines under the log tag "evi_app". Launch logs three lines, so most tests
 * compare the log from index 3 on. Surface events are driven by calling the fake holder's
 * callbacks directly. Work that the view posts to the main looper or does on other threads is
 * awaited with idle calls or idleUntil.
 */
package ru.branero.evi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/** Runs the app as Robolectric builds it and reads what reached the engine stand-in's log. */
@RunWith(RobolectricTestRunner.class)
public class ActivityEVITest {

	ActivityController<ActivityEVI> m_Controller;
	ActivityEVI m_Activity;
	SurfaceViewEVI m_View;
	ViewGroup m_Parent;
	/**
	 * Each test instance makes its own sensor, and setUp adds it to the shadow sensor manager.
	 */
	Sensor m_Sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		// The sensor is added before the activity is built, so the sensor manager can return it
		// for the rotation vector type.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(m_Sensor);
		// setup() takes the activity through create, start and resume, which produces the three
		// launch lines.
		m_Controller = Robolectric.buildActivity(ActivityEVI.class).setup();
		m_Activity = m_Controller.get();
		m_View = m_Activity.m_SurfaceView;
		m_Parent = (ViewGroup) m_View.getParent();
	}

	/**
	 * Returns only the message texts, in the order they were logged, as a fresh list each call.
	 */
	static List<String> engine() {
		return ShadowLog.getLogsForTag("evi_app").stream().map(aItem -> aItem.msg)
				.collect(Collectors.toList());
	}

	/** Idles the main looper until the engine has logged aLine, for work that other threads post. */
	static void idleUntil(String aLine) throws InterruptedException {
		// Runs up to 500 rounds of 10 ms, about five seconds. Sleeping lets the other thread make
		// progress, and idling runs whatever that thread posted to the main looper.
		for (int i = 0; i < 500 && !engine().contains(aLine); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The assertion message is the awaited line, so a timeout names what never arrived.
		assertTrue(aLine, engine().contains(aLine));
	}

	ShadowSurfaceView.FakeSurfaceHolder holder() {
		return shadowOf(m_View).getFakeSurfaceHolder();
	}

	/**
	 * No real surface exists, so each callback the view registered on the fake holder is called by
	 * hand.
	 */
	void surfaceCreated() {
		for (SurfaceHolder.Callback callback : holder().getCallbacks()) {
			callback.surfaceCreated(holder());
		}
	}

	void surfaceDestroyed() {
		for (SurfaceHolder.Callback callback : holder().getCallbacks()) {
			callback.surfaceDestroyed(holder());
		}
	}

	@Test
	public void launchShowsTheImageOverTheViewAndStartsTheEngine() {
		// Child 0 is the view and child 1 is the launch image that the view added over it.
		assertEquals(2, m_Parent.getChildCount());
		assertSame(m_View, m_Parent.getChildAt(0));
		assertTrue(m_Parent.getChildAt(1) instanceof ImageView);
		assertSame(m_View.m_LaunchScreen, m_Parent.getChildAt(1));
		assertEquals(Arrays.asList("onNativeCreate(assets)", "onNativeStart()", "onNativeResume()"),
				engine());
	}

	@Test
	public void surfaceLoadsTheArchiveOnceOffTheMainThreadThenRunsIt() throws Exception {
		// Kept so that lines can still be echoed and the stream restored afterwards.
		PrintStream console = ShadowLog.stream;
		Thread[] loader = new Thread[1];
		CountDownLatch loading = new CountDownLatch(1);
		// The test sees each log line on the thread that writes it. On "loadArchive()" it records
		// that thread and blocks for up to five seconds or until the latch opens, which holds the
		// load in progress.
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String aLine) {
				if (aLine.endsWith("loadArchive()")) {
					loader[0] = Thread.currentThread();
					try {
						loading.await(5, TimeUnit.SECONDS); // the load runs until the test lets it go
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				}
				if (console != null) {
					console.println(aLine);
				}
			}
		};
		surfaceCreated();
		// Index 3 follows the three launch lines.
		assertEquals("onNativeWindowCreated(null)", engine().get(3));
		for (int i = 0; i < 500 && loader[0] == null; i++) {
			Thread.sleep(10);
		}
		// The load ran on a thread other than the test's.
		assertNotEquals(Thread.currentThread(), loader[0]);
		assertFalse(engine().contains("runArchive()"));
		// While the load is held, nothing has run and the launch image is still shown.
		assertSame(m_View.m_LaunchScreen, m_Parent.getChildAt(1));
		surfaceDestroyed();
		// The expected list below has a single loadArchive(), so creating the surface again while
		// the load is running starts no second load.
		surfaceCreated(); // while the first load still runs
		// Gives a second load time to show up if one were started.
		Thread.sleep(50);
		loading.countDown();
		// The run and the launch image's removal arrive through the main looper, hence the idling.
		idleUntil("runArchive()");
		assertEquals(1, m_Parent.getChildCount());
		assertNull(m_View.m_LaunchScreen);
		// The latch is already open, so later lines would not block, but the console stream is
		// restored anyway.
		ShadowLog.stream = console;

		surfaceCreated();
		holder().emitSurfaceChanged(1, 640, 480);
		surfaceDestroyed();
		// The load's own line is recorded only after the stream releases it, so it follows the
		// second window creation. The third creation logs no load, so the archive is loaded only
		// once.
		assertEquals(Arrays.asList("onNativeWindowDestroyed()", "onNativeWindowCreated(null)",
				"loadArchive()", "runArchive()", "onNativeWindowCreated(null)",
				"onNativeWindowResized(640, 480)", "onNativeWindowDestroyed()"),
				engine().subList(4, engine().size()));
	}

	@Test
	public void lifecycleReachesTheEngineAndDestroyDropsTheCallback() {
		// The view is itself a callback on its holder.
		assertTrue(holder().getCallbacks().contains(m_View));
		// restart makes Robolectric call onRestart and then onStart, which is why both lines
		// appear.
		m_Controller.pause().stop().restart().destroy();
		assertEquals(Arrays.asList("onNativePause()", "onNativeStop()", "onNativeRestart()",
				"onNativeStart()", "onNativeDestroy()"), engine().subList(3, engine().size()));
		assertFalse(holder().getCallbacks().contains(m_View));
	}

	@Test
	public void splashScreenIsReplacedNotStackedAndHides() {
		// The second call replaces the first splash image rather than adding another, leaving
		// three children: the view, the launch image and the splash.
		m_View.showSplashScreen();
		m_View.showSplashScreen();
		// Showing and hiding reach the layout only through the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, m_Parent.getChildCount());
		assertSame(m_View.m_SplashScreen, m_Parent.getChildAt(2));
		m_View.hideSplashScreen();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, m_Parent.getChildCount());
		assertNull(m_View.m_SplashScreen);
	}

	@Test
	public void rotationReadingReachesTheEngineWithTheDisplayAngle() {
		shadowOf(m_Activity.getWindowManager().getDefaultDisplay()).setRotation(3);
		SensorManager sensors = (SensorManager) m_Activity.getSystemService(Context.SENSOR_SERVICE);
		// The sensor values are in x, y, z, w order. The engine line prints the quaternion to
		// three decimals, then 3 × 90 = 270.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
				.newBuilder(m_Sensor, new float[] { 0.1f, 0.2f, 0.3f, 0.927f }).build());
		assertEquals("updateRotation(0.100, 0.200, 0.300, 0.927, 270)", engine().get(3));
	}

	/**
	 * Builds an event from x, y pairs, giving pointer i the id i. An odd trailing value is ignored
	 * because the count is the length divided by 2.
	 */
	static MotionEvent touch(long aTime, int aAction, float... aXY) {
		int count = aXY.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = aXY[2 * i];
			coords[i].y = aXY[2 * i + 1];
		}
		return MotionEvent.obtain(0, aTime, aAction, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineWithTheirTapCount() {
		m_View.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 10, 20));
		m_View.dispatchTouchEvent(touch(10, MotionEvent.ACTION_POINTER_DOWN
				| 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 20, 30, 40));
		m_View.dispatchTouchEvent(touch(20, MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		m_View.dispatchTouchEvent(touch(30, MotionEvent.ACTION_OUTSIDE, 11, 21));
		// Only the down/up pairs below end touches. The second tap, 100 ms after the first lifts
		// at the same spot, is counted as tap 2.
		m_View.dispatchTouchEvent(touch(1000, MotionEvent.ACTION_DOWN, 50, 60));
		m_View.dispatchTouchEvent(touch(1050, MotionEvent.ACTION_UP, 50, 60));
		m_View.dispatchTouchEvent(touch(1150, MotionEvent.ACTION_DOWN, 50, 60));
		m_View.dispatchTouchEvent(touch(1200, MotionEvent.ACTION_UP, 50, 60));
		assertEquals(Arrays.asList("touchBegan(0, 10.0, 20.0)", "touchBegan(1, 30.0, 40.0)",
				"addTouchPoint(0, 10.0, 20.0)", "touchMoved(0, 11.0, 21.0)",
				"addTouchPoint(1, 31.0, 41.0)", "touchBegan(0, 50.0, 60.0)",
				"touchEnded(0, 50.0, 60.0, 1)", "touchBegan(0, 50.0, 60.0)",
				"touchEnded(0, 50.0, 60.0, 2)"), engine().subList(3, engine().size()));
	}

	@Test
	public void keysReachTheEngineAsUnicodeWithModifiers() {
		// An unshifted A gives Unicode 97 with modifier 0. The shifted key-up gives 65 with
		// modifier 1, and left on the direction pad has no character, so it gives 0.
		m_View.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		m_View.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0,
				KeyEvent.META_SHIFT_ON));
		m_View.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(Arrays.asList("keyDown(97, 0)", "keyUp(65, 1)", "keyDown(0, 0)"),
				engine().subList(3, engine().size()));
	}

	@Test
	public void virtualKeyboardShowsWithFocusAndHides() {
		InputMethodManager imm = (InputMethodManager) m_Activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window must have focus before the view can take it when asked to show the keyboard.
		m_Controller.windowFocusChanged(true);
		m_View.showVirtualKeyboard();
		m_View.showVirtualKeyboard(); // asked again while it shows
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_View.hasFocus());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		m_View.hideVirtualKeyboard();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void openInBrowserStartsTheViewActivity() {
		m_View.openInBrowser("https://example.org/page");
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.org/page"), intent.getData());
	}

	@Test
	public void saveToGalleryScansTheFileAndReportsToTheEngine() throws Exception {
		m_View.saveToGallery("/sdcard/photo.jpg");
		// The engine report comes from another thread, so the test waits for it before checking
		// the media scan broadcast.
		idleUntil("onImageSavedToGallery(true)");
		Intent intent = shadowOf(m_Activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, intent.getAction());
		assertEquals(Uri.fromFile(new File("/sdcard/photo.jpg")), intent.getData());
	}

	@Test
	public void sharePhotoStartsAChooserAroundTheImage() {
		m_View.sharePhoto("/sdcard/photo.jpg");
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(m_Activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND intent that carries the file Uri as its stream.
		assertEquals("Share your photo!", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(new File("/sdcard/photo.jpg")),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void surfaceOrientationFollowsTheTableForEachRotation() {
		ShadowDisplay display = shadowOf(m_Activity.getWindowManager().getDefaultDisplay());
		// Row index = display rotation. The first value is expected on a square 400 × 400 display
		// and the second when the width is one pixel more, e.g. rotation 2 gives 270 for square
		// and 180 for wider.
		int[][] portraitAndLandscape = { { 90, 0 }, { 270, 0 }, { 270, 180 }, { 90, 180 } };
		for (int rotation = 0; rotation < 4; rotation++) {
			display.setRotation(rotation);
			display.setWidth(400);
			display.setHeight(400);
			assertEquals(portraitAndLandscape[rotation][0], m_View.getSurfaceOrientation());
			display.setWidth(401);
			assertEquals(portraitAndLandscape[rotation][1], m_View.getSurfaceOrientation());
		}
	}

	@Test
	public void screenMetersArePixelsOverDpi() {
		// Pixels divided by dpi give inches, and 0.0254 converts inches to metres. For example,
		// the 320 px width at 160 dpi is 2 in, which is 0.0508 m.
		assertEquals(320 / 160f * 0.0254f, m_View.getScreenMetersWidth(), 1e-6f);
		assertEquals(470 / 160f * 0.0254f, m_View.getScreenMetersHeight(), 1e-6f);
	}
}
