/*
 * Returns nearby points of interest around an origin fixed at construction, for the category given
 * at query time. The stored mode picks how wide the search is.
 */
package com.velbevik.core;

import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.PointOfInterest;

import org.mapsforge.geo.GeoCoordinate;

import java.util.ArrayList;
import java.util.Date;

/**
 * CursorProvider for queries by radius.
 */
public final class RadiusCursorProvider implements CursorQuery {
	
	private GeoCoordinate origin;
	private int radius;
	/**
	 * With 0, the search passes -1 in place of a radius; with 1, it uses the stored radius; any
	 * other value returns null.
	 */
	private int mode;
	
	public RadiusCursorProvider(GeoCoordinate origin, int radius, int mode) {
		this.origin = origin;
		this.radius = radius;
		this.mode = mode;
	}
	
	@Override
	public final Cursor query(ArrayList<Integer> typeIds, int categoryId, String subjectTypes, Date sd, Date ed, TripDao db,
			int tripId, String locale, int all, Object sortType, int isList, String searchPhrase, FilterCriteria filterData, int days, boolean showHidden) {
		// With no origin there is no search at all, and the result is null.
		if (origin == null) {
			return null;
		}
		
		Cursor res = null;
		switch (mode) {
		case 0:
			res = PointOfInterest.getNearbyPois(db, categoryId, origin, -1);
			break;
		case 1:
			res = PointOfInterest.getNearbyPois(db, categoryId, origin, radius);
		}
				
		return res;
	}

}
