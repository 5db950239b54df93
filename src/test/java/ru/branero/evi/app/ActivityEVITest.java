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
	Sensor m_Sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(m_Sensor);
		m_Controller = Robolectric.buildActivity(ActivityEVI.class).setup();
		m_Activity = m_Controller.get();
		m_View = m_Activity.m_SurfaceView;
		m_Parent = (ViewGroup) m_View.getParent();
	}

	static List<String> engine() {
		return ShadowLog.getLogsForTag("evi_app").stream().map(aItem -> aItem.msg)
				.collect(Collectors.toList());
	}

	/** Idles the main looper until the engine has logged aLine, for work that other threads post. */
	static void idleUntil(String aLine) throws InterruptedException {
		for (int i = 0; i < 500 && !engine().contains(aLine); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(aLine, engine().contains(aLine));
	}

	ShadowSurfaceView.FakeSurfaceHolder holder() {
		return shadowOf(m_View).getFakeSurfaceHolder();
	}

	void surfaceCreated() {
		for (SurfaceHolder.Callback callback : holder().getCallbacks()) {
			callback.surfaceCreated(holder());
		}
	}

	@Test
	public void launchShowsTheImageOverTheViewAndStartsTheEngine() {
		assertEquals(2, m_Parent.getChildCount());
		assertSame(m_View, m_Parent.getChildAt(0));
		assertTrue(m_Parent.getChildAt(1) instanceof ImageView);
		assertSame(m_View.m_LaunchScreen, m_Parent.getChildAt(1));
		assertEquals(Arrays.asList("onNativeCreate(assets)", "onNativeStart()", "onNativeResume()"),
				engine());
	}

	@Test
	public void surfaceLoadsTheArchiveOnceOffTheMainThreadThenRunsIt() throws Exception {
		PrintStream console = ShadowLog.stream;
		Thread[] loader = new Thread[1];
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String aLine) {
				if (aLine.endsWith("loadArchive()")) {
					loader[0] = Thread.currentThread();
				}
				if (console != null) {
					console.println(aLine);
				}
			}
		};
		surfaceCreated();
		assertEquals("onNativeWindowCreated(null)", engine().get(3));
		for (int i = 0; i < 500 && loader[0] == null; i++) {
			Thread.sleep(10);
		}
		assertNotEquals(Thread.currentThread(), loader[0]);
		assertFalse(engine().contains("runArchive()"));
		assertSame(m_View.m_LaunchScreen, m_Parent.getChildAt(1));
		idleUntil("runArchive()");
		assertEquals(1, m_Parent.getChildCount());
		assertNull(m_View.m_LaunchScreen);
		ShadowLog.stream = console;

		surfaceCreated();
		holder().emitSurfaceChanged(1, 640, 480);
		for (SurfaceHolder.Callback callback : holder().getCallbacks()) {
			callback.surfaceDestroyed(holder());
		}
		assertEquals(Arrays.asList("loadArchive()", "runArchive()", "onNativeWindowCreated(null)",
				"onNativeWindowResized(640, 480)", "onNativeWindowDestroyed()"),
				engine().subList(4, engine().size()));
	}

	@Test
	public void lifecycleReachesTheEngineAndDestroyDropsTheCallback() {
		assertTrue(holder().getCallbacks().contains(m_View));
		m_Controller.pause().stop().restart().destroy();
		assertEquals(Arrays.asList("onNativePause()", "onNativeStop()", "onNativeRestart()",
				"onNativeStart()", "onNativeDestroy()"), engine().subList(3, engine().size()));
		assertFalse(holder().getCallbacks().contains(m_View));
	}

	@Test
	public void splashScreenIsReplacedNotStackedAndHides() {
		m_View.showSplashScreen();
		m_View.showSplashScreen();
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
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
				.newBuilder(m_Sensor, new float[] { 0.1f, 0.2f, 0.3f, 0.927f }).build());
		assertEquals("updateRotation(0.100, 0.200, 0.300, 0.927, 270)", engine().get(3));
	}
}
