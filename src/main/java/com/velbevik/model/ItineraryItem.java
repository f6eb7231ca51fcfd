package com.velbevik.model;

/** A day of a cruise itinerary as its map marker and balloon show it. */
public class ItineraryItem extends org.mapsforge.a.a.a_2 {
	public int markerId;
	public String title;
	public String dayNumberText;
	public String departureInfo;
	public String photoUrl;

	public ItineraryItem(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
