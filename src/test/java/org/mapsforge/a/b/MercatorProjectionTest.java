/*
 * Checks that values produced by b.g and b.a come back through pixelXToLongitude and
 * pixelYToLatitude within 1e-9. It also pins the values at the world's edges at zoom 2.
 */
package org.mapsforge.a.b;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MercatorProjectionTest {

	@Test
	public void pixelsRoundTripToDegrees() {
		byte zoom = 14;
		double lat = 12.5211, lon = -69.9683;
		assertEquals(lon, b.pixelXToLongitude(b.g(lon, zoom), zoom), 1e-9);
		assertEquals(lat, b.pixelYToLatitude(b.a(lat, zoom), zoom), 1e-9);
	}

	@Test
	public void worldSpansTheMapAndPolesAreClamped() {
		byte zoom = 2;
		assertEquals(0, b.g(-180, zoom), 0);
		assertEquals(1024, b.g(180, zoom), 0);
		// The asserted map is 1024 px across at zoom 2, so the equator sits at its middle, 512,
		// and ±90° are expected at the edges within 1e-6.
		assertEquals(512, b.a(0, zoom), 1e-9);
		assertEquals(0, b.a(90, zoom), 1e-6);
		assertEquals(1024, b.a(-90, zoom), 1e-6);
	}
}
