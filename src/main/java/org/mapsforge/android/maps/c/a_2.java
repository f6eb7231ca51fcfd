/*
 * Draws one circle item. Draw projects the centre to canvas pixels through the Mercator helpers in
 * org.mapsforge.a.b.b, converts the radius from metres to pixels at that latitude, and skips
 * circles that lie wholly off the canvas. The centre and radius setters synchronize on the same
 * object as draw.
 */
package org.mapsforge.android.maps.c;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.mapsforge.geo.GeoCoordinate;

/**
 * A circle around a geo point with a radius in metres, filled and outlined with the given paints
 * (either may be null).
 */
public final class a_2 implements f {
	private static final double EARTH_CIRCUMFERENCE = 40075016.686;
	private final Paint fill;
	private final Paint stroke;
	private GeoCoordinate center;
	private float radius;

	public a_2(Paint fill, Paint stroke) {
		this.fill = fill;
		this.stroke = stroke;
	}

	@Override
	public final synchronized boolean a(byte zoomLevel, Canvas canvas, org.mapsforge.a.a.c upperLeft) {
		// Nothing is drawn before a centre is set, when the radius is negative, or when neither
		// paint is given; the initial radius of 0 passes this check.
		if (this.center == null || this.radius < 0 || (this.fill == null && this.stroke == null)) {
			return false;
		}
		double lat = this.center.getLatitude();
		float x = (float) (org.mapsforge.a.b.b.g(this.center.getLongitude(), zoomLevel) - upperLeft.a);
		float y = (float) (org.mapsforge.a.b.b.a(lat, zoomLevel) - upperLeft.b);
		// metres per pixel at this latitude and zoom
		double resolution = Math.cos(Math.toRadians(lat)) * EARTH_CIRCUMFERENCE / org.mapsforge.a.b.b.mapSize(zoomLevel);
		// Example: at latitude 0 and zoom 10 the map is 262144 px wide, or about 152.9 m per
		// pixel, so 1000 m is about 6.5 px.
		float r = (float) (this.radius / resolution);
		// Compares the square around the circle with the canvas bounds, and returns false only
		// when that square is entirely outside.
		if (x + r < 0 || x - r > canvas.getWidth() || y + r < 0 || y - r > canvas.getHeight()) {
			return false;
		}
		if (this.fill != null) {
			canvas.drawCircle(x, y, r, this.fill);
		}
		if (this.stroke != null) {
			canvas.drawCircle(x, y, r, this.stroke);
		}
		return true;
	}

	public final synchronized void a(GeoCoordinate center) {
		this.center = center;
	}

	public final synchronized void a(float radiusMeters) {
		this.radius = radiusMeters;
	}
}
