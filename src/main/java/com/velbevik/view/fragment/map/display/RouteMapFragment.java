/*
 * Marks the ship's place on a map surface and centres on it once the map is ready. It stops if the
 * arguments, the map view or either coordinate is missing. Otherwise it swaps one annotation for a
 * location annotation at that place and centres there at zoom level 13.
 */
package com.velbevik.view.fragment.map.display;

import android.location.Location;

import com.aruba.guide.R;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.map.AbstractMapFragment;

/**
 * The map of the way back to the ship: the ship's place (the "center_latitude_key" and
 * "center_longitude_key" arguments) and the user's position.
 */
public final class RouteMapFragment extends AbstractMapFragment<SKMapSurfaceViewIMap> {

	@Override
	protected int getLayoutId() {
		return R.layout.map_view_route_to_ship;
	}

	@Override
	protected void onMapReady() {
		if (getArguments() == null || mapView == null) {
			return;
		}
		double lat = getArguments().getDouble("center_latitude_key", -500);
		double lon = getArguments().getDouble("center_longitude_key", -500);
		// -500 is the default that getDouble returns for an absent key, so it marks a coordinate
		// that was never given.
		if (lat == -500 || lon == -500) {
			return;
		}
		((SKMapSurfaceViewIMap) mapView).removeAnnotation(-400);
		((SKMapSurfaceViewIMap) mapView).addAnnotation(UiHelper.createLocationAnnotation(lat, lon, getActivity().getApplicationContext()));
		Location ship = org.mapsforge.geo.GeoCoordinate.createLocation(lat, lon);
		centerOn(ship, (byte) 13);
	}
}
