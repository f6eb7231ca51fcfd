package com.velbevik.view.fragment.map.googlemarker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * A tap on a marker's info window opens the POI the marker stands for.
 */
final class MarkerInfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
	private final AbstractPoiMapFragment fragment;

	MarkerInfoWindowClickListener(AbstractPoiMapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		AbstractPoiMapFragment.showPoiDetails(fragment, marker);
	}
}
