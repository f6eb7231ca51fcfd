/*
 * Cursor strategy for keyword search of points of interest, relative to a location captured at
 * construction. Of all the query arguments only searchText and tripDao are used. A null location
 * is passed on as a null coordinate. Any exception is reported and null is returned, so callers
 * must handle a null cursor.
 */
package com.velbevik.core;

import android.database.Cursor;
import android.location.Location;

import com.velbevik.dao.TripDao;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;

import java.util.ArrayList;
import java.util.Date;

public final class LocationCursorQuery implements CursorQuery{

	private Location location;

	public LocationCursorQuery(Location currentLocation) {
		this.location = currentLocation;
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
			poisCursor =  PointOfInterest.queryPoisByKeyword(
					searchText, location != null? new org.mapsforge.geo.GeoCoordinate(location):null, tripDao);
		} catch (Exception ex) {
			AndroidUtils.reportException(ex, false);
		}
		return poisCursor;
	}

}
