/*
 * Hands the category, the type id list and the subject type string to
 * PointOfInterest.querySubjects and returns its cursor. Any exception is reported and turned into
 * a null result, so callers must handle a missing cursor.
 */
package com.velbevik.core;

import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * CursorProvider for queries by a list of ids.
 */
public final class IdListCursorProvider implements CursorQuery {
	
	@Override
	public final Cursor query(ArrayList<Integer> typeIds, int categoryId, String subjectTypes, Date sd, Date ed, TripDao db,
			int tripId, String locale, int tabletMode, Object sortType, int radius, String searchPhrase, FilterCriteria filterData, int days, boolean showHidden) {
		try {
			// Keeps no state between calls; every input to the query comes from the call's
			// arguments.
			return PointOfInterest.querySubjects(db, locale, categoryId, typeIds, subjectTypes);
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

}
