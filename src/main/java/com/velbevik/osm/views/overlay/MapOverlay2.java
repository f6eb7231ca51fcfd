/*
 * Keeps one marker item built from the drawable passed to the constructor and draws it for each
 * frame's bounding box and zoom level. Drawing is synchronized on the overlay, the same monitor
 * UserPositionOverlay takes while it moves the point and swaps the picture, so a frame never sees
 * only one of those two changes. Overlays are compared and hashed only by their priority.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.c.d;
import org.mapsforge.geo.GeoCoordinate;

/**
 * An overlay showing one marker at a position; update moves it and swaps its picture.
 */
public abstract class MapOverlay2 implements d {

	protected final MapView mapView;
	protected final org.mapsforge.android.maps.c.c markerItem;
	private final int priority;

	/**
	 * The marker drawable is wrapped once in the item; later pictures replace its drawable rather
	 * than creating a new item.
	 */
	public MapOverlay2(MapView mapView, Drawable marker, int priority) {
		this.mapView = mapView;
		this.markerItem = new org.mapsforge.android.maps.c.c(marker);
		this.priority = priority;
	}

	public abstract void update(Location location, Drawable marker, boolean repaint, boolean force);

	protected static GeoCoordinate toGeoPoint(Location location) {
		// A null location gives a null point; otherwise latitude and longitude are copied over.
		return location == null ? null : new GeoCoordinate(location.getLatitude(), location.getLongitude());
	}

	/** Removes the marker from the map. */
	public void clear() {
		markerItem.a((GeoCoordinate) null);
	}

	@Override
	public void a() {
		clear();
	}

	@Override
	public synchronized void a(BoundingBox boundBox, byte zoom, Canvas canvas) {
		// The corner passed to the item is built from the box's western longitude and northern
		// latitude at the frame's zoom.
		org.mapsforge.a.a.c upperLeft = new org.mapsforge.a.a.c(org.mapsforge.a.b.b.g(boundBox.minLongitude, zoom),
				org.mapsforge.a.b.b.a(boundBox.maxLatitude, zoom));
		markerItem.a(zoom, canvas, upperLeft);
	}

	@Override
	public boolean a(MapView mapView) {
		return false;
	}

	@Override
	public boolean a(MotionEvent event, MapView mapView) {
		return false;
	}

	@Override
	public int b() {
		return priority;
	}

	@Override
	public int c() {
		return priority;
	}

	@Override
	public boolean equals(Object o) {
		// Equality rests on the priority alone, so two overlays with the same priority count as
		// equal.
		return o instanceof d && ((d) o).c() == priority;
	}

	@Override
	public int hashCode() {
		// Returns the priority so that equal overlays also hash alike.
		return priority;
	}
}
