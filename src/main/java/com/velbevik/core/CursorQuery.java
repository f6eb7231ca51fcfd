/*
 * Contract for strategies that build a database Cursor from a long list of filter inputs. Each
 * implementation uses only the arguments it needs and ignores the rest.
 */
package com.velbevik.core;

import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.model.FilterCriteria;

import java.util.ArrayList;
import java.util.Date;

public interface CursorQuery {
	public Cursor query(@Deprecated ArrayList<Integer> voyagesList,
			final int voyageId, String letter, final Date defaultDateFrom,
			final Date defaultDateTo, TripDao tripDao, int activityId,
			String searchText, int limit, Object filteredTypesIds, int catId, String filter,
			FilterCriteria filterCriteria, int advanceSearch,
			final boolean showEventPois);
}
