package com.velbevik.osm.views.mapview;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.velbevik.dao.TripDao;
import com.velbevik.osm.airport.AirportGate;

import org.mapsforge.android.maps.c.f;

/**
 * The trip map: the day's visits drawn as numbered markers in their itinerary order.
 */
public class OsmMapView extends BaseMapView {

	public OsmMapView(Context context, TripDao dao) {
		super(context, dao);
	}

	@Override
	protected f createOverlay(AirportGate item) {
		return new TextMarkerItem(item) {
			@Override
			public Drawable getDrawable(AirportGate gate) {
				return getMarkerDrawable(gate.category, gate.priority, gate.description);
			}
		};
	}
}
