package com.velbevik.ar;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;

import com.velbevik.Navigator;
import com.velbevik.ar.views.PoiView;
import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.AndroidUtils;

/**
 * Base of the camera screens: follows the user's location and the direction the camera looks
 * at (azimuth from the accelerometer and the magnetic field, corrected by the declination of the
 * location) and hands both to the POI views.
 */
public abstract class CompassActivity extends com.velbevik.view.BaseLocationActivity implements SensorEventListener {

	protected Location currentLocation;
	protected boolean calibrationNeeded;
	private SensorManager sensorManager;
	private final float[] gravity = new float[3];
	private final float[] geomagnetic = new float[3];
	private boolean hasGravity;
	private boolean hasGeomagnetic;
	private boolean updatesEnabled;
	private boolean showLocationNotice;

	@Override
	protected void initServices(Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		initActivity(savedInstanceState);
	}

	protected void initActivity(Bundle savedInstanceState) {
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	/** Starts (or stops) the location requests and the compass; showNotice tells the user when location is off. */
	protected final void enableUpdates(boolean enabled, boolean showNotice) {
		updatesEnabled = enabled;
		showLocationNotice = showNotice;
		if (enabled) {
			startUpdates();
		} else if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	private void startUpdates() {
		if (!AndroidUtils.hasCompass(getApplicationContext()) || sensorManager == null) {
			onSensorsReady();
			return;
		}
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
		LocationService.requestLocationForActivity(this, showLocationNotice, 3992);
	}

	/** Called when the device has no compass: the camera view cannot be shown. */
	public abstract void onSensorsReady();

	@Override
	protected void onResume() {
		super.onResume();
		if (updatesEnabled) startUpdates();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sensorManager != null) sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event == null) return;
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			System.arraycopy(event.values, 0, gravity, 0, 3);
			hasGravity = true;
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(event.values, 0, geomagnetic, 0, 3);
			hasGeomagnetic = true;
		}
		float[] rotation = new float[9];
		if (!hasGravity || !hasGeomagnetic || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return;
		// the camera looks along the device's -Z axis, held upright
		float[] remapped = new float[9];
		SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
		float[] orientation = new float[3];
		SensorManager.getOrientation(remapped, orientation);
		float azimuth = (float) Math.toDegrees(orientation[0]);
		if (currentLocation != null) {
			azimuth += new GeomagneticField((float) currentLocation.getLatitude(), (float) currentLocation.getLongitude(),
					(float) currentLocation.getAltitude(), System.currentTimeMillis()).getDeclination();
		}
		ArPoiManager.setOrientation((azimuth + 360) % 360, (float) Math.toDegrees(orientation[1]));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (sensor != null && sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			calibrationNeeded = accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW;
		}
	}

	@Override
	public void onLocationUpdate(int fbMode, int requestCode, Location lastLocation) {
		if (lastLocation != null) {
			onLocationChanged(currentLocation == null ? -1 : (int) currentLocation.getAccuracy(), (int) lastLocation.getAccuracy(), lastLocation);
		}
	}

	/** The new location moves every POI view (distance and bearing). */
	public void onLocationChanged(int oldAccuracy, int newAccuracy, Location newLocation) {
		currentLocation = newLocation;
		for (PoiView poi : ArPoiManager.getPoiViews()) {
			poi.updateLocation(newLocation);
		}
	}

	@Override
	public void handleBackPressed() {
		Navigator.startGuideActivity(this);
	}
}
