/*
 * Places single PoiMarker views around a user fixed at latitude 12.5, longitude -70.0, sets
 * heading and field of view on ArPoiManager, draws onto a 600 by 800 canvas and reads back screen
 * position and visibility.
 */
package com.velbevik.ar.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;

import com.velbevik.ar.ArPoiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AR placement: a POI sits across the screen by its bearing against the heading (60 degree view), wraps across north, and hides outside the view. */
@RunWith(RobolectricTestRunner.class)
public class PoiPlacementTest {
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888));

	private PoiMarker at(double lat, double lon) {
		final Location user = new Location("gps");
		user.setLatitude(12.5);
		user.setLongitude(-70.0);
		final PoiMarker poi = new PoiMarker("p", lat, lon, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null, 1);
		poi.updateLocation(user);
		return poi;
	}

	@Test
	public void bearingAgainstHeadingGivesTheHorizontalPlace() {
		final PoiMarker east = at(12.5, -69.99);
		ArPoiManager.setFieldOfView(60);
		ArPoiManager.setOrientation(80, 0);
		east.drawMarker(canvas);
		assertTrue(east.isVisible());
		// East lies at a bearing of about 90; against a heading of 80 that is 10 degrees right,
		// and 600 pixels over 60 degrees gives 10 per degree, so X is 300 + 100 = 400.
		assertEquals(300 + 10 * 10, east.getScreenX(), 1);
		ArPoiManager.setOrientation(0, 0);
		east.drawMarker(canvas);
		// At heading 0 the POI is 90 degrees off, beyond the 30 on either side of the view.
		assertFalse(east.isVisible());
	}

	@Test
	public void headingsAcrossNorthWrapAndNearerPoisSitLower() {
		final PoiMarker north = at(12.51, -70.0), farNorth = at(12.53, -70.0);
		ArPoiManager.setOrientation(350, 0);
		north.drawMarker(canvas);
		farNorth.drawMarker(canvas);
		// Bearing 0 against heading 350 is taken as 10 degrees right, not 350 left, giving the
		// same X of 400.
		assertEquals(300 + 10 * 10, north.getScreenX(), 1);
		assertTrue(north.getScreenY() > farNorth.getScreenY());
	}
}
