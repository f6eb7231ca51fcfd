package org.mapsforge.android.maps.c;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.android.maps.MapView;

/**
 * An overlay drawn over the map: a(box, zoom, canvas) draws it, b() orders the drawing (ascending),
 * c() identifies it, a(event, view) tells whether a touch hits it and a(view) handles that tap.
 */
public interface d {
	void a();

	boolean a(MapView mapView);

	boolean a(MotionEvent event, MapView mapView);

	void a(BoundingBox boundingBox, byte zoomLevel, Canvas canvas);

	int b();

	int c();
}
