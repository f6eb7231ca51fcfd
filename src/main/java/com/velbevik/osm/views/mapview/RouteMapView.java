package com.velbevik.osm.views.mapview;

import android.content.Context;

import com.velbevik.dao.TripDao;
import com.velbevik.osm.airport.AirportGate;

import org.mapsforge.android.maps.c.f;

/**
 * The routing map: the route line, its start and end markers and the user's position on it.
 */
public final class RouteMapView extends BaseMapView {

	public RouteMapView(Context context, TripDao dao) {
		super(context, dao);
	}

	@Override
	protected f createOverlay(AirportGate item) {
		return createItem(item);
	}
}
