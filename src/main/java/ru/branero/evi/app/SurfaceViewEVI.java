/*
 * Draws into a native-rendered surface and connects it to the Android activity lifecycle, surface
 * events, touch and key input, and a few system actions. The owning Activity forwards its onCreate
 * through onDestroy calls here, and each one is passed on to a matching native method. onCreate
 * registers this view as the holder callback, so surface creation, resizing and destruction reach
 * the native window methods. The first surface creation starts a background load of the archive,
 * then runs it on the UI thread and removes the launch image. The splash, browser, gallery, share
 * and keyboard methods post their work as Runnables, so it runs on the UI thread.
 */
package ru.branero.evi.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SurfaceViewEVI extends SurfaceView implements SurfaceHolder.Callback,
		KeyEvent.Callback {

	/**
	 * Volatile because the loader thread clears it after a failed load while surfaceCreated reads
	 * it on the main thread.
	 */
	volatile boolean m_ArchiveLoaded;

	SensorRotationListener m_SensorRotationListener;

	DisplayMetrics m_DisplayMetrics;

	Activity m_Context;

	GestureDetector m_GestureDetector;

	/**
	 * Decoded once in the constructor and used for both the launch and splash images; stays null
	 * if the asset cannot be opened, and then addImageView adds nothing.
	 */
	Drawable m_LaunchDrawable = null;
	ImageView m_LaunchScreen = null;
	ImageView m_SplashScreen = null;

	// Load the libraries containing native methods
	static {
		// Loaded when the class is initialized, so both libraries are present before any native
		// method here can run.
		System.loadLibrary("evar2-jni");
		System.loadLibrary("evi_app");
	}

	private static final String TAG = "SurfaceViewEVI";

	public SurfaceViewEVI(Context aContext) {
		super(aContext);

		Log.i(TAG, "Constructor");

		setFocusable(true);
		setFocusableInTouchMode(true);

		// The cast means this view can only be built with an Activity; any other Context throws
		// ClassCastException.
		m_Context = (Activity) aContext;

		// Taps found by the detector reach GestureListener, which passes them to sendEvent with a
		// tap count of 1 or 2.
		m_GestureDetector = new GestureDetector(m_Context, new GestureListener());

		m_DisplayMetrics = getResources().getDisplayMetrics();

		m_SensorRotationListener = new SensorRotationListener(m_Context, this);

		try {
			InputStream is = m_Context.getAssets().open("launch.png");
			if (is != null) {
				m_LaunchDrawable = Drawable.createFromStream(is, null);
				is.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Cannot load 'launch.png'!");
		}
	}

	public float getScreenMetersWidth() {
		// Pixels divided by dots per inch gives inches, and 0.0254 converts inches to meters: 1080
		// px at 432 dpi is 2.5 in, or 0.0635 m.
		return m_DisplayMetrics.widthPixels / m_DisplayMetrics.xdpi * 0.0254f;
	}

	public float getScreenMetersHeight() {
		return m_DisplayMetrics.heightPixels / m_DisplayMetrics.ydpi * 0.0254f;
	}

	/**
	 * Adds the image as the parent's last child at full parent size, so it covers the views added
	 * before it; CENTER_CROP fills the area and crops the overflow. Returns null when the view has
	 * no parent yet or the image is null.
	 */
	private ImageView addImageView(Drawable aImage) {
		Log.i(TAG, "Add image view...");
		ViewGroup viewGroup = (ViewGroup) getParent();
		ImageView imageView = null;
		if (viewGroup != null && aImage != null) {
			imageView = new ImageView(m_Context);
			imageView.setImageDrawable(aImage);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewGroup.addView(imageView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			Log.i(TAG, "Image view added!");
		} else {
			Log.w(TAG, "Cannot add image view!");
		}
		return imageView;
	}

	public void onCreate() {
		Log.i(TAG, "onCreate");
		// The launch image is added before native setup, and only appears if this view already has
		// a parent at this point.
		showLaunchScreen();
		// Reset so the next surfaceCreated starts a new archive load.
		m_ArchiveLoaded = false;
		getHolder().addCallback(this);
		onNativeCreate(m_Context.getResources().getAssets());
	}

	public void onStart() {
		Log.i(TAG, "onStart");
		onNativeStart();
	}

	public void onRestart() {
		Log.i(TAG, "onRestart");
		onNativeRestart();
	}

	public void onResume() {
		Log.i(TAG, "onResume");
		onNativeResume();
	}

	public void onPause() {
		Log.i(TAG, "onPause");
		onNativePause();
	}

	public void onStop() {
		Log.i(TAG, "onStop");
		onNativeStop();
	}

	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Removing the callback first stops surface events from reaching the native window methods
		// during and after native teardown.
		getHolder().removeCallback(this);
		onNativeDestroy();
	}

	// Native function to load the archive
	private native boolean loadArchive();

	// Native function to run the loaded archive
	private native boolean runArchive();

	// Native functions for touches processing
	private native void touchBegan(int aTouchID, float aX, float aY);

	private native void touchMoved(int aTouchID, float aX, float aY);

	private native void touchEnded(int aTouchID, float aX, float aY,
			int aTapCount);
	
	private native void addTouchPoint(int aTouchID, float aX, float aY);

	private native void notifyOnSize(int w, int h);

	// ------------------------------------------------------------------------
	private void showLaunchScreen() {
		Log.i(TAG, "Show launch screen...");
		// An existing launch view is removed first so two launch images are never stacked.
		if (m_LaunchScreen != null) {
			hideLaunchScreen();
		}

		// May store null, in which case hideLaunchScreen has nothing to remove.
		m_LaunchScreen = addImageView(m_LaunchDrawable);
	}

	private void hideLaunchScreen() {
		Log.i(TAG, "Hide launch screen...");
		ViewGroup viewGroup = (ViewGroup) getParent();
		if (viewGroup != null && m_LaunchScreen != null) {
			viewGroup.removeView(m_LaunchScreen);
			m_LaunchScreen = null;
			Log.i(TAG, "Launch screen hid!");
		}
	}

	public void showSplashScreen() {
		post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Show splash screen...");
				if (m_SplashScreen != null) {
					// Removed at once: hideSplashScreen would post, and then remove the new image.
					((ViewGroup) getParent()).removeView(m_SplashScreen);
				}

				m_SplashScreen = addImageView(m_LaunchDrawable);
			}
		});
	}

	public void hideSplashScreen() {
		post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Hide splash screen...");
				ViewGroup viewGroup = (ViewGroup) getParent();
				if (viewGroup != null && m_SplashScreen != null) {
					viewGroup.removeView(m_SplashScreen);
					m_SplashScreen = null;
					Log.i(TAG, "Splash screen hid!");
				}
			}
		});
	}

	public void surfaceCreated(SurfaceHolder aHolder) {
		Log.i(TAG, "surfaceCreated");
		// The native side gets the surface before the archive load begins.
		onNativeWindowCreated(aHolder.getSurface());

		if (!m_ArchiveLoaded) {
			// The archive is loaded on a separate thread so surfaceCreated returns at once. The flag
			// is set before the thread starts, so a surface recreated during the load starts no
			// second load. Only after a successful load is runArchive posted back to the main
			// thread, and the launch screen is removed only when runArchive also succeeds. If
			// loadArchive fails, m_ArchiveLoaded is cleared, so the next surfaceCreated tries again.
			m_ArchiveLoaded = true;
			Thread subThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (loadArchive()) {
						post(new Runnable() { // run on main thread
							@Override
							public void run() {
								if (runArchive()) {
									hideLaunchScreen();
								}
							}
						});
					} else {
						m_ArchiveLoaded = false;
					}
				}
			});
			subThread.start();
		}
	}

	public void surfaceChanged(SurfaceHolder aHolder, int aFormat, int aWidth,
			int aHeight) {
		Log.i(TAG,
				String.format(
						"surfaceChanged: format = %d; size = [%d, %d]",
						aFormat, aWidth, aHeight));
		// Gives the new surface size in pixels to the native side; this runs after surfaceCreated
		// and again on each size change.
		onNativeWindowResized(aWidth, aHeight);
	}

	public void surfaceDestroyed(SurfaceHolder aHolder) {
		Log.i(TAG, "surfaceDestroyed");
		// The surface stops being valid once this callback returns, so the native side is told
		// here.
		onNativeWindowDestroyed();
	}

	/** Native **/
	private native void onNativeCreate(AssetManager aAssetManager);

	private native void onNativeStart();

	private native void onNativeRestart();

	private native void onNativeResume();

	private native void onNativePause();

	private native void onNativeStop();

	private native void onNativeDestroy();

	private native void onNativeWindowCreated(Surface aSurface);
	
	private native void onNativeWindowResized(int aWidth, int aHeight);
	
	private native void onNativeWindowDestroyed();
	/*********************/


	// open in Browser
	private class OpenInBrowserRunnable implements Runnable {
		private String m_Url;
		
		public OpenInBrowserRunnable(String aUrl){
			m_Url = aUrl;
		}
		
		@Override
		public void run() {
			Log.i(TAG, "Opening link in external browser...");
			// start external browser activity
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(m_Url));
			// Runs on the UI thread because openInBrowser posts this Runnable.
			m_Context.startActivity(browserIntent);
		};
	};

	public void openInBrowser(String aUrl) {
		Log.i(TAG, "Sending request for opening link in default browser...");
		// The URL is stored in the Runnable and parsed only when it runs.
		post(new OpenInBrowserRunnable(aUrl));
	}


	// save to gallery
	private class SaveToGalleryRunnable implements Runnable {
		private String m_Filename;
		
		public SaveToGalleryRunnable(String aFilename){
			m_Filename = aFilename;
		}
		
		@Override
		public void run() {
			Log.i(TAG, "Saving image to gallery...");
			boolean result = false;
			try {
				// The broadcast asks the media scanner to index the file at this path so it shows
				// in the gallery; the file must already be written.
				Intent imageSavedIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				    Uri.fromFile(new File(m_Filename)));
				m_Context.sendBroadcast(imageSavedIntent);
				Log.i(TAG, "Image saved to gallery");
				result = true;
			} catch (IllegalArgumentException ex) {
				Log.w(TAG, "Can't save image to gallery");
			}
			// Reports the result to the native side in every case: true once the broadcast is
			// sent, false only when IllegalArgumentException was caught.
			onImageSavedToGallery(result);
		};
	};

	public void saveToGallery(String aFilename) {
		Log.i(TAG, "Sending request to save image to gallery on main thread...");
		post(new SaveToGalleryRunnable(aFilename));
	}
	
	native void onImageSavedToGallery(boolean aResult);

	
	// share Photo
	private class SharePhotoRunnable implements Runnable {
		private String m_Filename;
		
		public SharePhotoRunnable(String aFilename){
			m_Filename = aFilename;
		}
		
		@Override
		public void run() {
			Log.i(TAG, "Share image...");
			try {
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(m_Filename)));
				// The MIME type is always image/jpeg, whatever the file's real format.
				shareIntent.setType("image/jpeg");
				// The chooser lets the user pick the target app instead of a default handler.
				m_Context.startActivity(Intent.createChooser(shareIntent, "Share your photo!"));
				Log.i(TAG, "Image shared");
			} catch (IllegalArgumentException ex) {
				Log.w(TAG, "Can't share image");
			}
		};
	};

	public void sharePhoto(String aFilename) {
		Log.e(TAG, "Sharing picture");
		post(new SharePhotoRunnable(aFilename));
	}

	public int getSurfaceOrientation() {
		Display display = m_Context.getWindowManager().getDefaultDisplay();

		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		boolean landscape;
		// A square display counts as portrait.
		if (dm.widthPixels > dm.heightPixels) {
			landscape = true;
		} else {
			landscape = false;
		}

		int rotation = display.getRotation();
		int result;

		// The result depends on both the rotation and the aspect: ROTATION_0 on a portrait-shaped
		// display gives 90, and ROTATION_90 on a landscape-shaped one gives 0. An unknown rotation
		// value gives 0.
		switch (rotation) {
		case Surface.ROTATION_0:
			result = landscape ? 0 : 90;
			break;
		case Surface.ROTATION_90:
			result = landscape ? 0 : 270;
			break;
		case Surface.ROTATION_180:
			result = landscape ? 180 : 270;
			break;
		case Surface.ROTATION_270:
			result = landscape ? 180 : 90;
			break;
		default:
			result = 0;
			break;
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent aEvent) {
		// When the detector handles the event, for example the up of a single tap or the events of
		// a double tap, the listener has already sent it with a tap count. The event is not sent
		// again with count 0.
		if (!m_GestureDetector.onTouchEvent(aEvent)) {
			return sendEvent(aEvent, 0);
		}
		return true;
	}
	
	/**
	 * The pointer that caused the action is reported through touchBegan, touchMoved or touchEnded,
	 * and every other pointer follows through addTouchPoint. Example: with two fingers down,
	 * lifting the second gives ACTION_POINTER_UP with actionIndex 1, so touchEnded gets pointer 1
	 * and addTouchPoint gets pointer 0.
	 */
	private boolean sendEvent(MotionEvent aEvent, int aTapCount){
		int n_points = aEvent.getPointerCount();
		int action = aEvent.getActionMasked();
		Log.d(TAG,
				String.format("MultiTouch action = %d; n_points = %d",
						action, n_points));
		int actionIndex = aEvent.getActionIndex();
		int pointerId = aEvent.getPointerId(actionIndex);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			touchBegan(pointerId, aEvent.getX(actionIndex), aEvent.getY(actionIndex));
			break;
		// A cancelled gesture is reported as an ended touch, so the native side is not left with
		// open touches.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			touchEnded(pointerId,
					aEvent.getX(actionIndex),
					aEvent.getY(actionIndex), aTapCount);
			break;
		// For ACTION_MOVE the action index is 0, so pointer 0 goes to touchMoved and the rest go
		// to addTouchPoint.
		case MotionEvent.ACTION_MOVE:
			touchMoved(pointerId, aEvent.getX(actionIndex), aEvent.getY(actionIndex));
			break;
		default:
			// Other actions, such as hover, are reported as handled without any native call.
			return true;
		}
		
		// send other points
        for (int pi = 0; pi < n_points; pi++) {
        	if (pi != actionIndex) {
        		addTouchPoint(aEvent.getPointerId(pi), aEvent.getX(pi), aEvent.getY(pi));
        	}
        }
        return true;
	}

	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Sends the final up of a single tap with a tap count of 1.
			return sendEvent(e, 1);
		};

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			// Receives the down, move and up events of the second tap, and each is sent with a tap
			// count of 2.
			return sendEvent(e, 2);
		};
	};

	/*
	 * Android Sensors callbacks
	 */
	public native void updateRotation(float aX, float aY, float aZ, float aW, float aAngle);
	
	public void showVirtualKeyboard(){
		post(new Runnable() {
			@Override
			public void run() {
				// The keyboard is shown only if this view actually takes focus.
				if (requestFocus()) {
					InputMethodManager imm = (InputMethodManager) m_Context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
					imm.showSoftInput(SurfaceViewEVI.this, InputMethodManager.SHOW_FORCED);
				}
			}
		});
	}

	public void hideVirtualKeyboard() {
		post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) m_Context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard by this view's window token, even if this view does not have
				// focus.
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		});
	}

	// for showVirtualKeyboard() usage
	@Override
	public boolean onKeyDown(int aKeyCode, KeyEvent event) {
		// The key is mapped to a character through the map of the device that sent it, using the
		// current meta state, so Shift gives upper case. Keys with no character, such as arrows,
		// map to 0.
		KeyCharacterMap keyMap = KeyCharacterMap.load(event.getDeviceId());
		keyDown(keyMap.get(aKeyCode, event.getMetaState()), event.getModifiers());
		// The default handling still runs after the native side is told about the key.
		return super.onKeyDown(aKeyCode, event);
	}

	@Override
	public boolean onKeyUp(int aKeyCode, KeyEvent event) {		
		// Uses the same mapping as onKeyDown, so a key's down and up events carry the same
		// character for the same meta state.
		KeyCharacterMap keyMap = KeyCharacterMap.load(event.getDeviceId());
		keyUp(keyMap.get(aKeyCode, event.getMetaState()), event.getModifiers());
		return super.onKeyUp(aKeyCode, event);
	}

	private native void keyDown(int aUnicode, int aModifiers);

	private native void keyUp(int aUnicode, int aModifiers);
}
