package com.velbevik.osm.views.mapview;

import android.content.Context;

import com.velbevik.dao.TripDao;
import com.velbevik.osm.airport.AirportGate;

import org.mapsforge.android.maps.c.f;

import java.util.ArrayList;
import java.util.List;

/**
 * The browse map: items of the browsed tile source, or of the listed subjects, are plain markers;
 * the others are default enhanced markers. The caption is shown as the map's label.
 */
public final class BrowseMapView extends BaseMapView {

	private final int tileSourceId;
	private final List<Integer> subjectIds;

	public BrowseMapView(Context context, TripDao dao, int tileSourceId, List<Integer> subjectIds, String caption) {
		super(context, dao);
		this.tileSourceId = tileSourceId;
		this.subjectIds = subjectIds == null ? new ArrayList<Integer>() : subjectIds;
		showLabel(caption);
	}

	@Override
	protected f createOverlay(AirportGate item) {
		if (item.sourceId == tileSourceId || subjectIds.contains(item.kind)) {
			return createItem(item);
		}
		return new EnhancedMarkerItemDefault(item);
	}
}
