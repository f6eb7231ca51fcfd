package com.velbevik.osm.views.overlay;

import org.mapsforge.geo.GeoCoordinate;

/**
 * A balloon or marker drawn for one item; the map shows it in its balloon overlay.
 */
public abstract class MapOverlay<T extends GeoCoordinate> extends DrawableOverlayItem<T> {

	public MapOverlay(T item) {
		super(item);
	}
}
