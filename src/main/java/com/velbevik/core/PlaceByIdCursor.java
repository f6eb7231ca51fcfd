/*
 * Loads a place's detail cursor, taking its id from the argument parameter.
 */
package com.velbevik.core;

import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;

import java.util.ArrayList;
import java.util.Date;

/** POI detail query by id. */
public final class PlaceByIdCursor implements CursorQuery {
    @Override
    public final Cursor query(ArrayList<Integer> ids, int groupId, String sortKey, Date startDate, Date endDate, TripDao dao, int journalId, String searchText, int periodId, Object argument, int position, String extraText, FilterCriteria criteria, int dayIndex, boolean flag) {
        // With no argument there is no id to look up, so null comes back before any query.
        if (argument == null) return null;
        try {
            // The argument is read through toString, so both the Integer 42 and the String "42"
            // give id 42. Text that is not a number throws NumberFormatException, which is caught
            // below.
            return PointOfInterest.loadTourPoiDetails(dao, Integer.valueOf(argument.toString()).intValue());
        }
        catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            return null;
        }
    }
}
