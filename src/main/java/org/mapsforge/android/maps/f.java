package org.mapsforge.android.maps;

import android.graphics.Point;

import org.mapsforge.geo.GeoCoordinate;

/**
 * Turns geo points into pixel positions on the map view, relative to its upper-left corner.
 */
public class f {
	private final MapView mapView;

	f(MapView mapView) {
		this.mapView = mapView;
	}

	/** The point's pixel position at the given zoom level, around the current centre. */
	public Point a(GeoCoordinate geoPoint, byte zoomLevel) {
		return toPixels(geoPoint, zoomLevel, null);
	}

	/** The point's pixel position at the current zoom level, written into reuse when it is given. */
	public Point a(GeoCoordinate geoPoint, Point reuse) {
		return toPixels(geoPoint, this.mapView.getMapViewPosition().b(), reuse);
	}

	private Point toPixels(GeoCoordinate geoPoint, byte zoomLevel, Point reuse) {
		if (geoPoint == null) {
			return null;
		}
		GeoCoordinate center = this.mapView.getMapViewPosition().d().a;
		double left = org.mapsforge.a.b.b.g(center.getLongitude(), zoomLevel) - this.mapView.getWidth() / 2d;
		double top = org.mapsforge.a.b.b.a(center.getLatitude(), zoomLevel) - this.mapView.getHeight() / 2d;
		Point point = reuse != null ? reuse : new Point();
		point.x = (int) Math.round(org.mapsforge.a.b.b.g(geoPoint.getLongitude(), zoomLevel) - left);
		point.y = (int) Math.round(org.mapsforge.a.b.b.a(geoPoint.getLatitude(), zoomLevel) - top);
		return point;
	}
}
