/*
 * Cursor strategy for nearby points of interest, chosen by a mode fixed at construction. Mode 0
 * with a position returns getNearbyPois results. Mode 2 returns a name-sorted section query. Other
 * modes, and mode 0 without a position, fall through: they sort by name when no position is known
 * and by distance through queryPoisFiltered when one is. Failures are reported and yield null.
 */
package com.velbevik.core;

import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;

import java.util.ArrayList;
import java.util.Date;

public final class NearbyCursorQuery implements CursorQuery {

	private final int mode;
	private org.mapsforge.geo.GeoCoordinate position;

	public NearbyCursorQuery(org.mapsforge.geo.GeoCoordinate position, int mode) {
		this.position = position;
		this.mode = mode;
	}

	@Override
	public final Cursor query(final ArrayList<Integer> voyagesList, final int voyageId,
			final String letter, final Date defaultDateFrom,
			final Date defaultDateTo, TripDao tripDao, int activityId,
			String searchText, int limit, Object filteredTypesIds, int catId, String filter,
			FilterCriteria filterCriteria, int advanceSearch,
			final boolean showEventPois) {
		Cursor poisCursor = null;
		try {
			switch (mode) {
				case 0:
					if (position != null) {
						return PointOfInterest.getNearbyPois(tripDao,
								voyageId, position, -1);
					}
					break;
				case 2:
					return PointOfInterest.queryPoiSection(searchText, voyageId,
							"name", false, showEventPois, tripDao);
			}
			// Both null-position branches run the same name query, so location access does not
			// change the result here.
			if(position == null && AndroidUtils.hasLocationAccess(tripDao.context)) {
				poisCursor = PointOfInterest.queryPoiSection(searchText, voyageId,
						"name", false, showEventPois, tripDao);
			} else if (position == null) {
				poisCursor = PointOfInterest.queryPoiSection(searchText, voyageId,
						"name", false, showEventPois, tripDao);
			} else {
				poisCursor = PointOfInterest.queryPoisFiltered(voyageId,
						"distance",
						position, searchText, false, tripDao);
			}
		} catch (Exception ex) {
			AndroidUtils.reportException(ex, false);
		}
		return poisCursor;
	}

}
