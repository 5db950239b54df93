/*
 * Shows the app as one SurfaceViewEVI inside a FrameLayout that fills the activity's content.
 * Every lifecycle callback calls the superclass first and then forwards to the view's method of
 * the same name. onCreate must build the view before any other callback runs, because every later
 * callback uses m_SurfaceView.
 */
package ru.branero.evi.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class ActivityEVI extends Activity {

	/**
	 * Set only in onCreate and shared by all the lifecycle forwards.
	 */
	SurfaceViewEVI m_SurfaceView;

	private static final String TAG = "ActivityEVI";

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		Log.i(TAG, "onCreate");

		m_SurfaceView = new SurfaceViewEVI(this);
		// The FrameLayout stacks its children, so anything the view adds later is drawn over it:
		// the view stays child 0 and the launch image becomes child 1.
		FrameLayout layout = new FrameLayout(this);
		layout.addView(m_SurfaceView);
		setContentView(layout);
		// The view has its parent now, so its launch screen can show.
		m_SurfaceView.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		m_SurfaceView.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		m_SurfaceView.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_SurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_SurfaceView.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		m_SurfaceView.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_SurfaceView.onDestroy();
	}
}
