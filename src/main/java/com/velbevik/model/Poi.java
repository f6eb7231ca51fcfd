/*
 * A map point that extends GeoCoordinate with display fields. The PointOfInterest constructor
 * copies fields into differently named ones: subjectId becomes category, color becomes priority,
 * symbol becomes description, showRating becomes visible and hasYelp2 becomes photoUrl.
 */
package com.velbevik.model;

import org.mapsforge.geo.GeoCoordinate;

public class Poi extends GeoCoordinate {

	public String label;
	public String subtitle;
	public int sortOrder;
	public int count;

	public int poiId;
    public String name;
	public float rating;
    public int category;
    public int priority;
	public String description;
    public boolean visible;
	public String photoUrl;
	public String picture;
	public int pictureId;

	public Poi(PointOfInterest poi) {
		super(poi);
		this.poiId = poi.poiId;
		this.name = poi.name;
		this.rating = poi.rating;
		this.category = poi.subjectId;
		this.priority = poi.color;
		this.description = poi.symbol;
		this.visible = poi.showRating;
		this.photoUrl = poi.hasYelp2;
	}

	public Poi(){
	}

	public Poi(double lat, double lon) {
		super(lat, lon);
	}

}
