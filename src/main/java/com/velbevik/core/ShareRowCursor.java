/*
 * Looks up a single place cursor through PoiDao, using the id held in the argument.
 */
package com.velbevik.core;

import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.dao.poi.PoiDao;
import com.velbevik.model.FilterCriteria;

import java.util.ArrayList;
import java.util.Date;

/** Loads a single POI cursor row by the id passed as argument. */
public final class ShareRowCursor implements CursorQuery {
    @Override
    public final Cursor query(ArrayList<Integer> ids, int groupId, String sortKey, Date startDate, Date endDate, TripDao dao, int journalId, String searchText, int periodId, Object argument, int position, String extraText, FilterCriteria criteria, int dayIndex, boolean flag) {
        // With no DAO, null is returned and argument is never read.
        if (dao != null) {
            // The argument must be an Integer: null or another type throws here. With no try
            // block, that exception reaches the caller.
            return PoiDao.queryPoiCursor(dao, ((Integer) argument).intValue());
        }
        return null;
    }
}
