/*
 * Lists a subject's points of interest in the sort direction saved for that category and subject
 * type. Any failure is reported and the result is null.
 */
package com.velbevik.core;

import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.SortOrder;
import com.velbevik.tools.AndroidUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * CursorProvider for queries sorted by the stored sort order of the subject.
 */
public final class TripStatusCursorProvider implements CursorQuery {
	
	@Override
	public final Cursor query(ArrayList<Integer> typeIds, int categoryId, String subjectTypes, Date sd, Date ed, TripDao db,
			int tripId, String locale, int tabletMode, Object sortType, int radius, String searchPhrase, FilterCriteria filterData, int days, boolean showHidden) {
		try {
			// Only a stored value of exactly 1 means ascending; any other value, such as 0, sorts
			// descending.
			boolean ascending = SortOrder.getSortAscend(categoryId, subjectTypes, db) == 1;
					
			return PointOfInterest.queryPoisForSubject(locale, categoryId, subjectTypes, ascending, db);
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

}
