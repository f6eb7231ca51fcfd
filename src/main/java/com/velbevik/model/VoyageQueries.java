/*
 * Static helpers that read and update the ZVOYAGE table through the app's Database wrapper, along
 * with the guide files, map files and preferences tied to a voyage. One row at a time carries
 * zismain=1, and most readers select that "main" voyage. fillValuesFromJson and
 * updateVoyageFromJson build a per-voyage JSON blob in zjson, which readVoyage, getMainIdentifier
 * and getMainFlightAndCheckIn later parse. Nearly every method catches Throwable, reports it
 * through AndroidUtils.reportException and returns a neutral default such as false, -1, null or an
 * all-false array. Cursors are closed in finally blocks, except the one queryVoyages returns.
 * handleVoyageResponse ties the API fetch to the importer.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.api.VoyageApi;
import com.velbevik.core.AppPaths;
import com.velbevik.core.VoyageImporter;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.model.travel.VoyageInfo;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.geo.GeoCoordinate;

/**
 * Static queries and updates on the voyage (trip) table.
 */
public final class VoyageQueries {

    /**
     * Reports whether the voyage row with this zidmtrip is flagged for refresh. A negative id
     * returns false without a query. A missing row, or any ZSHOULDUPDATE other than exactly 1,
     * also returns false.
     */
    public static boolean hasPendingUpdate(Database db, int groupId) {
        if (groupId < 0) {
            return false;
        }
        Cursor c = null;
        boolean res = false;
        try {
            c = db.rawQuery("SELECT zvoyage.ZSHOULDUPDATE FROM zvoyage "
                    + " WHERE zvoyage.zidmtrip=" + groupId
                    , null);
            if (null != c) {
                // moveToFirst is false when no row matches, so res stays false and the column is
                // never read.
                res = c.moveToFirst();
                if (res) {
                    int i = c.getInt(0);
                    res = (i == 1);
                }

            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return res;
    }

    /**
     * Makes the voyage with this zidmtrip the only main voyage. It returns true only when the
     * final update touched at least one row. A negative id returns false before any preference or
     * row is changed.
     */
    public static boolean setMainVoyage(Database db, int idGroup) {
        boolean res = false;
        if (idGroup < 0) {
            return res;
        }
        ContentValues cv = new ContentValues();
        try {

            // These preference changes are made before the database update, so they stick even
            // when no row matches idGroup or the update fails.
            AppPreferences pref = AppPreferences.getInstance(db.context);
            pref.putBoolean("HAS_TRACKING_ACTIVED", true);
            pref.removeKey("KTTSSL");

            // Every row is cleared first, so this method leaves at most one row flagged; if
            // idGroup matches nothing, no voyage is main afterwards.
            clearMainVoyage(db);
            cv.put("zismain", "1");
            int numUpdate = db.update("ZVOYAGE", "zidmtrip=" + idGroup, cv);
            res = (numUpdate > 0);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            cv.clear();
        }
        return res;
    }

    /**
     * A null where clause makes the update hit every ZVOYAGE row. The result is true when the
     * table had any row at all.
     */
    private static boolean clearMainVoyage(Database db) {
        boolean res = false;
        ContentValues cv = new ContentValues();
        try {
            cv.put("zismain", "0");
            int numUpdate = db.update("ZVOYAGE", null, cv);
            res = (numUpdate > 0);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            cv.clear();
        }
        return res;
    }

    /**
     * Returns an open cursor that the caller owns and must close; it is null if the query throws.
     * The first column is aliased to _id, the column name Android's CursorAdapter expects. The
     * cutoff is the start of today minus one day (86,400,000 ms). For example, with a start of
     * today of 1,000,086,400,000 the cutoff is 1,000,000,000,000. A voyage ending at that instant
     * still counts as upcoming, and one ending a millisecond earlier is past.
     */
    public static Cursor queryVoyages(Database db, boolean upComing) {
        Cursor c = null;
        try {

            // Upcoming rows also include any voyage missing either date. They are sorted with
            // undated starts last (the CASE yields 1 for a null start), then by start date and
            // name. Past rows are sorted newest end date first, then by name.
            c = db.query(
                    "ZVOYAGE",
                    new String[]{
                            "ZVOYAGE.zidmtrip as _id",
                            "ZVOYAGE.ZNAME",
                            "ZVOYAGE.zstartdate",
                            "ZVOYAGE.zenddate",
                            "ZVOYAGE.zidmtrip",
                            "ZVOYAGE.zfirst_product_sku", "ZVOYAGE.ZHEADERURL",
                            "ZVOYAGE.ZCREATORID"
                    },
                    (upComing ? "ZVOYAGE.zenddate is null or "
                            + "ZVOYAGE.zstartdate is null or "
                            + "ZVOYAGE.zenddate >= "
                            : " ZVOYAGE.zenddate < ") + " " + (AppUtils.todayStartMillis() - 24 * 60 * 60 * 1000)

                    , null, upComing ?

                    "case WHEN ZVOYAGE.zstartdate is null THEN 1 else 0 end"
                            + " asc " + ", ZVOYAGE.zstartdate asc " + " ,ZVOYAGE.ZNAME asc "
                            :

                            " ZVOYAGE.zenddate desc  , "
                                    + "ZVOYAGE.ZNAME asc ");

        } catch (Throwable e) {
            // On failure the cursor stays null and is returned as null.
            AndroidUtils.reportException(e, false);
        }
        return c;
    }

    /**
     * Returns a day count to the earliest-starting voyage that has not ended before yesterday's
     * start, or -1 when there is no such voyage, its start is unset or non-positive, or the
     * difference is not positive.
     */
    public static int daysUntilNextVoyage(Database db) {
        int res = -1;
        Cursor c = null;
        try {
            c = db.query(
                    "ZVOYAGE",
                    new String[]{

                            "ZVOYAGE.zstartdate",
                            "ZVOYAGE.zenddate"

                    },
                    "  ZVOYAGE.zenddate >= "
                            + (AppUtils.todayStartMillis() - 24 * 60 * 60 * 1000), null

                    , " ZVOYAGE.zstartdate asc ,ZVOYAGE.ZNAME asc ");
            // The query orders by start date ascending, so the first row is the soonest. A null
            // zstartdate sorts first in SQLite and reads as 0, which the next check rejects.
            if (null != c && c.moveToFirst()) {

                long startDate = c.getLong(0);
                if (startDate > 0) {
                    // The reference point is yesterday's start rather than today's, matching the
                    // cutoff used in the where clause.
                    long ms = AppUtils.millisDiff(
                            AppUtils.todayStartMillis() - 24 * 60 * 60 * 1000, startDate);
                    if (ms > 0) {
                        res = AndroidUtils.getDaysPart(ms);
                    }
                }
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return res;
    }

    /**
     * Returns the main voyage's ZDESCRIPTION, or null when there is no main row or the query
     * fails. The cursor is still closed by the finally block after the early return.
     */
    public static String getMainDescription(Database db) {
        Cursor c = null;
        try {
            c = db.query("ZVOYAGE",
                    new String[]{"ZDESCRIPTION"},
                    "zvoyage.zismain=1", null, null);
            if (null != c && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return null;
    }

    /**
     * True only when a main voyage exists and its zhas_uber is positive. fillValuesFromJson and
     * updateVoyageFromJson store it as 1 or 0 from the JSON key allow_uber.
     */
    public static boolean isUberAllowed(Database db) {
        Cursor c = null;
        boolean res = false;
        try {
            c = db.rawQuery(" SELECT zhas_uber FROM ZVOYAGE WHERE zvoyage.zismain=1 ", null);

            if (null == c) {
                return res;
            }
            res = c.moveToFirst();
            if (!res) {
                return res;
            }
            res = c.getInt(0) > 0;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return res;
    }

    /**
     * Loads the main voyage as a VoyageInfo, or returns null when there is none or anything
     * throws, including a parse error inside readVoyage.
     */
    public static VoyageInfo getMainVoyage(Database db) {
        VoyageInfo res = null;
        db.getClass().getName();
        new Diagnostics();
        Cursor c = null;
        try {
            // The aliases here are the exact column names readVoyage looks up. Adding or renaming
            // one requires the matching change there, since a required name that is absent gives
            // getColumnIndex -1. The booking subquery supplies ZHAS_BOOKING, and the AncillaryInfo
            // fragment is read back as HAS_CREATE_TRAVEL.
            c = db.rawQuery(
                    " SELECT  ZSTARTDATE as ZVOYAGE_ZSTARTDATE ,ZENDDATE as ZVOYAGE_ZENDDATE"
                            + " ,ZNAME as ZVOYAGE_ZNAME ,ZIDMTRIP as ZVOYAGE_ZIDMTRIP"
                            + " ,zjson as ZZVOYAGEJSON ,ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION"
                            + " ,ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as  ZVOYAGE_ZEXPIRATION"
                            + " ,ZVOYAGE.ZUSERSHIPSTOPLAT as  ZVOYAGE_ZSHIPLAT"
                            + " ,ZVOYAGE.ZUSERSHIPSTOPLON as  ZVOYAGE_ZSHIPLON"
                            + " ,ZVOYAGE.zgroupid  as ZVOYAGE_ZGROUPID "
                            + " , zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE"
                            + " , zvoyage.ZTRAVELTYPE as ZVOYAGE_ZTRAVELTYPE,"
                            + getBookingSubquery() + ","
                            + AncillaryInfo.hasCreatedTravelSql("create_new_voyage")
                            + " FROM ZVOYAGE  WHERE zvoyage.zismain=1 ",
                    null);
            if (null == c || !c.moveToFirst()) {
                return res;
            }
            res = readVoyage(db.context, c);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return res;

    }

    /**
     * Maps the current cursor row into a VoyageInfo. The cursor must already be positioned and
     * must carry the aliased columns produced by getMainVoyage's query. Some columns (HAS_CRUISE,
     * ZANCIDASATIS, GROUPINFO_DATA, HAS_AT_LEASE_ONE_GUIDE) are optional and checked for -1 before
     * reading. JSON or number parse errors propagate to the caller through the throws clause.
     */
    public static VoyageInfo readVoyage(Context context, Cursor c) throws Exception {
        VoyageInfo res = new VoyageInfo();
        long startDate = c.getLong(c.getColumnIndex("ZVOYAGE_ZSTARTDATE"));
        long endDate = c.getLong(c.getColumnIndex("ZVOYAGE_ZENDDATE"));

        // mapsEnabled is only assigned when the cursor has this column; otherwise it keeps
        // whatever VoyageInfo starts with.
        int hasCruiseIndex = c.getColumnIndex("ZVOYAGE_HAS_CRUISE");
        if (hasCruiseIndex != -1) {
            res.mapsEnabled = c.getInt(hasCruiseIndex) == 1;
        }

        // Dates, ship-stop coordinates and expiry are filled only when both dates are set. A null
        // column reads as 0, so an undated voyage leaves these fields untouched.
        if (startDate > 1 && endDate > 1) {
            res.dates = new Date[]{
                    new Date(AppUtils.localToUtc(startDate)),
                    new Date(AppUtils.localToUtc(endDate))};
            res.mapFile = new GeoCoordinate(
                    c.getDouble(c.getColumnIndex("ZVOYAGE_ZSHIPLAT")),
                    c.getDouble(c.getColumnIndex("ZVOYAGE_ZSHIPLON")));
            res.mapsExpiry = c.getLong(c
                    .getColumnIndex("ZVOYAGE_ZEXPIRATION"));
        }
        res.code = c.getString(c.getColumnIndex("ZVOYAGE_ZNAME"));
        res.type = c.getInt(c.getColumnIndex("ZVOYAGE_ZIDMTRIP"));

        // canAddItems starts as "the end date has not passed". A missing end date reads as 0,
        // which makes it false. Later it is also ANDed with the tours/flights flags when JSON is
        // present.
        res.canAddItems = Calendar.getInstance().getTimeInMillis() <= endDate;

        boolean hasLayOver = false;
        // hasLayover depends on a file existing under the wiki configuration path for this id. A
        // type of 0 or less skips the file check and stays false.
        if (res.type > 0) {
            hasLayOver = new File(AppPaths.getInstance(context).getWikiConfPath(res.type))
                    .exists();
        }
        res.hasLayover = hasLayOver;

        res.hasDescription = !AppUtils.isBlank(c.getString(c
                .getColumnIndex("ZVOYAGE_ZDESCRIPTION")));
        res.shouldUpdate = c.getInt(c
                .getColumnIndex("ZVOYAGE_ZSHOULDUPDATE")) == 1;
        // ZHAS_BOOKING holds an ancillary id or NULL. A NULL result reads as 0, so hasBooking is
        // false.
        boolean hasBooking = c.getInt(c
                .getColumnIndex("ZHAS_BOOKING")) > 0;
        // An absent or blank ZANCIDASATIS column leaves hasAncillaries false.
        int ancillaryIdsIndex2 = c.getColumnIndex("ZANCIDASATIS");
        res.hasAncillaries = ancillaryIdsIndex2 != -1
                && !AppUtils.isBlank(c
                .getString(ancillaryIdsIndex2));

        res.groupId = c.getInt(c
                .getColumnIndex("ZVOYAGE_ZGROUPID"));
        res.canCreateTravel = c.getInt(c
                .getColumnIndex("HAS_CREATE_TRAVEL")) > 0;

        // Without stored JSON, every JSON-derived flag, the menu and travelType keep their
        // defaults. canAddItems then reflects only the end-date test.
        String json = c.getString(c.getColumnIndex("ZZVOYAGEJSON"));
        boolean emptyJson = AppUtils.isBlank(json);
        if (!emptyJson) {

            JSONObject jObj = new JSONObject(json);
            res.loadImages(jObj.optJSONArray("mobile_header_pictures"));
            boolean hasUserInfo = false;

            // Group info is used only when no header images were loaded from the JSON. The value
            // must split on the separator into exactly four parts; any other count is ignored.
            int nameIndex = c.getColumnIndex("ZVOYAGE_ZGROUPINFO_DATA");
            if (!res.hasImages() && nameIndex != -1 &&
                    !AppUtils.isBlank(c.getString(nameIndex))) {

                // name, group id, big picture, flag
                String[] sSplit = c.getString(nameIndex).split(
                        "---###---");
                if (null != sSplit && sSplit.length == 4) {

                    res.user = new GroupInfo(Integer
                            .valueOf(sSplit[1]));
                    res.user.name = sSplit[0];
                    res.user.pictureBig = sSplit[2];

                    // The fourth part must parse as an integer. A non-numeric value throws
                    // NumberFormatException, which aborts readVoyage.
                    hasUserInfo = (Integer.valueOf(sSplit[3]) == 1);

                }
            }

            // Each flag below is copied straight from a JSON key. A missing key yields false, an
            // empty string or 0, following the org.json opt* defaults.
            res.hasTransfers = jObj
                    .optBoolean("manage_allow_travellers_tracking");
            res.hasInsurance = jObj
                    .optBoolean("prompt_travellers_before_tracking_gps");
            res.canEditItinerary = jObj
                    .optBoolean("user_can_edit_destination_itinerary");
            res.hasTours = jObj
                    .optBoolean("user_can_add_accommodations_to_voyage");
            res.hasFlights = jObj
                    .optBoolean("user_can_add_transports_to_voyage");
            res.canOnlineCheckIn = jObj
                    .optBoolean("user_can_online_check_in");
            res.smoochToken = jObj
                    .optString("smooch_token");
            res.isTourLeader = jObj
                    .optBoolean("is_tour_leader");
            res.publicUrl = jObj
                    .optString("public_url");
            res.identifier = jObj
                    .optString("identifier");
            res.creatorId = jObj
                    .optInt("creator_id");

            // the voyage's creator does not get the ancillaries flag
            res.hasAncillaries = res.hasAncillaries && !(res.creatorId > 0
                    && res.creatorId == AppPreferences.getUserId(context));
            // With JSON present, adding items also needs at least one of hasTours or hasFlights.
            // For example, an unexpired voyage with both flags false still gets canAddItems false.
            res.canAddItems = res.canAddItems && (res.hasTours || res.hasFlights);

            // An absent guide column counts as no guide.
            int guideIndex = c.getColumnIndex("ZVOYAGE_ZHAS_AT_LEASE_ONE_GUIDE");
            boolean hasGuide = guideIndex != -1 && c.getInt(guideIndex) > 0;

            // emptyJson is always false at this point because of the enclosing check.
            res.loadMenu(jObj
                    .optJSONArray("menu_items"), emptyJson,
                    hasBooking, context, hasUserInfo, hasGuide);

            // travelType is read only in this JSON branch, so a voyage without zjson keeps the
            // default travelType.
            res.travelType = c.getString(c.getColumnIndex("ZVOYAGE_ZTRAVELTYPE"));
        }
        return res;
    }

    /**
     * Returns the "identifier" key from the main voyage's zjson. It returns an empty string when
     * there is no main row, the JSON is blank or the key is missing. It also returns an empty
     * string when the JSON fails to parse, since res is still "" at that point.
     */
    public static String getMainIdentifier(Database db) {
        String res = "";
        Cursor c = null;
        try {
            c = db.rawQuery(
                    " SELECT zjson FROM ZVOYAGE "
                            + " WHERE zvoyage.zismain=1 ", null);
            if (null != c && c.moveToFirst()) {
                String json = c.getString(0);
                if (AppUtils.isBlank(json)) {
                    return res;
                }
                JSONObject jObj = new JSONObject(json);
                res = jObj.optString("identifier");
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return res;
    }

    /**
     * which are [ FLIGHT AND CHECK-IN ] fields for MAIN VOYAGE
     */
    public static Boolean[] getMainFlightAndCheckIn(Database db) {
        // Index 0 is user_can_manage_flight and index 1 is user_can_online_check_in. Any missing
        // row, blank JSON or parse failure falls through to {false, false}, so the caller always
        // gets a two-element array.
        Cursor c = null;
        try {
            c = db.rawQuery(
                    " SELECT zjson FROM ZVOYAGE"
                            + " WHERE zvoyage.zismain=1 ", null);
            if (c != null && c.moveToFirst()) {
                String json = c.getString(0);
                if (!AppUtils.isBlank(json)) {
                    JSONObject jObj = new JSONObject(json);
                    return new Boolean[]{
                            jObj.optBoolean("user_can_manage_flight"),
                            jObj.optBoolean("user_can_online_check_in")
                    };
                }
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return new Boolean[]{false, false};
    }

    /**
     * True when the table has at least one row and the first row returned has a positive zidmtrip.
     * An empty table or a failed query gives false.
     */
    public static boolean hasAnyVoyage(Database database) {
        boolean res = false;
        Cursor c = null;
        try {
            c = database.rawQuery(
                    " SELECT zidmtrip FROM ZVOYAGE limit 1", null);
            if (null == c) {
                return res;
            }
            res = c.moveToFirst();
            if (!res) {
                return res;
            }
            // Without ORDER BY, "limit 1" returns whichever row SQLite yields first, so only that
            // row's id is tested.
            res = c.getInt(0) > 0;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return res;
    }

    /**
     * Unlike hasAnyVoyage, this counts rows without checking the id value, so a main row with a
     * zero or null zidmtrip still counts.
     */
    public static boolean hasMainVoyage(Database db) {
        boolean res = false;
        Cursor c = null;
        try {
            c = db.rawQuery(
                    " SELECT zidmtrip FROM ZVOYAGE"
                            + " WHERE zvoyage.zismain=1 ", null);
            res = c != null && c.getCount() > 0;

        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return false;
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return res;
    }

    /**
     * Returns three flags, or null when ZVOYAGE is empty (the outer "limit 1" yields no row) or
     * the query fails. Callers must handle null.
     */
    public static boolean[] getVoyageStatusFlags(Database db) {

        Cursor c = null;
        try {
            // All three values come from one query. The outer select contributes one voyage id.
            // The first subquery finds any voyage that is undated or starts today or later. The
            // second reads ZTRAVELUPDATE from the guide row with that fixed sku.
            c = db.rawQuery(
                    " SELECT  zvoyage.zidmtrip "
                            + ", (SELECT ZVOYAGE.zidmtrip FROM zvoyage "
                            + " WHERE ZVOYAGE.zstartdate is null "
                            + " or ZVOYAGE.zstartdate >= "
                            + AppUtils.todayStartMillis()
                            + " limit 1 ) "
                            + ", (select ZGUIDE.ZTRAVELUPDATE from zguide "
                            + " where  zsku='aruba' ) "
                            + " FROM ZVOYAGE  limit 1 ", null);
            if (c != null && c.moveToFirst()) {
                boolean hasAnyVoyage = c.getInt(0) > 0;
                // The second flag is true when some voyage has no start date or starts at or after
                // today's start; a NULL subquery result reads as 0 and gives false.
                boolean hasMainVoyage = c.getInt(1) > 0;

                // ZTRAVELUPDATE is multiplied by 1000 below, so it is treated as seconds. A
                // missing guide row reads as 0.
                long lastUpdateMillis = c.getLong(2);

                // An update is due when no timestamp exists (under 1), or when the device is
                // online and the helper reports at least 3600 between the stored time and now. For
                // example, a stored value of 1,700,000,000 becomes 1,700,000,000,000 ms. Compared
                // against a current time of 1,700,003,600,000 ms, the gap reaches 3600 and an
                // update is due.
                boolean shouldUpdateGuide = lastUpdateMillis < 1
                        || (AndroidUtils.isNetworkConnected(db.context) && AppUtils
                        .secondsBetween(1000 * lastUpdateMillis,
                                System.currentTimeMillis()) >= 3600);

                return new boolean[]{hasAnyVoyage, hasMainVoyage,
                        shouldUpdateGuide};
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return null;
    }

    /**
     * True when a table named zvoyage exists. Any exception from the check is reported and gives
     * false.
     */
    public static boolean hasVoyageTable(Database db) {
        boolean res = false;
        try {
            res = db.tableExists("zvoyage", null);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return res;
    }

    /**
     * Always returns a two-element array. The second element is true when the main trip has at
     * least one visit whose period type is not accommodation and whose trip has positive start and
     * end dates. On any failure both elements are false.
     */
    public static Boolean[] getMainFeatureFlags(Database db) {
        Cursor c = null;
        try {
            // The query returns one row with two scalar subqueries. Only column 1, the visit
            // count, is read from the result.
            c = db
                    .rawQuery(

                            " select ( SELECT " + SqlFragments.pictureColumn()
                                    + " as ZA_ZPICTURE FROM zsubject "
                                    + " left join zguide on zguide.zisselected=1 "
                                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                                    + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
                                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                                    + " WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                                    + " AND zsubject.ztype ='advertising'"
                                    + " AND ifnull(  ZA_ZPICTURE  , '') != '' ) AS has_pub,"
                                    + " (SELECT count(zvisit.z_pk) FROM zvisit"
                                    + " LEFT JOIN zperiodtype ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE"
                                    + " LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip"
                                    + " WHERE  ztrip.zismain=1 "
                                    + " AND zperiodtype.ZISACCOMMODATION !=1 "
                                    + " AND ztrip.zstartdate>0 AND ztrip.zenddate>0) "
                            , null);
            if (null != c) {
                boolean hasRow = c.moveToFirst();
                if (hasRow) {
                    boolean hasVisits = c.getInt(1) > 0;
                    return new Boolean[]{false, hasVisits};
                }
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return new Boolean[]{false, false};
    }

    /**
     * Stores a ship-stop position on the main voyage. A null or invalid coordinate returns false
     * without writing. The expiration column takes the value returned by
     * DestinationQueries.findStartDate. The result is true only when a main row was updated.
     */
    public static boolean saveShipStop(GeoCoordinate shipLatLon, Database db) {
        boolean res = false;
        if (null == shipLatLon) {
            return res;
        }
        res = shipLatLon.isValid();
        if (!res) {
            return res;
        }
        ContentValues cv = new ContentValues();
        try {
            cv.put("ZUSERSHIPSTOPLON", shipLatLon.getLongitude());
            cv.put("ZUSERSHIPSTOPLAT", shipLatLon.getLatitude());
            cv.put(
                    "ZUSERSHIPSTOPEXPIRATION",

                    DestinationQueries.findStartDate(db));

            // The update is scoped to the main voyage. If no row has zismain=1, nothing is written
            // and false is returned.
            int numUpdate = db.update("ZVOYAGE", "ZVOYAGE.zismain=1", cv);
            res = (numUpdate > 0);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return false;
        } finally {
            cv.clear();
        }
        return res;
    }

    /**
     * Resets the main voyage's ship stop to sentinel values. The -500.0 coordinates lie outside
     * any valid latitude or longitude range, and the expiration is -1. It returns true when a main
     * row was updated.
     */
    public static boolean clearShipStop(Database db) {
        boolean res = false;

        ContentValues cv = new ContentValues();
        try {
            cv.put("ZUSERSHIPSTOPLON", -500.0);
            cv.put("ZUSERSHIPSTOPLAT", -500.0);
            cv.put("ZUSERSHIPSTOPEXPIRATION", -1);

            int numUpdate = db.update("ZVOYAGE", "ZVOYAGE.zismain=1", cv);
            res = (numUpdate > 0);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            cv.clear();
        }
        return res;
    }

    /**
     * Copies server voyage fields into cv and writes them onto the existing row with this id. The
     * method never inserts, so the row must already exist. Null input returns without touching
     * anything. A malformed start_date or end_date throws ParseException out to the caller. The
     * caller-supplied cv may already hold other columns, and they are written in the same update.
     */
    public static void fillValuesFromJson(Database db, JSONObject jObjVoyage, int idMtrip, ContentValues cv) throws Throwable {
        if (null == jObjVoyage) {
            return;
        }

        // Dates are parsed as yyyy-MM-dd in GMT, so each becomes the epoch milliseconds of
        // midnight UTC on that day. A blank date leaves the column out of cv, so its current value
        // is kept.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String startDate = jObjVoyage.optString("start_date");
        if (!AppUtils.isBlank(startDate)) {
            cv.put("zstartdate", sdf.parse(startDate)
                    .getTime());
        }
        String endDate = jObjVoyage.optString("end_date");
        if (!AppUtils.isBlank(endDate)) {
            cv.put("zenddate", sdf.parse(endDate)
                    .getTime());
        }
        // optString and optInt turn missing keys into an empty string or 0, so absent fields
        // overwrite existing values with those defaults.
        cv.put("zname", jObjVoyage.optString("name"));
        cv.put("zdescription",
                jObjVoyage.optString("description"));
        cv.put("zhas_acco_checkin", jObjVoyage
                .optBoolean("has_accommodation_checkin") ? 1 : 0);
        cv.put("zhas_uber", jObjVoyage.optBoolean("allow_uber") ? 1
                : 0);
        cv.put("ZTRAVELTYPE", jObjVoyage.optString("voyage_type"));
        cv.put("ZCREATORID", jObjVoyage.optInt("creator_id"));

        // Only these selected keys are kept in zjson. readVoyage, getMainIdentifier and
        // getMainFlightAndCheckIn read the blob back, so a key they need must be added here too.
        JSONObject json = new JSONObject();
        json.put("voyage_type", jObjVoyage.optString("voyage_type"));
        json.put("has_journal", jObjVoyage.optBoolean("has_journal"));
        json.put("mobile_header_pictures", jObjVoyage.optJSONArray("mobile_header_pictures"));


        json.put("manage_allow_travellers_tracking", jObjVoyage.optBoolean("manage_allow_travellers_tracking"));
        json.put("prompt_travellers_before_tracking_gps", jObjVoyage.optBoolean("prompt_travellers_before_tracking_gps"));
        json.put("user_can_edit_destination_itinerary", jObjVoyage.optBoolean("user_can_edit_destination_itinerary"));
        json.put("user_can_add_accommodations_to_voyage", jObjVoyage.optBoolean("user_can_add_accommodations_to_voyage"));
        json.put("user_can_add_transports_to_voyage", jObjVoyage.optBoolean("user_can_add_transports_to_voyage"));
        json.put("allow_uber", jObjVoyage.optBoolean("allow_uber"));
        json.put("user_can_manage_flight", jObjVoyage.optBoolean("user_can_manage_flight"));
        json.put("user_can_online_check_in", jObjVoyage.optBoolean("user_can_online_check_in"));
        json.put("is_tour_leader", jObjVoyage.optBoolean("is_tour_leader"));
        json.put("smooch_token", jObjVoyage.optString("smooch_token"));

        // group_id comes from the first group_infos entry. It is -1 when the array or its first
        // entry is missing.
        json.put("group_id", getGroupId(jObjVoyage));

        json.put("is_tour_leader", jObjVoyage.optBoolean("is_tour_leader"));
        json.put("has_accommodation_checkin", jObjVoyage.optBoolean("has_accommodation_checkin"));

        json.put("public_url", jObjVoyage.optString("public_url"));
        json.put("identifier", jObjVoyage.optString("identifier"));
        json.put("description", jObjVoyage.optString("description"));

        json.put("menu_items", jObjVoyage.optJSONArray("menu_items"));
        json.put("group_infos", jObjVoyage.optJSONArray("group_infos"));
        json.put("creator_id", jObjVoyage.optInt("creator_id"));

        cv.put("zjson", json.toString());


        // The update's row count is ignored, so a missing row is not reported.
        db.update("ZVOYAGE", "zidmtrip=" + idMtrip, cv);

        // Group records are saved after the voyage row, and the same group_infos array is passed
        // on.
        GroupInfo.saveFromJson(db, jObjVoyage.optJSONArray("group_infos"), -1, true);
    }

    /**
     * Returns group_id from the first element of group_infos. It returns -1 when the array or its
     * first element is absent, and 0 when that element lacks group_id.
     */
    public static int getGroupId(JSONObject jObjVoyage) {

        JSONArray jsonArray = jObjVoyage.optJSONArray("group_infos");
        if (null != jsonArray) {
            JSONObject json = jsonArray.optJSONObject(0);
            if (null != json) {
                // Only index 0 is consulted; later groups in the array are ignored.
                return json.optInt("group_id");
            }
        }
        return -1;
    }

    /**
     * Refreshes an existing voyage row from server JSON and clears its zshouldupdate flag. It
     * returns true only when a row was updated and the merged zjson text differs from the stored
     * text. If the stored JSON is blank, only the plain columns are written and the result is
     * false.
     */
    public static boolean updateVoyageFromJson(Database db, JSONObject jObjVoyage, int idMtrip) throws Throwable {

        AppPreferences pref = AppPreferences.getInstance(db.context);

        JSONArray jsonArray = jObjVoyage.optJSONArray("group_infos");

        // Group records are saved first, so they are stored even if the voyage update that follows
        // changes nothing.
        GroupInfo.saveFromJson(db, jsonArray, -1, true);

        boolean hasChanged = false;
        ContentValues cv = new ContentValues();

        cv.put("zdescription", jObjVoyage.optString("description"));

        cv.put("zshouldupdate", "0");
        cv.put("zhas_uber", jObjVoyage.optBoolean("allow_uber") ? 1
                : 0);

        // The stored blob is merged rather than rebuilt. Keys not overwritten below, such as
        // identifier, smooch_token or group_id, keep their previous values.
        String voyageJson = getVoyageJson(db, idMtrip);

        boolean hasJson = !AppUtils.isBlank(voyageJson);
        // If the stored JSON fails to parse, the catch reports it, zjson is left out of cv and
        // hasChanged stays false. The plain columns are still updated.
        if (hasJson) {
            try {

                boolean restrictedEditing = jObjVoyage.optBoolean("user_can_edit_destination_itinerary");

                JSONObject jsonb = new JSONObject(voyageJson);

                jsonb.put("description", jObjVoyage.optString("description"));
                jsonb.put("public_url", jObjVoyage.optString("public_url"));


                jsonb.put("has_journal", jObjVoyage.optBoolean("has_journal"));
                jsonb.put("has_accommodation_checkin", jObjVoyage.optBoolean("has_accommodation_checkin"));
                jsonb.put("manage_allow_travellers_tracking", jObjVoyage.optBoolean("manage_allow_travellers_tracking"));
                jsonb.put("prompt_travellers_before_tracking_gps", jObjVoyage.optBoolean("prompt_travellers_before_tracking_gps"));
                jsonb.put("user_can_add_accommodations_to_voyage", jObjVoyage.optBoolean("user_can_add_accommodations_to_voyage"));
                jsonb.put("user_can_add_transports_to_voyage", jObjVoyage.optBoolean("user_can_add_transports_to_voyage"));
                jsonb.put("user_can_edit_destination_itinerary", restrictedEditing);
                jsonb.put("menu_items", jObjVoyage.optJSONArray("menu_items"));
                jsonb.put("mobile_header_pictures", jObjVoyage.optJSONArray("mobile_header_pictures"));


                String voyageJsonChanged = jsonb.toString();

                cv.put("zjson", voyageJsonChanged);
                // The comparison ignores case. Two blobs that differ only in letter case count as
                // unchanged.
                hasChanged = !voyageJson.equalsIgnoreCase(voyageJsonChanged);
            } catch (Throwable e) {
                AndroidUtils.reportException(e, false);

            } finally {
                // This runs only when stored JSON exists, whether or not the merge succeeded, and
                // applies the same preference changes as setMainVoyage.
                pref.removeKey("KTTSSL");
                pref.putBoolean("HAS_TRACKING_ACTIVED", true);
            }
        }

        // zdescription, zshouldupdate and zhas_uber are always written, even when nothing else
        // changed.
        int update = db.update("ZVOYAGE", "zidmtrip=" + idMtrip, cv);
        return update > 0 && hasChanged;
    }

    /**
     * Returns the raw zjson for this id. It returns null when the row is missing or the query
     * fails.
     */
    private static String getVoyageJson(Database db, int idMtrip) {

        String res = null;
        Cursor c = null;
        try {
            c = db.rawQuery(" SELECT zjson  FROM ZVOYAGE "
                    + " WHERE  zvoyage.ZIDMTRIP=" + idMtrip
                    , null);
            if (null != c && c.moveToFirst()) {
                res = c.getString(0);
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return res;
    }

    /**
     * @return [0] ZTIMESTAMP , [1] MAX(ZTIMESTAMP,ZUSERUPDATE)
     */
    public static long[] getVoyageTimestamps(Database db, int idMtrip) {
        if (idMtrip < 0) {
            return new long[]{-1, -1};
        }
        Cursor c = null;
        try {

            // COALESCE maps NULL to -1 before SQLite's multi-argument max compares the values. For
            // example, ZTIMESTAMP 100 with ZUSERUPDATE NULL gives {100, 100}, and ZTIMESTAMP NULL
            // with ZUSERUPDATE 250 gives {-1, 250}.
            c = db.rawQuery(
                    "SELECT  "
                            + "COALESCE(ZTIMESTAMP,-1)"
                            + ","
                            + "max(COALESCE(ZTIMESTAMP,-1),"
                            + "COALESCE(ZUSERUPDATE,-1))"
                            + " "
                            + " FROM ZVOYAGE WHERE zidmtrip=" + idMtrip

                    , null);

            // A missing row, like a negative id or a failed query, yields {-1, -1}.
            if (null != c && c.moveToFirst()) {
                return new long[]{c.getLong(0), c.getLong(1)};
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return new long[]{-1, -1};
    }

    /**
     * Removes the local data of one voyage. That covers guide data, map files and route folders
     * for skus no other current voyage uses, the voyage's destinations, and then either the row
     * itself or a reset that marks it for re-download. Errors are reported and swallowed, and the
     * method returns true regardless.
     */
    public static boolean removeVoyageData(int idMtrip, boolean deleteVoyage,
                                           Database db) {
        Cursor c = null;
        try {

            // Appended to the subqueries that collect skus still in use. Only voyages that are
            // undated or end no earlier than yesterday's start protect a sku from deletion.
            String excludingSkus = " AND (  ZVOYAGE.zenddate is null "
                    + " or ZVOYAGE.zstartdate is null "
                    + " or ZVOYAGE.zenddate >= "
                    + (AppUtils.todayStartMillis() - 24 * 60 * 60 * 1000) + ")";
            // quoted, comma separated skus used only by this voyage (guides and airports)
            c = db
                    .rawQuery(
                            " SELECT  group_concat( '''' || sku || '''' ) from( "
                                    + " select distinct zdestinations.zguidesku as sku from zvoyage"
                                    + " left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip "
                                    + " where  zvoyage.zidmtrip= " + idMtrip
                                    + " and  ifnull(zdestinations.ztransport_type,'') != 'Plane'"
                                    + " and ifnull(zdestinations.zguidesku,'')!='' "
                                    + " and zdestinations.zguidesku not in ( "
                                    + " select distinct zdestinations.zguidesku  "
                                    + " from zvoyage "
                                    + " left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip "
                                    + " where  zvoyage.zidmtrip!= " + idMtrip + excludingSkus
                                    + "  and ifnull(zdestinations.zguidesku,'')!='' "
                                    + " and  ifnull(zdestinations.ztransport_type,'') !=  'Plane' "
                                    + " )  union   "
                                    + " select distinct LOWER(zdestinations.zdeparture_iata) || '_airport'  as sku "
                                    + " from zvoyage "
                                    + " left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip "
                                    + " where zvoyage.zismain=1"
                                    + " and  ifnull(zdestinations.ztransport_type,'') =  'Plane' "
                                    + " and zdestinations.zdeparture_iata not in ( "
                                    + " select distinct zdestinations.zdeparture_iata  "
                                    + " from zvoyage "
                                    + " left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip "
                                    + " where  zvoyage.zismain!=1  "
                                    + " and ifnull(zdestinations.zdeparture_iata,'')!='' "
                                    + excludingSkus
                                    + " and  ifnull(zdestinations.ztransport_type,'')  =  'Plane' )"
                                    + "  union   "
                                    + " select distinct LOWER(zdestinations.zarrival_iata) || '_airport'  as sku "
                                    + " from zvoyage "
                                    + " left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip "
                                    + " where zvoyage.zismain=1 "
                                    + " and  ifnull(zdestinations.ztransport_type,'')   =  'Plane' "
                                    + " and zdestinations.zarrival_iata not in ( "
                                    + " select distinct zdestinations.zarrival_iata  "
                                    + " from zvoyage "
                                    + " left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip "
                                    + " where  zvoyage.zismain!=1 "
                                    + excludingSkus
                                    + "  and ifnull(zdestinations.zarrival_iata,'')!='' "
                                    + " and  ifnull(zdestinations.ztransport_type,'')   =  'Plane' ) ) ",

                            null);
            // group_concat returns one row even when nothing matches, holding NULL. The blank
            // check then skips all file and guide removal.
            if (null != c && c.moveToFirst()) {
                Context context = db.context;
                String skus = c.getString(0);
                boolean hasSkus = !AppUtils.isBlank(skus);

                if (hasSkus) {

                    AppPreferences pref = AppPreferences.getInstance(context);

                    GuideQueries.deleteGuideData(db, skus);

                    AppPaths dbPaths = AppPaths.getInstance(context);
                    String baseDirName = dbPaths.getDbParentDir();

                    File baseDir = new File(baseDirName + "/");
                    baseDir.mkdirs();

                    // Quotes are stripped and the list is split on commas. For example,
                    // 'paris','cdg_airport' gives paris and cdg_airport. Each sku has its map file
                    // and route directory deleted and its wiki-check preference set to false.
                    for (String sku : skus.replace("'", "").split(",")) {
                        new File(dbPaths.getMapFilePath(sku)).delete();
                        AppUtils.deleteDirectory(new File(dbPaths.getRoutePath(sku)));
                        pref.putBooleanSecure("KY_DO_NOT_CHECK_WIKI_n" + sku, false);
                    }

                    // The timer key is removed only when some sku was found to clean up.
                    pref.removeKey("TIMER_SET_"
                            + idMtrip);
                }

            }

            // Destinations are deleted whether or not any skus were found, and before the voyage
            // row is deleted or reset.
            DestinationQueries.deleteByVoyageId(idMtrip, db);
            if (deleteVoyage) {
                db.delete("ZVOYAGE", "zidmtrip=" + idMtrip);
            } else {
                // Keeping the row while setting zshouldupdate to 1 and both timestamps to -1 makes
                // hasPendingUpdate true and getVoyageTimestamps return {-1, -1} for this voyage.
                ContentValues cv = new ContentValues();
                cv.put("zshouldupdate", "1");

                cv.put("ZUSERUPDATE", -1);
                cv.put("ZTIMESTAMP", -1);

                db.update("ZVOYAGE", "zidmtrip=" + idMtrip, cv);
            }

        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return true;

    }

    /**
     * Returns the zidmtrip of the main voyage, or -1 when there is none or the query fails. If
     * several rows were flagged, the first one returned wins.
     */
    public static int getMainVoyageId(Database db) {

        Cursor c = null;
        try {
            c = db.rawQuery(
                    " SELECT zidmtrip FROM ZVOYAGE "
                            + " WHERE zvoyage.zismain=1 ", null);
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return -1;
    }

    /**
     * Fetches the user's voyages from the API and imports them. It does nothing and returns false
     * when the activity is null or finishing. A 204 response returns false. A successful non-blank
     * body is imported, res.code is set to 220, and the method returns true. A failed response
     * sets res.code to 505 and returns true. A successful blank body returns false.
     */
    public static boolean handleVoyageResponse(ApiResponse<?> res, BaseMtripActivity activity) {
        if (null != activity && !activity.isFinishing()) {
            ApiResponse<?> resSettings = VoyageApi.fetchUserVoyages(activity.getApplicationContext());
            // A 204 result is checked before the success test, so it returns false even if
            // isSuccessful would accept it.
            if (null != resSettings && resSettings.code == 204) {
                return false;
            }

            if (null != resSettings) {
                boolean okSettings = resSettings.isSuccessful();

                // The body is cast to String, so a non-string body throws ClassCastException here,
                // outside the try block.
                if (okSettings && !AppUtils.isBlank((String) resSettings.body)) {
                    try {
                        JSONObject jObj = new JSONObject(
                                (String) resSettings.body
                        );
                        VoyageImporter.importVoyages(jObj, activity);

                        // res.code carries the outcome back to the caller: 220 after a successful
                        // import.
                        res.code = 220;
                        return okSettings;

                    } catch (Exception e) {
                        AndroidUtils.reportException(e, false);
                        return false;
                    }
                }
            }

            // Reached only when the response was not imported. A successful but blank body fails
            // this test and falls through to return false.
            if (null != resSettings) {
                boolean failed = !resSettings.isSuccessful();
                if (failed) {
                    res.code = 505;
                    return failed;
                }
            }

        }
        return false;
    }

    /**
     * Subquery selecting an ancillary id when the voyage's group has a booking
     * type ancillary, aliased as ZHAS_BOOKING.
     */
    public static String getBookingSubquery() {

        // The subquery correlates on zvoyage.zgroupid, so it only works inside a query whose FROM
        // clause includes ZVOYAGE. It yields the first matching ancillary id, or NULL when the
        // group has none of the listed types.
        return " ( select zancillary.zidmtrip from zgroupancillary "
                + " left join zancillary on zancillary.z_pk=zgroupancillary.zancillarypk "
                + " where  zgroupancillary.zgroupid=zvoyage.zgroupid "
                + " and   zancillary.ztype in("
                + "'flights', "
                + "'accommodation', "
                + "'car_rental', "
                + "'airport_transfer', "
                + "'insurance', "
                + "'visa', "
                + "'train', "
                + "'airport_lounge'"
                + ")"
                + " limit 1 ) "
                + "as ZHAS_BOOKING ";
    }
}
