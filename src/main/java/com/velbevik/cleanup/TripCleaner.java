/*
 * Reads every voyage id from the zvoyage table, then removes each voyage's data through
 * VoyageQueries.
 */
package com.velbevik.cleanup;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AndroidUtils;

import java.util.ArrayList;

/**
 * Clears what belonged to the account that signed out: its voyages, with their destinations and
 * downloaded data.
 */
public final class TripCleaner {

    private TripCleaner() {
    }

    public static void cleanUp(final Context context) {
        final TripDao dao = TripDao.getInstance(context);
        final ArrayList<Integer> voyageIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = dao.rawQuery("SELECT zidmtrip FROM zvoyage", null);
            while (cursor != null && cursor.moveToNext()) {
                voyageIds.add(cursor.getInt(0));
            }
        } finally {
            // The cursor is closed even if the query fails.
            AndroidUtils.closeCursor(cursor);
        }
        // Ids are all collected first, so the cursor is closed before any removal runs; an empty
        // table removes nothing.
        for (final int voyageId : voyageIds) {
            VoyageQueries.removeVoyageData(voyageId, true, dao);
        }
    }
}
