package com.velbevik.model;

import org.mapsforge.geo.GeoCoordinate;

/**
 * A metro graph node: its position, its kind (coordType: 0 and 2 are not stations) and the
 * intersection it belongs to.
 */
public class MetroNode extends GeoCoordinate {
	public int coordType;
	public int intersectionId;

	public MetroNode(double latitude, double longitude) {
		super(latitude, longitude);
	}

	public MetroNode(double latitude, double longitude, int coordType, int intersectionId) {
		super(latitude, longitude);
		this.coordType = coordType;
		this.intersectionId = intersectionId;
	}
}
