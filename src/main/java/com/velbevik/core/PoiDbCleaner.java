/*
 * Moves the content of a downloaded POI database file into the database reached through TripDao,
 * then removes the file. cleanUpPoiDatabase checks the file name and prunes template trips in the
 * source. It then copies attractions, reviews, trips, visits, POI visits, user ratings and
 * descriptions one table at a time, using copyJoinedRows and copyTripRows. These read rows from
 * the source connection and insert them through tripDao. Afterwards it carries favorite, visited
 * and used-in-trip flags over to ZPOI with SQL updates, moves the guide's picture directory and
 * deletes the file. The shared values buffer is cleared before each row and after each copy, and
 * errors in most steps are reported while the run goes on.
 */
package com.velbevik.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velbevik.dao.DatabaseConnection;
import com.velbevik.dao.TripDao;
import com.velbevik.model.PoiRating;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.io.File;

/**
 * Instances exist only inside cleanUpPoiDatabase, since the constructor is private and the
 * instance is closed in its finally block.
 */
public final class PoiDbCleaner {

    /**
     * Connection to the source POI file; close sets it to null, so the instance can't be used
     * after cleanUpPoiDatabase finishes.
     */
    private DatabaseConnection connection;

    /**
     * Scratch buffer shared by the ZUSEDINTRIP update and both copy methods; each copy clears it
     * per row so columns from a previous row never leak into the next insert.
     */
    final ContentValues values = new ContentValues();

    /**
     * Destination for every copied row and for the flag updates run after copying.
     */
    private final TripDao tripDao;

    /**
     * Opens the source database under the given file name and takes the shared TripDao for the
     * target.
     */
    private PoiDbCleaner(Context context, String dbFileName) {
        connection = new DatabaseConnection(context, dbFileName);
        tripDao = TripDao.getInstance(context);
    }

    /**
     * Only names that start with "poi_db_", end with "_5" and do not contain "main" are processed.
     * For example, "poi_db_x_5" passes, while "poi_db_main_5" and "poi_db_x_4" return at once. Any
     * exception thrown outside the inner try blocks skips the remaining steps, including deleting
     * the file, but the connection is still closed.
     */
    public static void cleanUpPoiDatabase(Context context, String dbFileName) {

        PoiDbCleaner cleaner = null;

        try {
            if (!dbFileName.startsWith("poi_db_")) {
                return;
            }
            if (!dbFileName.endsWith("_5")) {
                return;
            }

            // The match is anywhere in the name, not only as a separate segment.
            boolean useMainDb = dbFileName.contains("main");

            if (useMainDb) {
                return;
            }

            // Created only after the name checks, so a null cleaner in the finally block means
            // there is nothing to close.
            cleaner = new PoiDbCleaner(context, dbFileName);

            String where;
            // Order matters here: visits of template trips are deleted before the template trips,
            // because their subquery finds trips by ZISTEMPLATE and would match nothing once those
            // trips are gone.
            try {
                cleaner.values.clear();

                // zvisit
                where = "ztrip in (select z_pk from ztrip where ZISTEMPLATE=1)";
                cleaner.connection.delete("ZVISIT", where, null);

                // driptrip template and template reference
                where = "ZISTEMPLATE=1";
                cleaner.connection.delete("ztrip", where, null);

                // trip info
                cleaner.connection.delete("ZTRIPINFO", null, null);

                // reset the used-in-trip flag of attractions that are no longer part of a visit
                cleaner.values.put("ZUSEDINTRIP", 0);
                // Runs after the ZVISIT pruning, so attractions referenced only by template-trip
                // visits also get ZUSEDINTRIP reset to 0; values holds just this one column at
                // this point.
                cleaner.connection.update("ZATTRACTION", "ZUSEDINTRIP=1 and z_pk not in (select zattraction from ZVISIT)",
                        cleaner.values);
            } catch (Throwable t) {
                // A pruning failure is only reported; copying still proceeds with whatever was
                // already removed.
                AndroidUtils.reportException(t, false);
            }

            // copy section attraction
            String[] attractionFromColumns, attractionTo;
            // Paired by position with attractionTo; the subject's ZIDMTRIP from the joined
            // zsubject fills ZSUBJECT, and ZNAME is listed twice so the name lands in both ZNAME
            // and ZNAME_NFD.
            attractionFromColumns = new String[]{
                    "zattraction.ZALREADYSUGGESTED",
                    "zattraction.ZFAVORITE",
                    "zattraction.ZFEATURED",
                    "zattraction.ZIDMTRIP",
                    "zattraction.ZIDSHARE",
                    "zattraction.ZISPRIVATE",
                    "zattraction.ZMANUALLYDELETEDFROMTRIP",
                    "zattraction.ZUSEDINTRIP",
                    "zattraction.ZUSERID",
                    "zattraction.ZCATEGORY",
                    "zattraction.ZCITY",
                    "zattraction.ZCITYAREA",
                    "ZSUBJECT.ZIDMTRIP",
                    "zattraction.ZVISITED",
                    "zattraction.ZCREATEDAT",
                    "zattraction.ZUSERRATING",
                    "zattraction.ZLATITUDE",
                    "zattraction.ZLONGITUDE",
                    "zattraction.ZSHAREDAT",
                    "zattraction.ZUPDATEDAT",
                    "zattraction.ZADDRESS",
                    "zattraction.ZEMAIL",
                    "zattraction.ZFAX",
                    "zattraction.ZHOMEPAGE",
                    "zattraction.ZHOUSENO",
                    "zattraction.ZIDLOCAL",
                    "zattraction.ZMUNICIPALITY",
                    "zattraction.ZNAME",
                    "zattraction.ZPHONE",
                    "zattraction.ZPICTURE",
                    "zattraction.ZSTREET",
                    "zattraction.ZZIP",
                    "zattraction.ZSINLAT",
                    "zattraction.ZSINLON",
                    "zattraction.ZCOSLAT",
                    "zattraction.ZCOSLON",
                    "zattraction.ZNAME"
            };
            // Must keep the same length and order as attractionFromColumns; a length mismatch
            // makes copyJoinedRows return -1 without copying anything.
            attractionTo = new String[]{
                    "ZALREADYSUGGESTED",
                    "ZFAVORITE",
                    "ZFEATURED",
                    "ZIDMTRIP",
                    "ZIDSHARE",
                    "ZISPRIVATE",
                    "ZMANUALLYDELETEDFROMTRIP",
                    "ZUSEDINTRIP",
                    "ZUSERID",
                    "ZCATEGORY",
                    "ZCITY",
                    "ZCITYAREA",
                    "ZSUBJECT",
                    "ZVISITED",
                    "ZCREATEDAT",
                    "ZUSERRATING",
                    "ZLATITUDE",
                    "ZLONGITUDE",
                    "ZSHAREDAT",
                    "ZUPDATEDAT",
                    "ZADDRESS",
                    "ZEMAIL",
                    "ZFAX",
                    "ZHOMEPAGE",
                    "ZHOUSENO",
                    "ZIDLOCAL",
                    "ZMUNICIPALITY",
                    "ZNAME",
                    "ZPHONE",
                    "ZPICTURE",
                    "ZSTREET",
                    "ZZIP",
                    "ZSINLAT",
                    "ZSINLON",
                    "ZCOSLAT",
                    "ZCOSLON",
                    "ZNAME_NFD"
            };
            where = "ZATTRACTION.zidmtrip=0 and ZATTRACTION.zidshare is null AND ZATTRACTION.zname not like 'City Center'";
            // Copies attractions with zidmtrip 0, no share id and a name not like 'City Center'
            // into ZPOI; attractions without a subject still copy because the join is a left join.
            cleaner.copyJoinedRows("ZATTRACTION", "ZPOI",
                    "left join zsubject on zsubject.z_pk=zattraction.zsubject",
                    attractionFromColumns, attractionTo, where);

            // Runs after ZPOI is filled, since it reads ZUSERRATING and z_pk from ZPOI through
            // tripDao using a filter that mirrors the copy filter.
            cleaner.applyUserRatings("zidmtrip=0 AND zname not like 'City Center'");

            // copy section review
            String[] reviewFromColumns = new String[]{
                    "ZREVIEW.ZALREADYSUGGESTED",
                    "ZREVIEW.ZIDSHARE",
                    "ZREVIEW. ZUSERID",
                    "ZATTRACTION.ZIDMTRIP",
                    "ZATTRACTION.ZIDSHARE",
                    "ZREVIEW. ZCREATEDAT",
                    "ZREVIEW. ZRATING",
                    "ZREVIEW.ZSHAREDAT",
                    "ZREVIEW.ZUPDATEDAT",
                    "ZREVIEW.ZIDLOCAL",
                    "ZREVIEW.ZLANGUAGE",
                    "ZREVIEW.ZNAME",
                    "ZREVIEW.ZTEXT"
            };
            // ZATTRACTION.ZIDMTRIP feeds ZPOI and ZATTRACTION.ZIDSHARE feeds ZPOIIDSHARE; the
            // spaces after some dots in reviewFromColumns are removed by the trim in
            // copyJoinedRows.
            String[] reviewToColumns = new String[]{
                    "ZALREADYSUGGESTED",
                    "ZIDSHARE",
                    "ZUSERID",
                    "ZPOI",
                    "ZPOIIDSHARE",
                    "ZCREATEDAT",
                    "ZRATING",
                    "ZSHAREDAT",
                    "ZUPDATEDAT",
                    "ZIDLOCAL",
                    "ZLANGUAGE",
                    "ZNAME",
                    "ZTEXT"
            };
            where = "ZREVIEW.zidmtrip=0 or ZREVIEW.zidmtrip is null";
            // Copies reviews whose zidmtrip is 0 or null; with the left join, a review without an
            // attraction has null ZPOI values, and these are simply left out of the insert.
            cleaner.copyJoinedRows("ZREVIEW", "ZREVIEW",
                    "left join zattraction on zattraction.z_pk=zreview.ZATTRACTION", reviewFromColumns, reviewToColumns, where);

            // copy section ztrip
            String[] tripFromColumns = new String[]{
                    "ztrip.ZCURRENTDAYNUMBER",
                    "ztrip.ZCURRENTPERIOD",
                    "ztrip.ZDURATION",
                    "ztrip.ZENDONAFTERNOON",
                    "ztrip.ZIDSHARE",
                    "ztrip.ZISACTIVE",
                    "ztrip.ZISMAIN",
                    "ztrip.ZSHAREINCLUDENOTES",
                    "ztrip.ZSHAREINCLUDEPICTURES",
                    "ztrip.ZSHOULDPUBLISH",
                    "ztrip.ZSHOULDSHARE",
                    "ztrip.ZSTARTONMORNING",
                    "ztrip.ZUSERID",
                    "ztrip.ZCREATEDAT",
                    "ztrip.ZENDDATE",
                    "ztrip.ZSHAREDAT",
                    "ztrip.ZSTARTDATE",
                    "ztrip.ZUPDATEDAT",
                    "ztrip.ZIDLOCAL",
                    "ztrip.ZNAME",
                    "ztrip.ZWEBPAGE",
                    "ZGUIDE.ZIDMTRIP"
            };
            // Positional mapping to tripFromColumns; the joined guide's ZIDMTRIP is written into
            // the trip's ZGUIDE column.
            String[] tripToColumns = new String[]{
                    "ZCURRENTDAYNUMBER",
                    "ZCURRENTPERIOD",
                    "ZDURATION",
                    "ZENDONAFTERNOON",
                    "ZIDSHARE",
                    "ZISACTIVE",
                    "ZISMAIN",
                    "ZSHAREINCLUDENOTES",
                    "ZSHAREINCLUDEPICTURES",
                    "ZSHOULDPUBLISH",
                    "ZSHOULDSHARE",
                    "ZSTARTONMORNING",
                    "ZUSERID",
                    "ZCREATEDAT",
                    "ZENDDATE",
                    "ZSHAREDAT",
                    "ZSTARTDATE",
                    "ZUPDATEDAT",
                    "ZIDLOCAL",
                    "ZNAME",
                    "ZWEBPAGE",
                    "ZGUIDE"
            };
            where = "(ztrip.zidshare<1 or ztrip.zidshare is null ) and (ztrip.ZISTEMPLATE=0 or ztrip.ZISTEMPLATE is null)";

            // Copies non-template trips that have no positive share id; the join condition refers
            // only to zguide, matching guide rows whose zidmtrip is not null.
            cleaner.copyJoinedRows("ztrip", "ztrip",
                    "left join zguide on zguide.zidmtrip not null ",
                    tripFromColumns, tripToColumns, where);


            // copy section zvisit
            String[] zvisitFromColumns = new String[]{
                    "zvisit.ZDAYNUMBER",
                    "zvisit.ZORDERINPERIOD",
                    "zvisit.ZVISIT_DURATION",
                    "ZATTRACTION.zidmtrip",
                    "ZATTRACTION.zidlocal",
                    "ZATTRACTION.zidshare",
                    "zvisit.ZPERIODTYPE",
                    "zvisit.ZCREATEDAT",
                    "zvisit.ZUPDATEDAT",
                    "zvisit.ZCOMMENTS",
                    "zvisit.ZRESERVATION_CODE",
                    "zvisit.ZSTART_TIME",
                    "zvisit.ZTYPE_OF_ROOM",
                    "ztrip.zidshare as ztrip_zidshare",
                    "ztrip.zidlocal  as ztrip_zidlocal"

            };
            // The last two entries match the aliased trip ids read by copyTripRows to find the
            // target trip, and they are not written as columns; both arrays hold 15 entries, which
            // is the count copyTripRows iterates.
            String[] zvisitToColumns = new String[]{
                    "ZDAYNUMBER",
                    "ZORDERINPERIOD",
                    "ZVISIT_DURATION",
                    "ZPOI",
                    "ZPOIIDLOCAL",
                    "ZPOIIDSHARE",
                    "ZPERIODTYPE",
                    "ZCREATEDAT",
                    "ZUPDATEDAT",
                    "ZCOMMENTS",
                    "ZRESERVATION_CODE",
                    "ZSTART_TIME",
                    "ZTYPE_OF_ROOM", "ztrip.zidshare as ztrip_zidshare",
                    "ztrip.zidlocal  as ztrip_zidlocal"
            };
            // Must run after trips are copied, because each visit is linked to its trip by looking
            // it up in the target; no where filter is passed, so every source visit is considered.
            cleaner.copyTripRows("zvisit", "zvisit",
                    "left join zattraction on zattraction.z_pk=zvisit.ZATTRACTION left join ztrip on ztrip.z_pk=zvisit.ztrip ", zvisitFromColumns, zvisitToColumns);

            // update visit poi
            String[] zpoiVisitFromColumns = new String[]{
                    "ZPOIVISIT.ZIDSHARE",
                    "ZPOIVISIT.ZUSERID",
                    "ZPOIVISIT.ZVISITED",
                    "ZATTRACTION.ZIDMTRIP",
                    "ZPOIVISIT.ZTRIP",
                    "ZPOIVISIT.ZCREATEDAT",
                    "ZPOIVISIT.ZDATE",
                    "ZPOIVISIT.ZSHAREDAT",
                    "ZPOIVISIT.ZUPDATEDAT",
                    "ZPOIVISIT.ZIDLOCAL"
            };
            // Positional mapping: ZATTRACTION.ZIDMTRIP goes into ZPOI, and ZPOIVISIT.ZTRIP is
            // copied as is.
            String[] zpoiVisitToColumns = new String[]{
                    "ZIDSHARE",
                    "ZUSERID",
                    "ZVISITED",
                    "ZPOI",
                    "ZTRIP",
                    "ZCREATEDAT",
                    "ZDATE",
                    "ZSHAREDAT",
                    "ZUPDATEDAT",
                    "ZIDLOCAL"
            };
            where = "ZPOIVISIT.ZIDSHARE=0 or ZPOIVISIT.ZIDSHARE is null";

            // The re-linking block runs only when at least one row was copied; a result of -1 from
            // a failure or a length mismatch skips it.
            if (cleaner.copyJoinedRows("ZPOIVISIT", "ZPOIVISIT",
                    "left join zattraction on zattraction.z_pk=ZPOIVISIT.ZATTRACTION ", zpoiVisitFromColumns, zpoiVisitToColumns,
                    where) > 0) {

                Cursor zattractionCursor = null;
                try {
                    // dohvati sve zidmtrip za ovisit
                    where = "ZPOIVISIT.ZIDSHARE=0 or ZPOIVISIT.ZIDSHARE is null";
                    // Reads the joined attraction zidmtrip for each source POI visit, using the
                    // same share-id filter as the copy.
                    zattractionCursor = cleaner.connection.query("ZPOIVISIT",
                            "left join zattraction on zattraction.z_pk=zpoivisit.zattraction",
                            new String[]{"zattraction.zidmtrip"}, where, null, null);
                    while (zattractionCursor != null && zattractionCursor.moveToNext()) {
                        int zidmtrip = zattractionCursor.getInt(0);
                        // Runs one UPDATE over all ZPOIVISIT rows in the target for each source
                        // row, with that row's zidmtrip placed into the subquery.
                        cleaner.tripDao.execSQL("update ZPOIVISIT set zpoi=(select z_pk from zpoi where ZPOIVISIT.zpoi=" + zidmtrip + ")");
                    }
                } catch (Throwable t) {
                    // A failure here is reported and the remaining steps continue; the cursor is
                    // closed in finally.
                    AndroidUtils.reportException(t, false);
                } finally {
                    if (zattractionCursor != null) {
                        zattractionCursor.close();
                    }
                }
            }

            String zpoiUserRatingsFields[] = new String[]{
                    "ZUSERRATING.ZALREADYSUGGESTED",
                    "ZUSERRATING.ZIDSHARE",
                    "ZUSERRATING.ZRATING",
                    "ZUSERRATING.ZUSERID",
                    "zattraction.zidmtrip",
                    "ZUSERRATING.ZCREATEDAT",
                    "ZUSERRATING.ZSHAREDAT",
                    "ZUSERRATING.ZUPDATEDAT",
                    "ZUSERRATING.ZIDLOCAL"
            };
            // Positional mapping: the joined attraction's zidmtrip is written into ZPOI.
            String zpoiUserRatingToFields[] = new String[]{
                    "ZALREADYSUGGESTED",
                    "ZIDSHARE",
                    "ZRATING",
                    "ZUSERID",
                    "ZPOI",
                    "ZCREATEDAT",
                    "ZSHAREDAT",
                    "ZUPDATEDAT",
                    "ZIDLOCAL"
            };
            where = "ZUSERRATING.ZIDSHARE=0  or ZUSERRATING.ZIDSHARE is null";
            // Copies user ratings that have no share id (0 or null).
            cleaner.copyJoinedRows("ZUSERRATING", "ZUSERRATING",
                    "left join zattraction on zattraction.z_pk=ZUSERRATING.ZATTRACTION ", zpoiUserRatingsFields, zpoiUserRatingToFields, where);


            // The trailing comma is allowed in a Java array initializer; both description arrays
            // have ten entries.
            String zpoiDescriptionFromFields[] = new String[]{
                    "ZDESCRIPTION.ZIDSHARE",
                    "ZATTRACTION.ZIDMTRIP",
                    "ZATTRACTION.ZIDSHARE",
                    "ZATTRACTION.ZIDLOCAL",
                    "ZDESCRIPTION.ZCREATEDAT",
                    "ZDESCRIPTION.ZUPDATEDAT",
                    "ZDESCRIPTION.ZEXTERNALLINK",
                    "ZDESCRIPTION.ZLANGUAGE",
                    "ZDESCRIPTION.ZSUBJECT",
                    "ZDESCRIPTION.ZTEXTHTML",
            };
            // Positional mapping: ZPOI, ZPOIIDSHARE and ZPOIIDLOCAL all come from the joined
            // attraction's ids.
            String zpoiDescriptionToFields[] = new String[]{
                    "ZIDSHARE",
                    "ZPOI",
                    "ZPOIIDSHARE",
                    "ZPOIIDLOCAL",
                    "ZCREATEDAT",
                    "ZUPDATEDAT",
                    "ZEXTERNALLINK",
                    "ZLANGUAGE",
                    "ZSUBJECT",
                    "ZTEXTHTML"
            };
            where = "ZDESCRIPTION.zidmtrip=0 or ZDESCRIPTION.zidmtrip is null";
            // Copies descriptions whose zidmtrip is 0 or null.
            cleaner.copyJoinedRows("ZDESCRIPTION", "ZDESCRIPTION",
                    "left join zattraction on zattraction.z_pk=ZDESCRIPTION.ZATTRACTION ", zpoiDescriptionFromFields, zpoiDescriptionToFields, where);

            Cursor attractionCursor = null;
            try {
                // Each group_concat builds a comma-separated list over favorite attractions, with
                // local ids wrapped by quote() so they work as SQL string literals. For example,
                // zidmtrip values 12 and 40 give "12,40", and a local id abc gives 'abc'. When no
                // row matches, each column is NULL.
                attractionCursor = cleaner.connection.rawQuery("select group_concat(cast(zidmtrip as integer),\",\") ," +
                        "group_concat(cast(zidshare as integer),\",\")," +
                        "group_concat(case when zidlocal is not null then quote(cast(zidlocal as text)) end,\",\") " +
                        " from zattraction where zfavorite=1 and (zidmtrip>0 or zidshare>0 or ifnull(zidlocal,'')!='' )  ", null);
                // An aggregate query without GROUP BY always returns one row, so moveToFirst
                // succeeds even with no favorites; the emptiness checks below decide whether any
                // update is run.
                if (null != attractionCursor && attractionCursor.moveToFirst()) {
                    where = "update zpoi set zfavorite=1 where ";
                    boolean doUpdate = false;
                    // The first list replaces the base statement and later lists are appended with
                    // " or "; since AND binds tighter than OR, each "x>0 and x in (...)" pair
                    // stays a single condition.
                    if (!AppUtils.isEmpty(attractionCursor.getString(0))) {
                        doUpdate = true;
                        where = "update zpoi set zfavorite=1 where  zidmtrip>0 and zidmtrip in (" + attractionCursor.getString(0) + ") ";
                    }
                    if (!AppUtils.isEmpty(attractionCursor.getString(1))) {
                        doUpdate = true;
                        where += " or ";
                        where += " zidshare>0 and zidshare in (" + attractionCursor.getString(1) + ") ";
                    }
                    if (!AppUtils.isEmpty(attractionCursor.getString(2))) {
                        where += " or ";
                        where += " ifnull(zidlocal,'')!='' and zidlocal in (" + attractionCursor.getString(2) + ") ";
                    }
                    // Runs the assembled UPDATE on the target only when a check set doUpdate.
                    if (doUpdate) {
                        cleaner.tripDao.execSQL(where);
                    }
                }
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            } finally {
                AndroidUtils.closeCursor(attractionCursor);
            }

            attractionCursor = null;
            try {
                // Uses the same three-list pattern as the favorites block, this time for visited
                // attractions.
                attractionCursor = cleaner.connection.rawQuery("select group_concat(cast(zidmtrip as integer),\",\") ," +
                        "group_concat(cast(zidshare as integer),\",\")," +
                        "group_concat(case when zidlocal is not null then quote(cast(zidlocal as text)) end,\",\") " +
                        " from zattraction where zvisited=1 and (zidmtrip>0 or zidshare>0 or ifnull(zidlocal,'')!='' )  ", null);
                if (null != attractionCursor && attractionCursor.moveToFirst()) {
                    where = "update zpoi set zvisited=1 where ";
                    boolean doUpdate = false;
                    // Here all three lists set doUpdate, so any non-empty list triggers the
                    // zvisited update.
                    if (!AppUtils.isEmpty(attractionCursor.getString(0))) {
                        doUpdate = true;
                        where = "update zpoi set zvisited=1 where  zidmtrip>0 and zidmtrip in (" + attractionCursor.getString(0) + ") ";
                    }
                    if (!AppUtils.isEmpty(attractionCursor.getString(1))) {
                        doUpdate = true;
                        where += " or ";
                        where += " zidshare>0 and zidshare in (" + attractionCursor.getString(1) + ") ";
                    }
                    if (!AppUtils.isEmpty(attractionCursor.getString(2))) {
                        doUpdate = true;
                        where += " or ";
                        where += " ifnull(zidlocal,'')!='' and zidlocal in (" + attractionCursor.getString(2) + ") ";
                    }
                    // Runs the assembled visited UPDATE on the target.
                    if (doUpdate) {
                        cleaner.tripDao.execSQL(where);
                    }
                }


            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            } finally {
                AndroidUtils.closeCursor(attractionCursor);
            }

            where = "update zpoi set ZUSEDINTRIP=1 where zidmtrip>0 and zidmtrip in (select zpoi from zvisit) or zidshare>0 and zidshare in (select zpoiidshare from zvisit) or ifnull(zidlocal,'')!='' and zidlocal in (select zpoiidlocal from zvisit) ";
            // Runs after the visits are copied, marking each ZPOI row that a visit references by
            // zpoi, zpoiidshare or zpoiidlocal; AND binds before OR, which keeps each id test
            // paired with its guard.
            cleaner.tripDao.execSQL(where);

            // Conf needed values for copy poi pictures
            AppPaths appPaths = AppPaths.getInstance(context);
            // The guide SKU is read from the source through the connection, so this must run
            // before close.
            File pictureDownloadedPoiDataPath = new File(appPaths.getPicturesDirFor(cleaner.readGuideSku()));
            // Copy poi pictures and delete poi pictures dir
            AppUtils.copyDirectory(pictureDownloadedPoiDataPath, new File(appPaths.getPicturesDir()));
            // The per-guide picture directory is deleted only after its content has been copied
            // into the shared pictures directory.
            AppUtils.deleteDirectory(pictureDownloadedPoiDataPath);

            // delete the processed poi database file
            new File(appPaths.getDbParentDir() + "/" + dbFileName).delete();

        } catch (Exception e) {
            // Exceptions are reported rather than passed to the caller.
            AndroidUtils.reportException(e, false);
        } finally {
            if (null != cleaner) {
                // Runs on every path after construction, including the early failures.
                cleaner.close();
            }
        }

    }

    /**
     * Returns the zsku of the first zguide row in the source, or null when the table is empty or
     * the query fails.
     */
    private String readGuideSku(){
        Cursor c = null;
        try {
            c = connection.rawQuery("select zsku from zguide limit 1", null);
            if(null !=c && c.moveToFirst()){
                return c.getString(0);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e,false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return null;
    }

    /**
     * Nulling connection makes repeated calls harmless.
     */
    private void close() {
        if (null != connection) {
            connection.close();
        }
        connection = null;
    }

    /**
     * copy data from logical database table to real database the whole content
     */
    private int copyJoinedRows(String origin, String target, String joinTable, String fromFields[], String toFields[], String where) {

        // Returns the number of rows inserted, 0 when nothing matches, and -1 on mismatched field
        // arrays or a query failure.
        Cursor oc = null;
        int rows = 0;
        try {
            if (fromFields.length != toFields.length) {
                return -1;
            } else {
                // Selects the from columns from origin joined by joinClause, filtered by where.
                oc = connection.query(origin, joinTable, fromFields, where, null, null);

                while (oc != null && oc.moveToNext()) {
                    // A failure on one row is reported and the row is skipped without being
                    // counted, so one bad row doesn't stop the copy.
                    try {

                        values.clear();

                        for (int j = 0; j < fromFields.length; j++) {

                            // find and remove join dot
                            int idot = fromFields[j].lastIndexOf('.');
                            // Strips the table prefix in place, which changes the caller's array.
                            // For example, "ZREVIEW. ZUSERID" becomes "ZUSERID" after the trim. On
                            // later rows no dot is left, so the name stays as it is.
                            if (idot != -1) {
                                fromFields[j] = fromFields[j].substring(idot + 1).trim();
                            }

                            int colIndex = oc.getColumnIndex(fromFields[j].toUpperCase());

                            int type = oc.getType(colIndex);

                            // NULL values are left out of values, so the target column keeps its
                            // default; blob values are also skipped because the switch has no case
                            // for them.
                            if (type != Cursor.FIELD_TYPE_NULL) {
                                switch (type) {
                                    case (Cursor.FIELD_TYPE_INTEGER):
                                        values.put(toFields[j], oc.getLong(colIndex));
                                        break;
                                    case (Cursor.FIELD_TYPE_FLOAT):
                                        values.put(toFields[j], oc.getDouble(colIndex));
                                        break;
                                    case (Cursor.FIELD_TYPE_STRING):
                                        values.put(toFields[j], oc.getString(colIndex));
                                        break;
                                }
                            }
                        }

                        tripDao.insert(target, values);
                        // Counts each insert call, whatever tripDao.insert returns.
                        rows++;

                    } catch (Throwable t) {
                        AndroidUtils.reportException(t, false);
                    }
                }
            }

        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
            return -1;
        } finally {
            if (oc != null) {
                oc.close();
            }
            // Leaves the shared buffer empty for the next step, even after an early return.
            values.clear();
        }

        return rows;
    }

    /**
     * Returns false if the query or any save fails, and true otherwise.
     */
    private boolean applyUserRatings(String where) {
        Cursor cursor = null;
        try {
            // Column 0 is the stored rating and column 1 is the POI's primary key, as read below.
            cursor = tripDao.query("ZPOI", new String[]{"ZUSERRATING", "z_pk"}, where, null, null);
            int ratingValue;
            while (null != cursor && cursor.moveToNext()) {
                ratingValue = cursor.getInt(0);
                // Ratings of zero or below are not saved.
                if (ratingValue > 0) {
                    PoiRating.saveRating(tripDao, cursor.getInt(1), ratingValue);
                }
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * copies visits, linking each one to its trip in the real database found by shared or local id;
     * visits whose trip can't be found are skipped
     */
    private int copyTripRows(String origin, String target, String joinTable, String fromFields[], String toFields[]) {
        Cursor oc = null;
        int rows = 0;
        try {
            oc = connection.query(origin, joinTable, fromFields, null, null, null);
            while (oc != null && oc.moveToNext()) {
                // Looks the trip up in the target first by share id, taken from the aliased
                // ztrip_zidshare column; a result of zero or below counts as not found.
                int fromTripIdShare = oc.getInt(oc.getColumnIndex("ztrip_zidshare"));
                int toTripIdShare = tripDao.findPkByIdShare(fromTripIdShare, "ztrip");
                if (toTripIdShare <= 0) {
                    String fromTripLocalId = oc.getString(oc.getColumnIndex("ztrip_zidlocal"));
                    // Falls back to the local id, escaped with sqlEscapeString; a null local id
                    // becomes the text 'null' through String.valueOf.
                    toTripIdShare = tripDao.findPk("ZIDLOCAL=" + DatabaseUtils.sqlEscapeString(String.valueOf(fromTripLocalId)), "ztrip");
                    if (toTripIdShare <= 0) {
                        // Visits whose trip is found by neither id are skipped and not counted.
                        continue;
                    }
                }

                values.clear();

                int j = 0;
                // Iterates the first 15 entries, which matches the length of the visit arrays
                // passed in.
                for (j = 0; j < 15; j++) {
                    // find and remove join dot
                    int idot = fromFields[j].lastIndexOf('.');
                    if (idot != -1) {
                        fromFields[j] = fromFields[j].substring(idot + 1);
                    }
                    // Aliased entries were used only for the trip lookup above and are not copied.
                    if (fromFields[j].lastIndexOf(" as ") == -1) {
                        int colIndex = oc.getColumnIndex(fromFields[j].toUpperCase());

                        int type = oc.getType(colIndex);

                        if (type != Cursor.FIELD_TYPE_NULL) {
                            switch (type) {
                                case (Cursor.FIELD_TYPE_INTEGER):
                                    values.put(toFields[j], oc.getLong(colIndex));
                                    break;
                                case (Cursor.FIELD_TYPE_FLOAT):
                                    values.put(toFields[j], oc.getDouble(colIndex));
                                    break;
                                case (Cursor.FIELD_TYPE_STRING):
                                    values.put(toFields[j], oc.getString(colIndex));
                                    break;
                            }
                        }
                    }
                }
                // Written after the loop, so the target trip's primary key always wins over any
                // copied value.
                values.put("ztrip", toTripIdShare);
                tripDao.insert(target, values);
                rows++;
            }

        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
            // A failure stops the whole copy and returns -1, even if some visits were already
            // inserted.
            return -1;
        } finally {
            if (oc != null) {
                oc.close();
            }
            values.clear();
        }

        return rows;
    }

}
