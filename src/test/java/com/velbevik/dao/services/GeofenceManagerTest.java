/*
 * Drives `GeofenceManager` on a Robolectric database with one selected guide, one subject and
 * three POIs, and checks which fences it registers. Only tracked POIs not yet notified get a
 * fence. After a move the test calls `updateGeofences` again and checks whether the fence list is
 * rebuilt. After each call, `settle` lets the manager's background and main-thread work finish
 * before the checks read `geofences` and the preferences.
 */
package com.velbevik.dao.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Geofences are registered around the tracked, not yet notified POIs, and again only after moving half the radius. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceManagerTest {

	private static Location at(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/**
	 * Idles the main looper 40 times with 25 ms sleeps, about 1 s in all.
	 */
	private static void settle(GeofenceManager manager) throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	@Test
	public void fencesGoAroundTrackedPoisAndFollowTheUser() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		TripDao dao = MainDb.open(app);
		// Guide 1 is selected, and its screen item and subject conf both point at subject 3, which
		// is active and 'general'. City 1 belongs to guide 1.
		dao.execSQL("INSERT INTO ZGUIDE (ZIDMTRIP, ZISSELECTED, ZSCREENITEMCONF, ZSUBJECTCONF) VALUES (1, 1, 1, 1)");
		dao.execSQL("INSERT INTO ZGUIDESCREENITEM (ZIDMTRIP, ZSCREENITEMCONF, ZSUBJECT) VALUES (1, 1, 3)");
		dao.execSQL("INSERT INTO ZSUBJECT (ZIDMTRIP, ZTYPE, ZISACTIVE) VALUES (3, 'general', 1)");
		dao.execSQL("INSERT INTO ZSUBJECTCONFITEM (ZIDMTRIP, ZSUBJECTCONF, ZSUBJECT, ZPOSITION) VALUES (1, 1, 3, 1)");
		dao.execSQL("INSERT INTO ZCITY (ZIDMTRIP, ZGUIDE) VALUES (1, 1)");
		// POI 1 is tracked and not notified, POI 2 is tracked but already notified, and POI 3 is
		// not tracked, so only POI 1 qualifies at first.
		dao.execSQL("INSERT INTO ZPOI (Z_PK, ZIDMTRIP, ZCITY, ZSUBJECT, ZISTRACKING, ZGEOFENCE_NOTIFIED, ZLATITUDE, ZLONGITUDE) VALUES "
				+ "(1, 11, 1, 3, 1, null, 12.55, -70.05), (2, 12, 1, 3, 1, 1, 12.56, -70.05), (3, 13, 1, 3, 0, null, 12.57, -70.05)");
		AppPreferences prefs = AppPreferences.getInstance(app);
		prefs.putBoolean("IS_GEOFENCE_ACTIVED", true);
		prefs.putBoolean("IS_GEOFENCE_AS_ISSUE", false);
		prefs.putBoolean("IS_GEOFENCE_REGISTRED", false);
		// Radius 200 m, so half the radius is 100 m.
		prefs.putFloat("GEOFENCE_RADIUS_KEY", 200f);

		GeofenceManager manager = new GeofenceManager(app);
		manager.updateGeofences(at(12.55, -70.05));
		settle(manager);
		assertEquals(1, manager.geofences.size());
		Geofence fence = manager.geofences.get(0);
		// The request id is the `Z_PK` 1, not the `ZIDMTRIP` 11.
		assertEquals("1", fence.getRequestId());
		assertTrue(prefs.getBoolean("IS_GEOFENCE_REGISTRED", false));
		assertFalse(prefs.getBoolean("IS_GEOFENCE_AS_ISSUE", true));

		// POI 3 now qualifies, but the next check shows the list is not rebuilt until the user has
		// moved far enough.
		dao.execSQL("UPDATE ZPOI SET ZISTRACKING=1 WHERE Z_PK=3");
		// 0.0005 degrees of latitude is about 55 m, at roughly 111 km a degree, which is under 100
		// m.
		manager.updateGeofences(at(12.5505, -70.05));
		settle(manager);
		assertEquals("moved about 55 m of a 200 m radius: kept", 1, manager.geofences.size());
		// 0.002 degrees from the first point is about 222 m, past 100 m, so the fences are rebuilt
		// and POI 3 is added.
		manager.updateGeofences(at(12.552, -70.05));
		settle(manager);
		assertEquals(2, manager.geofences.size());
	}
}
