/*
 * Records suggested corrections to points of interest and picture suggestions in the local
 * database, and reads them back as JSON or as a cursor. addCorrection checks the poi id and
 * resolves an optional reason label. insertCorrection then writes one ZSUGGESTPOICORRECTION row
 * stamped with the current time in seconds and requests a user sync. loadCorrections reads the
 * rows of that table, joined to their poi and city, and turns each into a JSON object through
 * toJson. getPicturesToSuggest lists flagged pictures not yet marked, and markPictureSuggested
 * marks one by its z_pk so the next listing skips it.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SuggestedPoiCorrection {
    public static String REASON_LOCATION = "location";
    public static String REASON_CLOSED = "closed";
    public static String REASON_OTHER = "other";
    public static String REASON_DESCRIPTION = "description";

    public String pricingInfos = "";
    public String contactInfos = "";
    public String transportInfos = "";
    public String openingHours = "";
    /** Poi id */
    public int poiId;
    /**
     * Unlike the other strings this starts null. Android's JSONObject.put drops a key whose value
     * is null, so an unset value would leave iphone_poi_id out of toJson's output. loadCorrections
     * assigns it from column 3.
     */
    public String iphonePoiId;
    public String type = "";
    public String info = "";
    public String citySku = "";


    // Test if we have unsent suggested correction
    public static boolean hasCorrections(Database db) {
        // No condition is passed to exists, so the check is not narrowed to any poi.
        return db.exists("ZSUGGESTPOICORRECTION", null);
    }

    /**
     * Select all unsent infos correction
     * @return JsonArray(SuggestedPoiCorrection), empty if no entry in db
     */
    public static JSONArray loadCorrections(Database db) {
        JSONArray jsonArray = new JSONArray();
        Cursor folderCursor = null;
        try {
            // The left joins keep a correction even when its poi or city row is absent, which
            // leaves the city sku null for emptyIfNull to handle. The order of the selected
            // columns is the index order read below, from 0 for pricing to 8 for city sku.
            folderCursor = db.rawQuery("select  " +
                    "ZSUGGESTPOICORRECTION.zpricinginfos " +
                    ",ZSUGGESTPOICORRECTION.zcontactinfos" +
                    ",ZSUGGESTPOICORRECTION.ztransportinfos" +
                    ",ZSUGGESTPOICORRECTION.zidpoiiphone" +
                    ",ZSUGGESTPOICORRECTION.zopeninghours" +
                    ",ZSUGGESTPOICORRECTION.zidmtrip" +
                    ",ZSUGGESTPOICORRECTION.ztype" +
                    ",ZSUGGESTPOICORRECTION.zinfo" +
                    ",zcity.zsku " +
                    " from " + " " +
                    "ZSUGGESTPOICORRECTION " +
                    " left join " +
                    "zpoi on zpoi.zidmtrip=ZSUGGESTPOICORRECTION.zidmtrip " +
                    " left join " +
                    "zcity on zcity.zidmtrip=zpoi.zcity " + " "
                    , null);
            if (folderCursor == null) {
                return jsonArray;
            }
            while (folderCursor.moveToNext()) {
                SuggestedPoiCorrection object = new SuggestedPoiCorrection();
                object.pricingInfos = AppUtils.emptyIfNull(folderCursor.getString(0));
                object.contactInfos = AppUtils.emptyIfNull(folderCursor.getString(1));
                object.transportInfos = AppUtils.emptyIfNull(folderCursor.getString(2));
                object.iphonePoiId = AppUtils.emptyIfNull(folderCursor.getString(3));
                object.openingHours = AppUtils.emptyIfNull(folderCursor.getString(4));
                // This is read from the correction's own zidmtrip, not the joined poi, so it is
                // set even when no poi row matched.
                object.poiId = folderCursor.getInt(5);
                object.type = AppUtils.emptyIfNull(folderCursor.getString(6));
                object.info = AppUtils.emptyIfNull(folderCursor.getString(7));
                object.citySku = AppUtils.emptyIfNull(folderCursor.getString(8));
                // toJson builds a string that is parsed back into a JSONObject, so the array holds
                // objects rather than quoted strings.
                jsonArray.put(new JSONObject(object.toJson()));
            }
        } catch (Throwable e) {
            // A failure is reported without rethrowing, and the rows already added are still
            // returned, so the array can be partial.
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(folderCursor);
        }
        return jsonArray;
    }

    private String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pricing_infos", pricingInfos);
            jsonObject.put("contact_infos", contactInfos);
            jsonObject.put("transport_infos", transportInfos);
            jsonObject.put("iphone_poi_id", iphonePoiId);
            jsonObject.put("opening_hours", openingHours);
            jsonObject.put("poi_id", poiId);
            jsonObject.put("type", type);
            jsonObject.put("info", info);
            jsonObject.put("city_sku", citySku);
            return jsonObject.toString();
        } catch (JSONException e) {
            return null;
        }
    }


    /**
     * Pictures flagged for suggestion that have not been suggested yet, with their poi and city
     */
    public static Cursor getPicturesToSuggest(Database db) {
        // Columns are 0 poi id, 1 image file name, 2 picture z_pk and 3 city sku. The
        // ZPOI.zidmtrip>0 test drops pictures whose poi row is missing, because a comparison with
        // NULL is not true, so only the city join stays optional. The caller owns the returned
        // cursor and must close it; null means the query failed.
        try {
            return db
                    .rawQuery(
                            "select  " +
                                    "ZPOI.zidmtrip " +
                                    " , zpicture.ZIMAGEFILENAME " +
                                    " , zpicture.z_pk" +
                                    " , zcity.zsku " +
                                    " from zpicture " +

                                    // poi
                                    " LEFT JOIN ZPOI ON ZPOI.ZIDMTRIP=ZPICTURE.ZPOI " +
                                    // city
                                    " left join zcity on zcity.zidmtrip=zpoi.zcity " +

                                    // --not already suggested
                                    " where " +
                                    " " +
                                    " (zpicture.ZALREADYSUGGESTED=0 OR zpicture.ZALREADYSUGGESTED is null) " +

                                    // --only pictures flagged for suggestion
                                    " AND zpicture.ZISSUGGEST=1 " +
                                    // belongs to a poi
                                    " AND zpicture.ZPOI>0 " +
                                    // poi has an id (zidmtrip>0)
                                    " AND ZPOI.zidmtrip>0 " +

                                    " " +
                                    " ",
                            null);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return null;
        }

    }


    /**
     * Mark a picture as already suggest in database
     * 
     * @return true if a row has been updated, false otherwise
     */
    public static boolean markPictureSuggested(Database db, int pictureId) {
        try {
            ContentValues values = new ContentValues();
            values.put("ZALREADYSUGGESTED", 1);
            // The picture is matched by z_pk, the value getPicturesToSuggest returns in column 2.
            // Once ZALREADYSUGGESTED is set to 1 it fails that query's filter, and the picture is
            // no longer listed.
            int rowsAffected =
                    db.update(
                            "zpicture",
                            "z_pk=?",
                            values,
                            new String[] {String.valueOf(pictureId)

                            });
            // Zero updated rows means no picture had that key, and this is reported as false just
            // like an exception.
            if (rowsAffected > 0) {
                return true;
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return false;
    }


    public static boolean addCorrection(int poiId, String openingHours, int reasonLabel, String type, String info, Database db) {
        // Ids of zero or below are rejected before any resource or database access.
        if (poiId <= 0) {
            return false;
        }
        try {
            // reasonLabel is an Android string resource id, and zero or less means none, which
            // gives null. An unknown id makes getString throw, and the catch below turns that into
            // false.
            String reason = reasonLabel <= 0 ? null : db.context.getString(reasonLabel);
            return insertCorrection(poiId, openingHours, reason, type, info, db);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return false;
        }
    }

    /**
     * When columnName is not blank, reason is stored in that column and type and info are not
     * written. Otherwise type and info fill ztype and zinfo. ZIDMTRIP and ZCREATEDAT are set in
     * both cases.
     */
    private static boolean insertCorrection(int poiId, String reason, String columnName, String type, String info, Database db) {
        boolean inserted = false;
        try {
            ContentValues values = new ContentValues();
            values.put("ZIDMTRIP", poiId);
            if (!AppUtils.isBlank(columnName)) {
                values.put(columnName, reason);
            } else {
                values.put("ztype", type);
                values.put("zinfo", info);
            }
            values.put("ZCREATEDAT", AppUtils.currentSeconds());
            inserted = db.insert("ZSUGGESTPOICORRECTION", values) > 0;
            // The sync request follows the insert whatever its result; only an exception thrown
            // earlier skips it.
            AppPreferences.requestUserSync(db.context);

        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return inserted;
    }

}
