// Stand-in for Google Maps (play-services-maps; the served builds are AndroidX only): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final String snippet;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public String getTitle() { return title; }
	public String getSnippet() { return snippet; }
}
