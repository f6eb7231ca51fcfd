/*
 * Looks up metro station names and whether a guide has named stations by querying its cities, and
 * lazily loads a number-to-line map from a property-list file in the route data directory. The map
 * is kept in a static field shared by all callers, so loadLines parses the file once and reuses it
 * until clearCache drops it. The query methods report any failure and return "" or false instead
 * of throwing.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.core.AppPaths;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.PropertyListParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.xml.sax.InputSource;

public final class MetroLineMap {
    /**
     * Null until loadLines succeeds, and null again after clearCache; it also stays null when
     * parsing fails, so the next loadLines call tries the file again.
     */
    private static HashMap<String, String> lineCache;

    public static String getStationName(int key, Database db) {
        Cursor cursor = null;
        try {
            // Only stations whose city belongs to the guide flagged zisselected=1 can match, so
            // the same key can give a different name once another guide is selected; no matching
            // row gives "".
            cursor = db.rawQuery(" SELECT ZSTATIONNAME.zname FROM ZSTATIONNAME LEFT JOIN zguide ON zguide.zisselected=1 LEFT JOIN zcity city ON zguide.zidmtrip=city.zguide WHERE  city.zidmtrip=ZSTATIONNAME.zcity  AND ZSTATIONNAME.ZKEY = ?", new String[]{String.valueOf(key)});
            return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : "";
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
            return "";
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    public static boolean hasStation(String guideSku, Database db) {
        Cursor cursor = null;
        try {
            // The ifnull check treats stations with a null or empty name as absent, and LIMIT 1
            // stops at the first named station of the guide with this SKU.
            cursor = db.rawQuery(" select zstationname.z_pk  from zguide left join zcity city on city.zguide=zguide.zidmtrip  left join zstationname on zstationname.zcity=city.zidmtrip  where  zguide.zsku =?  AND ifnull( zstationname.zname" + " , '') != ''  LIMIT 1 ", new String[]{guideSku});
            if (cursor == null) {
                return false;
            }
            boolean moveToFirst = cursor.moveToFirst();
            // True needs both a row and a positive primary key.
            return moveToFirst && cursor.getInt(0) > 0 && moveToFirst;
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
            return false;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    public static void clearCache() {
        if (lineCache != null) {
            lineCache.clear();
            lineCache = null;
        }
    }

    /**
     * On failure the error is reported and the still-null field is returned, so callers must
     * handle a null map.
     */
    public static HashMap<String, String> loadLines(Database db) {
        if (lineCache == null) {
            try {
                InputStream file = new FileInputStream(AppPaths.getInstance(db.context).getRouteFilePath(db) + "/metro_num_to_line.plist");
                // Pairs come from "key" elements matched with "string" elements of the plist.
                lineCache = new PropertyListParser(new InputSource(file), "key", "string").getValues();
            } catch (Exception ex) {
                AndroidUtils.reportException(ex, false);
            }
        }
        return lineCache;
    }
}
