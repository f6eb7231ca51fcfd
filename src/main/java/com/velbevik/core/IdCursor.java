/*
 * Returns a one-row cursor whose only column, _id, holds the id given at construction, and ignores
 * all query parameters.
 */
package com.velbevik.core;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.velbevik.dao.TripDao;
import com.velbevik.model.FilterCriteria;

import java.util.ArrayList;
import java.util.Date;

/** Returns a single-row cursor with _id=rowId. */
public final class IdCursor implements CursorQuery {
    private int rowId;
    public IdCursor(int rowId) { this.rowId = rowId; }
    @Override
    public final Cursor query(ArrayList<Integer> ids, int groupId, String sortKey, Date startDate, Date endDate, TripDao dao, int journalId, String searchText, int periodId, Object argument, int position, String extraText, FilterCriteria criteria, int dayIndex, boolean flag) {
        // The capacity of 1 matches the single row added below.
        MatrixCursor mc = new MatrixCursor(new String[] { "_id" }, 1);
        mc.addRow(new Object[] { rowId });
        return mc;
    }
}
