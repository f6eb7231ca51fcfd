package org.mapsforge.a.a;

import org.mapsforge.geo.GeoCoordinate;

/**
 * A map position: the centre point and the zoom level.
 */
public final class b {
	public final GeoCoordinate a;
	public final byte b;

	public b(GeoCoordinate geoPoint, byte zoomLevel) {
		this.a = geoPoint;
		this.b = zoomLevel;
	}
}
