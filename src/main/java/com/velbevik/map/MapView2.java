package com.velbevik.map;

import android.location.Location;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.geo.GeoCoordinate;

/**
 * A map view as the map fragments drive it, whatever renders it.
 */
public interface MapView2 {

	void pause();

	void resume();

	org.mapsforge.a.a.b getMapPosition();

	void centerOn(Location l, byte zoomLevel);

	void updateLocation(Location l, boolean recenter);

	void zoomToBounds(BoundingBox b, boolean animated, boolean autodetect);

	void release();

	void setEnableMyLocation(boolean enable);

	byte getZoomLevel();

	GeoCoordinate getCenterPoint();
}
