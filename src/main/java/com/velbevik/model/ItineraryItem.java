package com.velbevik.model;

/** A day of a cruise itinerary as its map marker and balloon show it. */
public class ItineraryItem extends org.mapsforge.geo.GeoCoordinate {
	public int markerId;
	public String title;
	public String dayNumberText;
	public CharSequence departureInfo;
	public String photoUrl;

	public ItineraryItem(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
