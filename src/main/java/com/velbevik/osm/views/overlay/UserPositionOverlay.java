/*
 * Shows the user's position as a single marker. Each updatePosition call moves the marker, keeps
 * the drawable returned by markerItem.a(), and always asks the map's overlay controller to
 * repaint.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.drawable.Drawable;
import android.location.Location;

import org.mapsforge.android.maps.MapView;

/**
 * The user's position while routing, drawn with the routing marker.
 */
public final class UserPositionOverlay extends MapOverlay2 {

	public UserPositionOverlay(MapView mapView, Drawable marker, int priority) {
		super(mapView, marker, priority);
	}

	public void updatePosition(Location location) {
		update(location, markerItem.a(), true, true);
	}

	@Override
	public void update(Location location, Drawable marker, boolean repaint, boolean force) {
		// Locks the same monitor as the synchronized draw in MapOverlay2, so a frame never falls
		// between the move and the picture swap.
		synchronized (this) {
			markerItem.a(toGeoPoint(location));
			markerItem.b(marker);
		}
		// The repaint request is made after the lock is released.
		if (repaint) {
			mapView.getOverlayController().l();
		}
	}
}
