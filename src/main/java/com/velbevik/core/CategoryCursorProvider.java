/*
 * Builds the cursor for one category's most popular points of interest, with the category fixed
 * when the provider is made. A failed query is reported and yields null instead of throwing.
 */
package com.velbevik.core;

import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;

import java.util.ArrayList;
import java.util.Date;

public final class CategoryCursorProvider implements CursorQuery {
	
	/**
	 * Set once by the constructor. query reads this field, not its own categoryId argument.
	 */
	private final int categoryId;
	
	public CategoryCursorProvider(int catId) {
		super();
		this.categoryId = catId;
	}
	
	@Override
	public final Cursor query(ArrayList<Integer> typeIds, int categoryId, String subjectTypes, Date sd, Date ed, TripDao db,
			int tripId, String locale, int tabletMode, Object sortType, int radius, String searchPhrase, FilterCriteria filterData, int days, boolean showHidden) {
		try {
			return PointOfInterest.getTopPopularPois(db, this.categoryId);
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

}
