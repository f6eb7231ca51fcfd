/*
 * Returns the tour places query, capped by a limit fixed at construction.
 */
package com.velbevik.core;

import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;

import java.util.ArrayList;
import java.util.Date;

/** POI list query with a limit. */
public final class PlaceListCursor implements CursorQuery {
    private final int limit;
    public PlaceListCursor(int limit) { this.limit = limit; }
    @Override
    public final Cursor query(ArrayList<Integer> ids, int groupId, String sortKey, Date startDate, Date endDate, TripDao dao, int journalId, String searchText, int periodId, Object argument, int position, String extraText, FilterCriteria criteria, int dayIndex, boolean flag) {
        try {
            // Only the search text, group id, sort key, flag and DAO from the call are passed on,
            // together with the stored limit. If the query throws, the error is reported and null
            // is returned.
            return PointOfInterest.queryTourPois(searchText, groupId, sortKey, flag, limit, dao);
        }
        catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            return null;
        }
    }
}
