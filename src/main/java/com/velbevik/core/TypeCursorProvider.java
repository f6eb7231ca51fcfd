/*
 * Returns the coupon cursor for the type id fixed at construction, reporting any exception and
 * returning null instead.
 */
package com.velbevik.core;

import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;

import java.util.ArrayList;
import java.util.Date;

public final class TypeCursorProvider implements CursorQuery {
	
	/**
	 * query passes only this field and db to queryCoupons.
	 */
	private final int typeId;
	
	public TypeCursorProvider(int typeId) {
		this.typeId = typeId;
	}
	
	@Override
	public final Cursor query(ArrayList<Integer> typeIds, int categoryId, String subjectTypes, Date sd, Date ed, TripDao db,
			int tripId, String locale, int tabletMode, Object sortType, int radius, String searchPhrase, FilterCriteria filterData, int days, boolean showHidden) {
		try {
			return PointOfInterest.queryCoupons(db, typeId);
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

}
