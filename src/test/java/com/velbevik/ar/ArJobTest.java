/*
 * Opens the augmented reality screen through Navigator on a Robolectric device given compass and
 * location features, location and camera permissions, and shadow accelerometer and magnetic
 * sensors. A fixed location is passed to the activity, the first entry of the arSubjectLL list is
 * clicked, sensor readings are sent, and drawing the arLayoutARL view onto a 600 by 800 canvas
 * leaves ArPoiManager holding one placed POI view.
 */
package com.velbevik.ar;

import com.velbevik.maps.MapDb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.velbevik.Navigator;
import com.velbevik.ar.ArPoiManager;
import com.velbevik.ar.AugmentedRealityActivity;
import com.velbevik.ar.views.PoiView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;


/** Job 14: the camera view opened through Navigator places the POIs around the location the device reports. */
@RunWith(RobolectricTestRunner.class)
public class ArJobTest {

	@Test
	public void cameraViewPlacesNearbyPoisByDistanceAndBearing() throws Exception {
		final Context app = MapDb.install();
		// Features, permissions and sensors are all set up before the activity is built below.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetic);
		final Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(12.573);
		here.setLongitude(-70.045);
		here.setTime(System.currentTimeMillis());

		final Activity host = Robolectric.buildActivity(Activity.class).get();
		Navigator.openAugmentedReality(host);
		// Builds the activity from the intent Navigator started on the host, then runs it through
		// setup.
		final AugmentedRealityActivity activity = Robolectric.buildActivity(AugmentedRealityActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		MapDb.settle();
		activity.onLocationUpdate(0, 3992, here);
		((android.view.ViewGroup) activity.findViewById(com.aruba.guide.R.id.arSubjectLL)).getChildAt(0).performClick();
		MapDb.settle();
		// The accelerometer reading puts all of gravity, 9.81, on the y axis, and the magnetic
		// reading has no x part; these two events supply the orientation used when drawing.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 9.81f, 0}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[]{0, -10f, -30f}).build());
		final android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(600, 800, android.graphics.Bitmap.Config.ARGB_8888));
		// The layout is drawn once before the placed view is read.
		activity.findViewById(com.aruba.guide.R.id.arLayoutARL).draw(canvas);
		assertEquals(1, ArPoiManager.getPoiViews().size());
		final PoiView poi = ArPoiManager.getPoiViews().get(0);
		assertEquals("Sunset Kitchen", poi.pointOfInterest.name);
		assertEquals(332, poi.getDistance(), 2);
		// due north of the user; the device faces magnetic north, about 12 degrees west of it here
		assertTrue(poi.isVisible());
		// The canvas is 600 pixels wide, so a screen X between 300 and 600 puts the POI right of
		// centre.
		assertTrue(poi.getScreenX() > 300 && poi.getScreenX() < 600);
	}
}
