/*
 * Hands the itinerary query on to TripVisit.queryPeriodVisits, using only the period id, journal
 * id, day index and DAO. Every other parameter is ignored, and the returned cursor is passed back
 * unchanged.
 */
package com.velbevik.core;

import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.model.FilterCriteria;
import com.velbevik.model.TripVisit;

import java.util.ArrayList;
import java.util.Date;

/** Itinerary visits query. */
public final class ItineraryCursor implements CursorQuery {
    @Override
    public final Cursor query(ArrayList<Integer> ids, int groupId, String sortKey, Date startDate, Date endDate, TripDao dao, int journalId, String searchText, int periodId, Object argument, int position, String extraText, FilterCriteria criteria, int dayIndex, boolean flag) {
        return TripVisit.queryPeriodVisits(periodId, journalId, dayIndex, dao);
    }
}
