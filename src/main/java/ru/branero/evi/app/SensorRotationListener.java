/*
 * Registers itself with the system's rotation vector sensor as soon as it is built, at game rate,
 * so building it is enough to start readings. Each reading becomes a quaternion, and the view
 * receives it together with the current display rotation in degrees. No state is shared beyond one
 * reused buffer.
 */
package ru.branero.evi.app;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands each reading of the rotation vector sensor to the view, with the display rotation.
 */
public class SensorRotationListener implements SensorEventListener {

	Activity m_Context;

	SurfaceViewEVI m_View;

	/**
	 * Overwritten by every reading, which is safe here because the view receives the four floats
	 * and not the array.
	 */
	float[] m_Quaternion = new float[4];

	public SensorRotationListener(Activity aContext, SurfaceViewEVI aView) {
		m_Context = aContext;
		m_View = aView;

		SensorManager sensorManager = (SensorManager) aContext
				.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onSensorChanged(SensorEvent aEvent) {
		// The quaternion comes as w, x, y, z.
		SensorManager.getQuaternionFromVector(m_Quaternion, aEvent.values);
		// Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
		int angle = m_Context.getWindowManager().getDefaultDisplay().getRotation() * 90;
		// The view takes x, y, z first and w last, so element 0 moves to the end. For example,
		// sensor values 0.1, 0.2, 0.3, 0.927 give the quaternion 0.927, 0.1, 0.2, 0.3, and the
		// view gets 0.1, 0.2, 0.3, 0.927; display rotation 3 makes the angle 270.
		m_View.updateRotation(m_Quaternion[1], m_Quaternion[2], m_Quaternion[3], m_Quaternion[0],
				angle);
	}

	@Override
	public void onAccuracyChanged(Sensor aSensor, int aAccuracy) {
	}
}
