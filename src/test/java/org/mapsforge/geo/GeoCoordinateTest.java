/*
 * Checks that GeoCoordinate parses "lat;lon" strings and writes them back unchanged, that it
 * orders by longitude first, and that it measures distance in metres. A three-part string leaves
 * latitude at −500 and the coordinate invalid.
 */
package org.mapsforge.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoCoordinateTest {

	@Test
	public void parsesLatSemicolonLon() {
		GeoCoordinate c = new GeoCoordinate("12.5;-70.25");
		assertEquals(12.5, c.getLatitude(), 0);
		assertEquals(-70.25, c.getLongitude(), 0);
		assertEquals("12.5;-70.25", c.toCoordinateString());
		assertTrue(c.isValid());
	}

	@Test
	public void otherPartCountsStayUnset() {
		GeoCoordinate c = new GeoCoordinate("1;2;3");
		assertEquals(-500, c.getLatitude(), 0);
		assertFalse(c.isValid());
	}

	@Test
	public void sortsByLongitudeThenLatitude() {
		// Longitude decides first: 1 < 2 wins although latitude 50 > 10. At equal longitude, the
		// larger latitude sorts later.
		assertTrue(new GeoCoordinate(50, 1).compareTo(new GeoCoordinate(10, 2)) < 0);
		assertTrue(new GeoCoordinate(11, 2).compareTo(new GeoCoordinate(10, 2)) > 0);
	}

	@Test
	public void distanceInMeters() {
		// one degree of latitude is about 110.6 km at the equator
		assertEquals(110574, new GeoCoordinate(0, 10).distanceTo(1, 10), 500);
	}
}
