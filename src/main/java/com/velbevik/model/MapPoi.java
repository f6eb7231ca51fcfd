package com.velbevik.model;

/** A POI shown on the journal map, with the ids a picture taken there is linked by. */
public class MapPoi extends org.mapsforge.geo.GeoCoordinate {
	public int pk;
	public int mtripId;
	public int shareId;
	public String localId;
	public String pictureFileName;
}
