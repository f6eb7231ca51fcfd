/*
 * Wraps the two ids given at construction into a one-row cursor for an accommodation share, with
 * the type column fixed to "accommodation". All query parameters are ignored. If building the
 * cursor throws, the error is reported and null is returned.
 */
package com.velbevik.core;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.velbevik.dao.TripDao;
import com.velbevik.model.FilterCriteria;
import com.velbevik.tools.AndroidUtils;

import java.util.ArrayList;
import java.util.Date;

/** Builds the single-row cursor describing an accommodation share (id + share id). */
public final class AccommodationShareCursor implements CursorQuery {
    private int accommodationId;
    private int shareId;
    /**
     * Both ids are stored as given. Nothing is checked, so zero or negative ids pass straight into
     * the row.
     */
    public AccommodationShareCursor(int accommodationId, int shareId) {
        this.accommodationId = accommodationId; this.shareId = shareId;
    }
    @Override
    public final Cursor query(ArrayList<Integer> ids, int groupId, String sortKey, Date startDate, Date endDate, TripDao dao, int journalId, String searchText, int periodId, Object argument, int position, String extraText, FilterCriteria criteria, int dayIndex, boolean flag) {
        try {
            // The three column names must stay in the same order as the three values in the row
            // added next. The capacity of 1 matches the single row.
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "ZA_ZIDSHARE", "ZTYPE"}, 1);
            matrixCursor.addRow(new Object[]{accommodationId, shareId, "accommodation"});
            return matrixCursor;
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
    }
}
