/*
 * Reads from the sort-key configuration tables whether a subject's effective default sort key
 * sorts ascending. getSortAscend returns the stored flag only when the caller's key matches that
 * default key; in every other case, including bad input and errors, it returns 1.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

public final class SortOrder {
    // returns the subject's ascend flag for the given sort key, 1 otherwise
    public static int getSortAscend(int subjectId, String sortKey, TripDao repo) {
        Cursor cursor = null;
        try {
            // A blank key or a non-positive id returns before any query runs.
            if (AppUtils.isBlank(sortKey) || subjectId <= 0) {
                return 1;
            }
            // The subject's own default sort-key item wins when its zidmtrip is at least 1;
            // otherwise the selected guide's default item supplies both ASCEND and the joined key
            // name.
            cursor = repo.rawQuery("SELECT  CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = ''  THEN SORTKEYCONFITEMDEFAULT.ZASCEND else SUBJECTSORTKEYCONFITEM.ZASCEND end as ASCEND ,zsortkey.zsortkey  FROM zsubject  left join zguide on zguide.zisselected = 1 LEFT JOIN ZSUBJECTCONFITEM ON" + " zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1 LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1 LEFT JOIN zsortkey ON CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = ''  THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY  ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY END  where zsubject.zidmtrip= ? ", new String[]{String.valueOf(subjectId)});
            if (cursor != null) {
                boolean hasSortKey = cursor.moveToFirst();
                // The match ignores case, so "Name" matches "name"; a valid key that is not the
                // subject's default still returns 1.
                if (hasSortKey && sortKey.equalsIgnoreCase(cursor.getString(1))) {
                    return cursor.getInt(0);
                }
            }
            return 1;
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            return 1;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }
}
