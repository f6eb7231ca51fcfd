/*
 * Maps rows of the ZTRIP table to Trip objects and holds static helpers that read and change trips
 * and their ZVISIT, ZPOI and related rows with raw SQL run through Database. Reads pass through
 * fillFromCursor, and writes pass through save, which does an INSERT OR REPLACE. The static field
 * mainTrip caches the main trip: getMainTrip and saveAndCache fill it, clearCache empties it, and
 * the update helpers patch its fields directly. Start and end dates are stored as local-time
 * values and converted to UTC millis lazily, with the result kept until a setter resets it. Most
 * helpers catch every Throwable, report it through AndroidUtils.reportException and return a
 * fallback such as false, -1, null or a default Trip.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Instance fields mirror ZTRIP columns plus three flags computed from ZVISIT subqueries; the
 * static members manage the shared main-trip and template caches.
 */
public class Trip {
    public long createdAt;
    public long duration;
    /**
     * Local-time end date as stored in ZENDDATE; 0 means unset, and every date check in this class
     * treats only values above 0 as set.
     */
    private long endDate;
    public long lastShareDate;
    public long shareDate;
    /**
     * Local-time start date as stored in ZSTARTDATE; 0 means unset.
     */
    private long startDate;
    /**
     * UTC form of startDate, computed on first use by getStartMillis; -1 means not yet computed,
     * and setStartDate puts it back to -1.
     */
    private long startMillis;
    /**
     * UTC form of endDate, cached the same way as startMillis and reset by setEndDate.
     */
    private long endMillis;
    /**
     * One-based index of the current trip day; getCurrentDayDate counts from 1 to find its
     * calendar date.
     */
    public int currentDay;
    /**
     * Stored in ZCURRENTPERIOD and matched against zperiodtype.zidmtrip by findActiveSubjectId, so
     * it holds a period-type id.
     */
    public int currentPeriod;
    public String name;
    public boolean shouldShare;
    public boolean shareIncludePictures;
    public boolean shareIncludeNotes;
    public boolean shouldPublish;
    public boolean isMain;
    public boolean hasVisit;
    /**
     * True when some visit on the current day points to an active, non-hidden POI whose latitude
     * or longitude is non-zero.
     */
    public boolean hasVisitInCd;
    /**
     * True when the trip has at least one visit whose period type is not an accommodation.
     */
    public boolean hasNonAccommodationVisit;
    public boolean isTemplate;
    public String webPage;
    public long updatedAt;
    /**
     * Z_PK of the row, or -1 while unsaved; save writes z_pk only when this is above 0.
     */
    public int dbId;
    public int userId;
    public int shareId;
    /**
     * ZGUIDE of the row; when it is 0 or less, save fills ZGUIDE from the currently selected
     * guide.
     */
    public int guideId;
    public boolean isActive;
    public String localId;
    /**
     * Set to true by setTemplateShareId and back to false by clearCache and clearTemplateShare.
     */
    private static boolean templateLoaded;
    private static Trip sharedTemplate;
    /**
     * Process-wide cache of the main trip. The update helpers write their new values into it so
     * callers see them without reloading.
     */
    private static Trip mainTrip;
    public String label;

    /**
     * Defaults for an unsaved trip: ids set to -1 so save leaves them out or replaces them, every
     * share flag on, and cached millis set to -1 so they are computed on demand.
     */
    public Trip(){
    	dbId = -1;
		currentDay = 1;
		currentPeriod = 1;
		// Taken in UTC; save converts it to local time for ZCREATEDAT and fillFromCursor converts
		// it back.
		createdAt = System.currentTimeMillis();
		name = "";
		shouldShare = true;
		shareIncludePictures = true;
		shareIncludeNotes = true;
		shouldPublish = true;
		isMain = false;
		hasVisit = false;
		hasNonAccommodationVisit = false;
		hasVisitInCd = false;
		webPage = "";
		userId = -1;
		shareId = -1;
		guideId = -1;
		isActive = false;
		// Every new trip gets a fresh UUID, so two unsaved trips never share a local id.
		localId = AppUtils.randomUuid();
		endDate = 0;
		startDate = 0;
		startMillis = -1;
		endMillis = -1;
    }

    /**
     * Follows the main trip's current period type through ZPERIODTYPESUBJECT to its subjects and
     * returns the zidmtrip of the first active one. Returns -1 when there is no match or when the
     * query fails.
     */
    public static int findActiveSubjectId(Database db) {
        Cursor cursor = null;
        try {
            final StringBuilder sql = new StringBuilder();
            // The WHERE test on zsubject.zisactive drops the rows the LEFT JOINs leave without a
            // subject. There is no ORDER BY, so when several subjects are active, SQLite decides
            // which one comes first.
            sql.append(" SELECT zsubject.zidmtrip FROM ztrip ")
                    .append("LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ztrip.ZCURRENTPERIOD ")
                    .append("LEFT JOIN ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.zperiodtype=zperiodtype.zidmtrip ")
                    .append("LEFT JOIN zsubject ON zsubject.zidmtrip=ZPERIODTYPESUBJECT.zsubject ")
                    .append("WHERE ztrip.zismain=1 ")
                    .append(" and zsubject.zisactive=1 ");
            cursor = db.rawQuery(sql.toString(), (String[]) null);
            // moveToFirst is false on an empty result, so no match falls through to -1 after the
            // cursor is closed.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable e1) {
            AndroidUtils.reportException(e1, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return -1;
    }

    /**
     * Works in two steps. First it clears the in-trip and manually-deleted flags on POIs of one
     * city of the selected guide. Then it deletes the main trip's visits within the creator
     * filter, and finally it bumps ZUPDATEDAT on the selected guide's main trips. Returns true
     * only when the POI update changed rows and the delete also reported success.
     */
    public static boolean resetStaleVisits(Database db) {
        ContentValues cv = new ContentValues();
        boolean removed = false;
        try {
            cv.put("ZUSEDINTRIP", Integer.valueOf(0));
            cv.put("ZMANUALLYDELETEDFROMTRIP", Integer.valueOf(0));

            // The same user id drives both creator filters: POIs used by visits from another
            // positive creator keep their flags, and visits from other creators are not deleted.
            final int userId = AppPreferences.getUserId(db.context);
            // A POI qualifies when it is flagged as used, or when its manually-deleted flag is 1
            // or NULL. Because of the LIMIT 1 in the subquery, only the first city of region type
            // 'city' in the selected guide is covered.
            final StringBuilder where = new StringBuilder()
                    .append(" (ZUSEDINTRIP=1 OR (ZPOI.zmanuallydeletedfromtrip=1 OR ZPOI.zmanuallydeletedfromtrip is Null)) ")
                    .append(" AND  zpoi.zcity IN ( ")
                    .append("SELECT city.zidmtrip FROM zguide ")
                    .append(" LEFT JOIN zregiontype ON zregiontype.zsku='city' ")
                    .append(" LEFT JOIN zcity city ON city.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=city.zregiontype ")
                    .append(" WHERE  zguide.zidmtrip=city.zguide AND zguide.zisselected=1 ")
                    .append("LIMIT 1) and zpoi.zidmtrip not in ( select  zvisit.poi  ")
                    .append(" from  zvisit where zvisit.ZCREATORID>0 and zvisit.ZCREATORID!=").append(userId).append(") ");
            final int updated = db.update("ZPOI", where.toString(), cv);
            removed = updated > 0;

            // When userId is 0 or less, the creator clause is left out and every visit of the main
            // trip is deleted.
            final StringBuilder visitWhere = new StringBuilder(" zvisit.ztrip IN (select z_pk FROM ztrip WHERE ztrip.zismain=1 ) ")
                    .append(userId > 0 ? " and (ifnull(ZVISIT.ZCREATORID,'-1')==-1 or ZVISIT.ZCREATORID="+userId+")" : "");
            // Because of &=, a successful delete cannot make the result true on its own; the POI
            // update must already have changed at least one row.
            removed &= db.delete("ZVISIT", visitWhere.toString());

            // Runs only when both statements above did not throw. Its own result is ignored.
            touchSelectedGuideTrips(db);
            return removed;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            cv.clear();
        }
        return removed;
    }

    /**
     * Sets ZUPDATEDAT to the current time on every active, non-template main trip of a selected
     * guide. Returns true when at least one row changed, and false when none changed or the update
     * failed.
     */
    public static boolean touchSelectedGuideTrips(Database db) {
        ContentValues cv = new ContentValues();
        try {
            cv.put("ZUPDATEDAT", System.currentTimeMillis());
            final long updated = db.update(
                    "ZTRIP",
                    "ztrip.zismain=1 AND ZTRIP.zisactive=1 AND ZTRIP.ZISTEMPLATE!=1 AND ztrip.zguide IN ( SELECT zguide.zidmtrip FROM zguide WHERE zguide.zisselected=1 )",
                    cv);
            return updated > 0;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return false;
        } finally {
            cv.clear();
        }
    }

    /**
     * Deletes the visits of every trip whose zidshare equals shareId. When a user id is known,
     * only visits whose ZCREATORID differs from it match; rows with a NULL creator fail the !=
     * test and are kept.
     */
    public static boolean deleteShareVisits(int shareId, Database db) {
        db.beginTransaction();
        try {
            final int userId = AppPreferences.getUserId(db.context);
            final StringBuilder where = new StringBuilder()
                    .append("ztrip IN (select z_pk FROM ztrip WHERE zidshare=")
                    .append(shareId)
                    .append(") ")
                    .append(userId > 0 ? " and ZVISIT.ZCREATORID!="+userId : "");
            db.delete("ZVISIT", where.toString());
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return true;
    }

    /**
     * Same as fetchMainTrip: delegates to getMainTrip with forceReload set to true.
     */
    public static Trip loadMainTrip(Database db) {
        return getMainTrip(db, true);
    }

    /**
     * Backs loadMainTrip, getCachedMainTrip and fetchMainTrip. Whatever queryMainTrip returns,
     * including a trip it has just created, becomes the cached mainTrip.
     */
    public static Trip getMainTrip(Database db, boolean forceReload) {
        if (mainTrip == null || !forceReload) {
            // Passing true for both flags lets queryMainTrip insert a main trip when none exists,
            // so this never caches null unless the query itself throws before returning.
            mainTrip = queryMainTrip(true, true, db);
        }
        return mainTrip;
    }

    public static Trip getCachedMainTrip(Database db) {
        return getMainTrip(db, false);
    }

    /**
     * With mainTrip back to null, the next getMainTrip call queries the database again.
     */
    public static void clearCache() {
        templateLoaded = false;
        mainTrip = null;
        sharedTemplate = null;
    }

    /**
     * Removes the stored template share id and drops the in-memory template; templateLoaded goes
     * back to false.
     */
    public static void clearTemplateShare(Context ctx) {
        AppPreferences.getInstance(ctx).removeKey("TRIP_TEMPLATE_ID_SHARE");
        templateLoaded = false;
        sharedTemplate = null;
    }

    /**
     * Stores the share id first and then loads the template. templateLoaded becomes true even when
     * no row matched, because loadByShareId then returns a default Trip instead of null.
     */
    public static void setTemplateShareId(int shareId, Database db) {
        AppPreferences.getInstance(db.context).putInt("TRIP_TEMPLATE_ID_SHARE", shareId);
        sharedTemplate = loadByShareId(shareId, db);
        templateLoaded = true;
    }

    /**
     * Never returns null. When no row has this zidshare, or the query fails, the result is a Trip
     * with constructor defaults, such as dbId -1. If fillFromCursor throws partway through, the
     * fields set before the failure keep their values.
     */
    public static Trip loadByShareId(int shareId, Database db) {
        Trip trip = new Trip();
        Cursor cursor = null;
        try {
            // The three computed columns return a visit or POI key, or NULL: any visit, any
            // non-accommodation visit, and a current-day visit with a usable POI. For the last
            // one, coalesce tries the POI match by zidmtrip, then by share id, then by local id,
            // and takes the first hit.
            cursor = db.rawQuery(" SELECT " +
                            TripQueries.joinColumns(TripQueries.tripColumns) +
                            ", (select ZVISIT.Z_pk FROM zvisit WHERE ZVISIT.Ztrip= ztrip.z_pk LIMIT 1) AS ZVISIT_HAS_VISIT " +
                            ", (SELECT zvisit.z_pk FROM zvisit LEFT JOIN zperiodtype ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE WHERE zperiodtype.ZISACCOMMODATION !=1 AND zvisit.ztrip=Ztrip.z_pk) AS ZVISIT_HAS_VISIT_ONLY " +
                            ",  (  select coalesce(" +
                            "   ( SELECT zpoi.z_pk FROM zvisit   left join zpoi on zpoi.zidmtrip=zvisit.zpoi    where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0  and ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1  )" +
                            "  ,(  SELECT zpoi.z_pk FROM zvisit   left join zpoi on   zpoi.zidshare=zvisit.zpoiidshare    where    zvisit.ztrip=ztrip.z_pk and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0 and zpoi.zisactive=1  and     ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1 )" +
                            "  ,( SELECT zpoi.z_pk  FROM zvisit   left join zpoi on  ifnull(zpoi.zidlocal,-1)>0  and ZPOI.zidlocal=ZVISIT.zpoiidlocal  where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0   and zpoi.zisactive=1  and    ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  limit 1 )" +
                            "  )  ) AS ZVISIT_HAS_VISIT_IN_CD " +
                            "FROM ztrip WHERE ztrip.zidshare=" + shareId,
                    (String[]) null);
            // An empty result returns the default trip and skips fillFromCursor.
            if (cursor == null || !cursor.moveToFirst()) {
                return trip;
            }
            fillFromCursor(trip, cursor);
        } catch (Throwable e1) {
            AndroidUtils.reportException(e1, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return trip;
    }

    /**
     * Expects the cursor to be on a row that has every column named here, including the
     * ZVISIT_HAS_* aliases, so it can only take rows from queries that select them, such as
     * loadByShareId and queryMainTrip.
     */
    private static void fillFromCursor(Trip trip, Cursor cursor) {
        trip.dbId = cursor.getInt(cursor.getColumnIndex("Z_PK"));
        trip.currentDay = cursor.getInt(cursor.getColumnIndex("ZCURRENTDAYNUMBER"));
        trip.currentPeriod = cursor.getInt(cursor.getColumnIndex("ZCURRENTPERIOD"));
        trip.duration = cursor.getLong(cursor.getColumnIndex("ZDURATION"));
        trip.shouldPublish = cursor.getInt(cursor.getColumnIndex("ZSHOULDPUBLISH")) == 1;
        trip.shouldShare = cursor.getInt(cursor.getColumnIndex("ZSHOULDSHARE")) == 1;
        trip.shareIncludeNotes = cursor.getInt(cursor.getColumnIndex("ZSHAREINCLUDENOTES")) == 1;
        trip.shareIncludePictures = cursor.getInt(cursor.getColumnIndex("ZSHAREINCLUDEPICTURES")) == 1;
        trip.isMain = cursor.getInt(cursor.getColumnIndex("ZISMAIN")) == 1;
        trip.isActive = cursor.getInt(cursor.getColumnIndex("ZISACTIVE")) == 1;
        trip.isTemplate = cursor.getInt(cursor.getColumnIndex("ZISTEMPLATE")) == 1;
        trip.webPage = cursor.getString(cursor.getColumnIndex("ZWEBPAGE"));
        // Both share timestamps start from ZSHAREDAT, so a trip loaded from the database shows no
        // difference between them until one is changed.
        trip.shareDate = trip.lastShareDate = cursor.getLong(cursor.getColumnIndex("ZSHAREDAT"));
        trip.updatedAt = cursor.getLong(cursor.getColumnIndex("ZUPDATEDAT"));
        trip.localId = cursor.getString(cursor.getColumnIndex("ZIDLOCAL"));
        trip.shareId = cursor.getInt(cursor.getColumnIndex("ZIDSHARE"));
        // The setters are used instead of plain assignment so that the cached UTC millis are reset
        // and computed again from the new dates.
        trip.setEndDate(cursor.getLong(cursor.getColumnIndex("ZENDDATE")));
        trip.setStartDate(cursor.getLong(cursor.getColumnIndex("ZSTARTDATE")));
        // Reverses the utcToLocal conversion that save applies to ZCREATEDAT.
        trip.createdAt = AppUtils.localToUtc(cursor.getLong(cursor.getColumnIndex("ZCREATEDAT")));
        trip.name = cursor.getString(cursor.getColumnIndex("ZNAME"));
        // The subqueries give a Z_PK or NULL, and only a positive key counts as a match.
        trip.hasVisit = cursor.getInt(cursor.getColumnIndex("ZVISIT_HAS_VISIT")) > 0;
        trip.hasNonAccommodationVisit = cursor.getInt(cursor.getColumnIndex("ZVISIT_HAS_VISIT_ONLY")) > 0;
        trip.hasVisitInCd = cursor.getInt(cursor.getColumnIndex("ZVISIT_HAS_VISIT_IN_CD")) > 0;
        trip.guideId = cursor.getInt(cursor.getColumnIndex("ZGUIDE"));
    }

    /**
     * Saves an active, non-main trip for the share id without refresh. The returned object is the
     * one built here, so its dbId stays -1 and does not hold the key of the inserted row.
     */
    public static Trip newShareTrip(int shareId, Database db) {
        Trip trip = new Trip();
        trip.isActive = true;
        trip.isMain = false;
        trip.shareId = shareId;
        save(trip, true, false, db);
        return trip;
    }

    public static boolean setMainById(int tripId, Database db) {
        // Only negative ids are rejected; an id of 0 still clears every main flag and then tries
        // the update.
        if (tripId < 0) {
            return false;
        }
        ContentValues cv = new ContentValues();
        boolean changed = false;
        try {
            // Clearing every flag first leaves at most one main row. If tripId matches no row, all
            // flags stay cleared and the method returns false.
            clearMainFlags(db);
            cv.put("zismain", "1");
            final long updated = db.update("ZTRIP", "z_pk=" + tripId, cv);
            changed = updated > 0;
            // The cached main trip is now out of date, so it is dropped and the next getMainTrip
            // call reloads it.
            clearCache();
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            cv.clear();
        }
        return changed;
    }

    /**
     * Sets zismain to 0 on every row where it is not 0. Rows where it is NULL fail the != test and
     * are left as they are.
     */
    private static boolean clearMainFlags(Database db) {
        ContentValues cv = new ContentValues();
        boolean changed = false;
        try {
            cv.put("zismain", "0");
            final long updated = db.update("ZTRIP", "zismain!=0", cv);
            changed = updated > 0;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            // The cache is cleared even when the update throws, because some rows may already have
            // changed.
            clearCache();
            cv.clear();
        }
        return changed;
    }

    /**
     * Caches what save returns with refresh on, which is the main trip read back from the database
     * and not necessarily the trip passed in. It returns true whatever happened.
     */
    public static boolean saveAndCache(Trip trip, boolean shouldShare, Database db) {
        mainTrip = save(trip, shouldShare, true, db);
        return true;
    }

    /**
     * Writes the trip with INSERT OR REPLACE. Because REPLACE deletes the conflicting row and
     * inserts a new one, any column left out of cv gets its default and not its old value. Returns
     * null for null input, the input trip when refresh is off or when the write fails, and
     * otherwise the re-queried main trip.
     */
    public static Trip save(Trip trip, boolean shouldShare, boolean refresh, Database db) {
        ContentValues cv = new ContentValues();
        if (trip == null) {
            return trip;
        }
        try {
            // A trip that is about to become main first clears the flag on every other row.
            // Templates are never made main, so they skip this step.
            if (trip.isMain && !trip.isTemplate) {
                clearMainFlags(db);
            }

            cv.put("ZCURRENTDAYNUMBER", trip.currentDay);
            cv.put("ZCURRENTPERIOD", trip.currentPeriod);
            cv.put("ZENDDATE", trip.endDate);
            cv.put("ZSTARTDATE", trip.startDate);
            // A null localId gets a fresh UUID in the row, but trip.localId itself stays null.
            cv.put("ZIDLOCAL", trip.localId == null ? AppUtils.randomUuid() : trip.localId);
            cv.put("ZNAME", trip.name);
            cv.put("ZUSERID", trip.userId);
            cv.put("ZSHOULDPUBLISH", trip.shouldPublish ? 1 : 0);
            cv.put("ZSHOULDSHARE", trip.shouldShare ? 1 : 0);
            cv.put("ZSHAREINCLUDENOTES", trip.shareIncludeNotes ? 1 : 0);
            cv.put("ZSHAREINCLUDEPICTURES", trip.shareIncludePictures ? 1 : 0);
            final int isMainValue = (!trip.isMain ? 0 : 1);
            // ZISMAIN is 1 only for a main trip that is not a template; for example, isMain true
            // with isTemplate true stores 0.
            cv.put("ZISMAIN", isMainValue == 0 ? 0 : (trip.isTemplate ? 0 : isMainValue));
            cv.put("ZWEBPAGE", trip.webPage);
            cv.put("ZDURATION", trip.duration);
            cv.put("ZISTEMPLATE", trip.isTemplate ? 1 : 0);
            cv.put("ZCREATEDAT", AppUtils.utcToLocal(trip.createdAt));
            cv.put("ZIDSHARE", trip.shareId);
            cv.put("ZISACTIVE", trip.isActive ? 1 : 0);
            cv.put("ZSHAREDAT", trip.shareDate);

            // Including z_pk makes REPLACE overwrite the row with that key. Without it, SQLite
            // assigns a new key.
            if (trip.dbId > 0) {
                cv.put("z_pk", trip.dbId);
            }
            if (trip.guideId > 0) {
                cv.put("ZGUIDE", trip.guideId);
            }
            if (trip.shareId > 0) {
                cv.put("ZIDSHARE", trip.shareId);
            }
            // With shouldShare false, ZUPDATEDAT is left out and, under REPLACE, takes the column
            // default.
            if (shouldShare) {
                cv.put("ZUPDATEDAT", trip.updatedAt);
            }

            final String guideSku = null;
            String[][] extraCols = null;
            // guideSku is null here, so extraCols is set exactly when guideId is 0 or less, and
            // ZGUIDE then takes the zidmtrip of the first selected guide through the subquery.
            if (trip.guideId <= 0 || !AppUtils.isBlank(guideSku)) {
                if (AppUtils.isBlank(guideSku)) {
                    extraCols = new String[][]{{"ZGUIDE", "(select zguide.zidmtrip FROM zguide WHERE zguide.zisselected=1 LIMIT 1)"}};
                } else {
                    extraCols = new String[][]{{"ZGUIDE", "(select zguide.zidmtrip FROM zguide WHERE zguide.zsku='" + guideSku + "' LIMIT 1)"}};
                }
            }

            final String sql = TripDao.buildInsertQuery("INSERT OR replace into ZTRIP", cv, extraCols);
            db.execSQL(sql, (String[]) null);
            // Without refresh the in-memory trip is returned as it was passed in; nothing is read
            // back from the new row.
            if (!refresh) {
                return trip;
            }
            return queryMainTrip(refresh, refresh, db);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return trip;
        } finally {
            cv.clear();
        }
    }

    /**
     * Returns the active, non-template main trip when one exists. Otherwise it prepares a new trip
     * with the next free key and, when shouldShare is true, saves and caches it. Either way the
     * returned object is the local one built here, not the one saveAndCache reads back.
     */
    private static Trip queryMainTrip(boolean createIfMissing, boolean shouldShare, Database db) {
        Trip.class.getName();
        new com.velbevik.tools.Diagnostics();
        Trip trip = new Trip();
        Cursor cursor = null;
        try {
            // A NULL ZISTEMPLATE is accepted here, while queryTripSummaries uses a plain != 1 test
            // that drops NULL rows.
            final String sqlMainTrip = " SELECT " +
                    TripQueries.joinColumns(TripQueries.tripColumns) +
                    ", (select ZVISIT.Z_pk FROM zvisit WHERE ZVISIT.Ztrip= ztrip.z_pk LIMIT 1) AS ZVISIT_HAS_VISIT " +
                    ", (SELECT zvisit.z_pk FROM zvisit LEFT JOIN zperiodtype ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE WHERE zperiodtype.ZISACCOMMODATION !=1 AND zvisit.ztrip=Ztrip.z_pk) AS ZVISIT_HAS_VISIT_ONLY " +
                    ",  (  select coalesce(" +
                    "   ( SELECT zpoi.z_pk FROM zvisit   left join zpoi on zpoi.zidmtrip=zvisit.zpoi    where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0  and ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1  )" +
                    "  ,(  SELECT zpoi.z_pk FROM zvisit   left join zpoi on   zpoi.zidshare=zvisit.zpoiidshare    where    zvisit.ztrip=ztrip.z_pk and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0 and zpoi.zisactive=1  and     ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)    limit 1 )" +
                    "  ,( SELECT zpoi.z_pk  FROM zvisit   left join zpoi on  ifnull(zpoi.zidlocal,-1)>0  and ZPOI.zidlocal=ZVISIT.zpoiidlocal  where  zvisit.ztrip=ztrip.z_pk  and   zvisit.zdaynumber= ztrip.zcurrentdaynumber  and  zpoi.z_pk >0   and zpoi.zisactive=1  and    ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  limit 1 )" +
                    "  )  ) AS ZVISIT_HAS_VISIT_IN_CD " +
                    "FROM ztrip LEFT JOIN zguide ON zguide.zisselected=1 WHERE " +
                    "ztrip.zismain=1  AND ZTRIP.zisactive=1  AND (ZTRIP.ZISTEMPLATE!=1   or ZTRIP.ZISTEMPLATE is null)" +
                    " order by ztrip.zismain DESC LIMIT 1 ";
            cursor = db.rawQuery(sqlMainTrip, (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                fillFromCursor(trip, cursor);
                return trip;
            }
            // Assigning nextId ahead of time means save includes z_pk, so the inserted row gets a
            // known key; for example, if the highest Z_PK is 7, the new trip is written as 8.
            trip.dbId = nextId(db);
            trip.isMain = createIfMissing;
            if (shouldShare) {
                trip.isActive = shouldShare;
                // With isMain set from createIfMissing and isActive true, the row written here
                // matches the main-trip query, so the re-query inside save finds it and the chain
                // save→queryMainTrip→saveAndCache stops after one round. If createIfMissing is
                // false, the saved row is not main and that re-query creates another trip.
                saveAndCache(trip, shouldShare, db);
            }
        } catch (Throwable e1) {
            AndroidUtils.reportException(e1, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return trip;
    }

    /**
     * Returns the highest Z_PK plus one. It returns 1 when the table is empty, the cursor is null,
     * the highest key is negative, or the query fails. Example: keys 3 and 7 give 8.
     */
    private static int nextId(Database db) {
        Cursor cursor = null;
        try {
            // Sorting by Z_PK in descending order puts the current maximum in the first row.
            cursor = db.query("ztrip", new String[]{"Z_PK"}, null, null, "Z_PK desc");
            if (cursor == null) {
                return 1;
            }
            boolean hasRow = cursor.moveToFirst();
            if (!hasRow) {
                return 1;
            }
            int given = cursor.getInt(0);
            if (given < 0) {
                return 1;
            }
            return given + (hasRow ? 1 : 0);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return 1;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    /**
     * First deletes the trips that belong to the first selected guide, then deletes every visit
     * whose trip row no longer exists. The order matters: the second delete also catches the
     * visits of the trips the first one just removed.
     */
    public static boolean removeOrphans(Database db) {
        ContentValues req = new ContentValues();
        try {
            String isselected =
                    " zguide = (" + "  select zidmtrip " + " from zguide " + " where "
                            + " zisselected=1 " + " limit 1 " + " )";
            db.delete("ztrip", isselected, (String[]) null);
            String tripDelete =
                    " z_pk in (" + "   select zvisit.z_pk " + " from zvisit "
                            + " left join ztrip on ztrip.z_pk=zvisit.ztrip "
                            + " where ztrip.z_pk is null )";
            db.delete("zvisit", tripDelete, (String[]) null);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            // The cached main trip may have been deleted, so the cache is dropped even when a
            // delete throws.
            clearCache();
            req.clear();
        }
        return false;
    }

    /**
     * Returns an open cursor that the caller must close, or null on error. Its _id column is the
     * shape Android's CursorAdapter expects. Filters and LIMIT 1 leave at most one row: the
     * earliest-created non-template trip of the selected guide that has both dates and at least
     * one visit.
     */
    public static Cursor queryTripList(Database db) {
        try {
            com.velbevik.tools.AppSettings.getLegacyCategoryId(db.context);
            final String subjectPic = SqlFragments.pictureColumn();
            final String picPicture = SqlFragments.pictureColumn();
            com.velbevik.tools.SettingsManager.isDevBuild();
            final StringBuilder sb = new StringBuilder()
                    .append("SELECT ZTRIP.z_pk AS _id, ZTRIP.ZNAME, ztrip.z_pk,")
                    .append(
                            "(SELECT " + subjectPic + " AS ZA_ZPICTURE FROM zvisit LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk "+
            "   AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "+
            " and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI "+
            " else "+
            " case when ZVISIT.zpoiidshare>0 "+
            " then ZPOI.zidshare=ZVISIT.zpoiidshare "+
            " else ZPOI.zidlocal=ZVISIT.zpoiidlocal "+
            " end "+
            " end "+
            " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "+
            " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "+
            " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "+
            " WHERE  ZVISIT.ztrip=ztrip.z_pk "+
            "AND zperiodtype.ZISACCOMMODATION!=1 "+
            "AND ifnull( ZA_ZPICTURE ,'')!='' " +
                    "order by zvisit.ZDAYNUMBER,zvisit.ZORDERINPERIOD " +
                    "LIMIT 1 ) " +
                    "AS DEFAULTPICTURE, ");
            // The has_visit alias is tested again in the outer WHERE, so trips without any visit
            // are filtered out.
            sb.append("(select zvisit.z_pk FROM zvisit WHERE  zvisit.ztrip=ztrip.z_pk LIMIT 1) AS has_visit ");
            // Unlike DEFAULTPICTURE, this subquery also joins the selected guide's period-type
            // configuration and, within a day, sorts by its item position before returning that
            // picture's zidmtrip.
            sb.append(",(SELECT PICTUREMTRIP.zidmtrip FROM zvisit LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk "+
            "   AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "+
            " and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI "+
            " else "+
            " case when ZVISIT.zpoiidshare>0 "+
            " then ZPOI.zidshare=ZVISIT.zpoiidshare "+
            " else ZPOI.zidlocal=ZVISIT.zpoiidlocal "+
            " end "+
            " end "+
            " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "+
            " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "+
            " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "+
            " LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip "+
            "LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip "+
            "WHERE  ZVISIT.ztrip=ztrip.z_pk AND"+
            " zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF"+
             " AND zperiodtype.ZISACCOMMODATION!=1 AND ifnull( ")
                    .append(picPicture)
                    .append(" ,'')!='' ")
                    .append("order by zvisit.ZDAYNUMBER asc,zvisit.ZORDERINPERIOD asc ,ZPERIODTYPECONFITEM.zposition asc LIMIT 1) AS DEFAULTIDMTRIP ")
                    .append("FROM ZTRIP left join zguide on zguide.zisselected=1 ")
                    .append(" left join zcity city on city.zguide=zguide.zidmtrip ")
                    .append(" WHERE  ")
                    .append("ztrip.zguide=zguide.zidmtrip AND ")
                    .append(" ZTRIP.ZENDDATE>0 AND ztrip.ZSTARTDATE>0 ")
                    .append("AND (ZTRIP.zistemplate!=1 or ifnull(ZTRIP.zistemplate,'')='' ) ")
                    .append("AND has_visit>0 ")
                    .append("order by ztrip.ZCREATEDAT asc LIMIT 1");
            return db.rawQuery(sb.toString(), (String[]) null);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
    }

    /**
     * True when queryTripSummaries yields at least one row. If that method returns null,
     * moveToFirst throws, the exception is caught and reported, and the result is false.
     */
    public static boolean hasTrips(Database db) {
        Cursor cursor = null;
        try {
            cursor = queryTripSummaries(db);
            return cursor.moveToFirst();
        } catch (Throwable e1) {
            AndroidUtils.reportException(e1, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Lists main, non-template trips that have both dates, with a count of non-accommodation
     * visits, a default picture and the duration. ZISTEMPLATE != 1 is NULL for NULL values, so
     * rows with a NULL template flag are left out.
     */
    private static Cursor queryTripSummaries(Database db) {
        try {
            final String pic = SqlFragments.pictureColumn();
            return db.query(
                    "ZTRIP",
                    new String[]{
                            "ZTRIP.z_pk AS _id", "ZTRIP.ZNAME",
                            "(SELECT COUNT(*) FROM ZVISIT LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype WHERE  zperiodtype.ZISACCOMMODATION!=1 AND ZVISIT.ztrip=ztrip.z_pk) AS NUMBER_VISIT",
                            "ztrip.z_pk",
                            "(SELECT "+
                                    pic+
                                    " AS ZA_ZPICTURE "+
                                    "FROM zvisit  "+

                                    "LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype "+

                                    "LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 "+
                                    "then ZPOI.zidmtrip=ZVISIT.ZPOI else "+
                                    "case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare "+
                                    "else ZPOI.zidlocal=ZVISIT.zpoiidlocal "+
                                    "end "+
                                    " end "+
                                    " left join zcity city on city.zidmtrip=zpoi.zcity  " +
                                    "left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app')  " +
                                    "left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  "+
                                    "left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  "+
                                    "left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "+

                                    " WHERE  zperiodtype.ZISACCOMMODATION!=1 AND ZVISIT.ztrip=ztrip.z_pk "+
                                    "AND ifnull( ZA_ZPICTURE ,'')!='' " +
                                    "order by zvisit.ZDAYNUMBER,zvisit.ZORDERINPERIOD " +
                                    "LIMIT 1 ) " +
                                    "AS DEFAULTPICTURE",
                            "ZTRIP.ZDURATION"
                    },
                    "ZTRIP.ZENDDATE>0 AND ztrip.ZSTARTDATE>0 AND ZTRIP.zistemplate!=1 AND ZTRIP.zismain=1",
                    null, null
            );
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
    }

    /**
     * Targets the row by z_pk when tripId is positive, otherwise by zidshare when shareId is
     * positive. Day and period are passed as bound arguments. The cached mainTrip takes the new
     * values even when another trip was the target.
     */
    public static boolean updateCurrentPosition(int day, int period, int tripId, int shareId, com.velbevik.dao.Database db) {
        boolean updated = false;
        String sql;

        // Returns at once only when both ids are negative.
        if (tripId < 0 && shareId < 0){return false;}
        try {
            sql = "update ztrip set ZCURRENTDAYNUMBER = ? "+
                    ", ZCURRENTPERIOD = ? "+
                    (tripId > 0 ? " where z_pk="+tripId : (
                            shareId > 0 ? " where zidshare="+shareId : ""
                    ));
            db.execSQL(sql, new String[]{
                    String.valueOf(day),
                    String.valueOf(period)
            });
            if(mainTrip != null){
                mainTrip.currentPeriod = period;
                mainTrip.currentDay = day;
            }
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        }
        return updated;
    }

    /**
     * Finds its target in this order: the row with this Z_PK, then the row with this share id, and
     * failing both it inserts a new ZTRIP row that holds only ZCURRENTPERIOD. Example: tripId 0
     * and an existing share id 12 update that share's row.
     */
    public static boolean updatePeriod(int period, int tripId, int shareId, com.velbevik.dao.Database db) {
        // Period ids are expected to be positive, so 0 or a negative value changes nothing.
        if (period <= 0) {
            return false;
        }
        ContentValues req = new ContentValues();
        boolean updated = false;
        try {
            req.put("ZCURRENTPERIOD", period);
            boolean tripExists = existsById(tripId, db);
            if (tripExists) {
                long updatedCount = db.update("ZTRIP", "Z_PK=" + tripId, req);
                updated = updatedCount > 0;
            } else {
                boolean shareExists = existsByShareId(shareId, db);
                if (shareExists) {
                    long updateCount2 = db.update("ZTRIP", "ZIDSHARE=" + shareId, req);
                    updated = updateCount2 > 0;
                } else {
                    long rowId2 = db.insert("ZTRIP", req);
                    updated = rowId2 > 0;
                }
            }
            // The period goes into the cached main trip whichever row was written.
            if (mainTrip != null) {
                mainTrip.currentPeriod = period;
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            req.clear();
        }
        return updated;
    }

    /**
     * Ids of 0 or less count as absent without a query, which is what sends updatePeriod and the
     * other updaters on to the share-id branch.
     */
    private static boolean existsById(int tripId, Database db){
        if (tripId <= 0){
            return false;
        }
        Cursor cursor = null;
        boolean res = false;
        try{
            cursor = db.query("ZTRIP", new String[]{"Z_PK"},
                    "Z_PK=?",
                    new String[]{String.valueOf(tripId)});
            res = (cursor != null &&  cursor.getCount() > 0);
        }catch(Throwable e){
            AndroidUtils.reportException(e, false);
        }finally {
            AndroidUtils.closeCursor(cursor);
        }
        return res;
    }

    /**
     * The parameter holds a share id and is matched against ZIDSHARE.
     */
    private static boolean existsByShareId(int tripId, Database db){
        if (tripId <= 0){
            return false;
        }
        Cursor cursor = null;
        boolean res = false;
        try{
            cursor = db.query("ZTRIP", new String[]{"Z_PK"},
                    "ZIDSHARE=?",
                    new String[]{String.valueOf(tripId)});
            res = (cursor != null &&  cursor.getCount() > 0);
        }catch(Throwable e){
            AndroidUtils.reportException(e, false);
        }finally {
            AndroidUtils.closeCursor(cursor);
        }
        return res;
    }

    /**
     * Sets the period type of one visit; true when a row changed.
     */
    public static boolean setVisitPeriod(int visitId, int periodId, com.velbevik.dao.Database db) {
        boolean updated = false;
        ContentValues req = new ContentValues();
        try {
            req.put("ZPERIODTYPE", periodId);
            long updatedCount = db.update("ZVISIT", "Z_PK=" + visitId, req);
            updated = updatedCount > 0;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            req.clear();
        }
        return updated;
    }

    /** Drops the visits left past the main trip's last day once its dates changed. */
    public static boolean refreshItinerary(int tripId, Database db) {
        // getDays gives the inclusive day count, or 3 when either date is missing. loadMainTrip
        // may insert a main trip first if none exists.
        return TripVisit.removeVisitsAfterDay(loadMainTrip(db).getDays(), tripId, db);
    }

    /**
     * Returns an open cursor, or null on error, over the active template trips of the selected
     * guide, newest ZUPDATEDAT first. The name comes from ZTRIPINFO in the resolved language,
     * matched by the trip's share id, and falls back to ztrip.zname.
     */
    public static Cursor queryTemplates(Database db) {
        try {
            // Takes the POI's own picture file, or else the first suggested picture of that POI
            // ordered by position and then by date.
            final String poiPictureFull = TripQueries.coalesceTwo("PICTUREMTRIP.zimagefilename", " (select PICTURESUGGESTED.zimagefilename from zpicture PICTURESUGGESTED  where ZPOI.ZIDMTRIP=PICTURESUGGESTED.ZPOI  order by PICTURESUGGESTED.zposition asc, PICTURESUGGESTED.zdate asc limit 1  ) ");
            final String poiPictureDefault = TripQueries.coalesceTwo("PICTUREMTRIP.zimagefilename", " (select PICTURESUGGESTED.zimagefilename from zpicture PICTURESUGGESTED  where ZPOI.ZIDMTRIP=PICTURESUGGESTED.ZPOI  order by  PICTURESUGGESTED.zposition asc, PICTURESUGGESTED.zdate asc  limit 1  ) ");
            final StringBuilder sb = new StringBuilder()
                    .append(" SELECT ZTRIP.z_pk AS _id, coalesce (ZTRIPINFO.ZNAME,ztrip.zname) ,ZTRIP.ZDURATION,ZTRIPINFO.ZTHEME,ZTRIPINFO.ZDESC,ztrip.z_pk")
                    .append(",(SELECT "+poiPictureFull+" AS ZA_ZPICTURE FROM zvisit  " +
                            "LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    "+
                            "AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  "+
                            "and ZPOI.zidmtrip=ZVISIT.ZPOI  "+
                            "LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip "+

                            "LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip "+
                            "left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "+

                            " WHERE  "+
                            "zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF "+
                            "AND zperiodtype.ZISACCOMMODATION !=1 "+
                             " AND ZVISIT.ztrip=ztrip.z_pk AND ifnull(ZA_ZPICTURE, '')!='' " +
                            "order by zvisit.ZDAYNUMBER asc,ZPERIODTYPECONFITEM.zposition asc,zvisit.ZORDERINPERIOD asc " +
                            " LIMIT 1) AS DEFAULTPICTURE,ztrip.zname,(SELECT PICTUREMTRIP.zidmtrip FROM zvisit "+
                            "LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    "+
                            "AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  "+
                            "and ZPOI.zidmtrip=ZVISIT.ZPOI  "+
                            "LEFT JOIN zperiodtype ON zvisit.zperiodtype=zperiodtype.zidmtrip "+

                            "LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip "+
                            "left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "+
                            " WHERE zperiodtype.ZISACCOMMODATION !=1 "+
                            " AND ZVISIT.ztrip=ztrip.z_pk "+
                            "AND ifnull( ")
                    .append(poiPictureDefault)
                    .append(" ,'') != '' order by zvisit.ZDAYNUMBER asc ,ZPERIODTYPECONFITEM.zposition asc ,zvisit.ZORDERINPERIOD asc " +
                            " LIMIT 1) AS DEFAULTIDMTRIP ")
                    .append(" , ztrip.zidshare as ztrip_zidshare");
            // LANGUAGEDEFAULT is the default language of the guide's configuration, or of the app
            // guide's configuration when the item has no language. LANGUAGE is the user language
            // when it is among the guide's languages, and LANGUAGEDEFAULT otherwise.
            sb.append("  FROM ZTRIP left join zguide on zguide.zisselected=1 " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "+
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON "+
                    "ZLANGUAGECONFITEM.ZIDMTRIP not null and "+
                    "LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "+
                    " or  "+
                    "ZLANGUAGECONFITEM.ZLANGUAGE is null  and "+
                    " LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  ) "+
                    " limit 1 )" +
                    "  left join ZLANGUAGE LANGUAGE on case when " +
                    " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "+
                    " then LANGUAGE.ZUSERLANGUAGE =1 "+
                    " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP" +
                    " end " +
                    " LEFT JOIN zcity city ON city.zguide = zguide.zidmtrip  " +
                    " and case when zguide.ZHASCITYFILTER=1 then  city.zismain=1 else 1==1 end " +
                    " LEFT JOIN ZTRIPINFO ON ZTRIPINFO.ZTRIPIDSHARE=ztrip.zidshare AND ZTRIPINFO.ZLANGUAGE=LANGUAGE.ZCODE " +
                    "WHERE  ")
                    .append("ztrip.zguide=zguide.zidmtrip AND ")
                    .append("ZTRIP.zistemplate=1 AND ZTRIP.zisactive=1 ")
                    .append("order by ZTRIP.ZUPDATEDAT desc");
            Cursor res = db.rawQuery(sb.toString(), (String[]) null);
            return res;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
    }

    /**
     * Swaps the day numbers of the main trip's visits between dayFrom and dayTo, restricted to the
     * current user by TripVisit.creatorFilterClause. Returns false when neither day has visits and
     * true once all three updates have run.
     */
    public static boolean swapVisitDays(int dayFrom, int dayTo, Database db) {
        ContentValues values = new ContentValues();
        try {
            boolean fromExists = hasVisitOnDay(dayFrom, db);
            // Reaching the return means fromExists is false, so it always returns false.
            if (!fromExists && !hasVisitOnDay(dayTo, db)) {
                return fromExists;
            }
            // Visits of the first day are parked on a temporary day number while the days are swapped
            values.put("ZDAYNUMBER", "-400");
            // Example with dayFrom 2 and dayTo 5: the visits of day 2 move to -400, those of day 5
            // move to 2, and then those at -400 move to 5. Without the parking step, both groups
            // would end up on day 2. The temporary value must never be a real day number.
            db.update("zvisit", "zvisit.z_pk IN (select zvisit.z_pk FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip WHERE ztrip.zismain=1 AND ztrip.zistemplate!=1 AND zvisit.zdaynumber=" + dayFrom + " AND " + TripVisit.creatorFilterClause(AppPreferences.getUserId(db.context)) + ")", values);
            values.put("ZDAYNUMBER", String.valueOf(dayFrom));
            db.update("zvisit", "zvisit.z_pk IN (select zvisit.z_pk FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip WHERE ztrip.zismain=1 AND ztrip.zistemplate!=1 AND zvisit.zdaynumber=" + dayTo + " AND " + TripVisit.creatorFilterClause(AppPreferences.getUserId(db.context)) + ")", values);
            values.put("ZDAYNUMBER", String.valueOf(dayTo));
            db.update("zvisit", "zvisit.z_pk IN (select zvisit.z_pk FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip WHERE ztrip.zismain=1 AND ztrip.zistemplate!=1 AND zvisit.zdaynumber=-400 AND " + TripVisit.creatorFilterClause(AppPreferences.getUserId(db.context)) + ")", values);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return false;
        } finally {
            values.clear();
        }
        return true;
    }

    /**
     * Checks for any visit on that day in any main trip, with no template or creator filter.
     */
    private static boolean hasVisitOnDay(int day, Database db) {
        Cursor cursor = null;
        boolean exists = false;
        try {
            String sql = "select ZVISIT.ZDAYNUMBER " +
                    " from ZVISIT " +
                    " LEFT JOIN ZTRIP ON ZVISIT.ztrip=ztrip.z_pk " +
                    " where " +
                    " ZTRIP.zismain=1 "+
                    " AND ZVISIT.ZDAYNUMBER= ? ";
            cursor = db.rawQuery(sql, new String[]{String.valueOf(day)});
            if (cursor != null && cursor.moveToFirst()) {
                exists = true;
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return exists;
    }

    /**
     * Looks for a visit of this POI on an active, non-template trip's current day and current
     * period. One key is used, in this order: mtripId, local id, share id. Returns false for a
     * null POI, a POI with no key, no match or an error.
     */
    public static boolean hasVisitForPoi(PointOfInterest poi, Database db) {
        if (poi == null) {
            return false;
        }
        boolean hasKey = poi.shareId > 0 || poi.mtripId > 0 || !AppUtils.isBlank(poi.localId2);
        if (!hasKey) {
            return false;
        }
        Cursor cursor = null;
        try {
            // The current-day and current-period tests sit in the join. The WHERE tests on ZTRIP
            // then drop visits that found no matching trip, so the join acts as an inner join.
            StringBuilder sb = new StringBuilder(" SELECT zvisit.Z_PK FROM zvisit LEFT JOIN ztrip ON (ztrip.z_pk=zvisit.ztrip AND zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER AND zvisit.zperiodType=ztrip.ZCURRENTPERIOD) WHERE  ");
            sb.append("ZTRIP.zisactive=1  AND (ZTRIP.ZISTEMPLATE!=1   or ZTRIP.ZISTEMPLATE is null) ");
            String[] args = null;
            if (poi.mtripId > 0) {
                sb.append(" AND zvisit.ZPOI=").append(poi.mtripId);
            } else if (!AppUtils.isBlank(poi.localId2)) {
                // The local id is passed as a bound argument; the numeric ids are appended
                // directly.
                sb.append(" AND zvisit.ZPOIIDLOCAL=?");
                args = new String[]{poi.localId2};
            } else if (poi.shareId > 0) {
                sb.append(" AND zvisit.ZPOIIDSHARE=").append(poi.shareId);
            } else {
                sb.append(" ");
            }
            sb.append(" LIMIT 1 ");
            String sql = sb.toString();
            cursor = db.rawQuery(sql, args);
            if (cursor == null || cursor.getCount() <= 0) {
                return false;
            }
            hasKey = true;
        } catch (Throwable e1) {
            AndroidUtils.reportException(e1, false);
            hasKey = false;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return hasKey;
    }

    /**
     * Goes straight to queryMainTrip without the cache. forceReload is passed as shouldShare, so
     * true saves a missing main trip, and only then is mainTrip updated through saveAndCache.
     */
    public static Trip loadTrip(Database db, boolean createIfMissing, boolean forceReload) {
        Trip trip = queryMainTrip(createIfMissing, forceReload, db);
        return trip;
    }

    public static boolean updateName(Database db, String name, int tripId, int shareId) {
        boolean updated = updateNameById(name, tripId, shareId, db);
        return updated;
    }

    /**
     * Uses the same lookup as updatePeriod: by Z_PK, then by share id, else a new row holding only
     * ZNAME. The cached main trip takes the name whichever row was written.
     */
    private static boolean updateNameById(String name, int tripId, int shareId, Database db) {
        ContentValues req = new ContentValues();
        boolean updated = false;
        try {
            req.put("ZNAME", name);
            boolean tripExists = existsById(tripId, db);
            if (tripExists) {
                long updatedCount = db.update("ZTRIP", "Z_PK=" + tripId, req);
                updated = updatedCount > 0;
            } else {
                boolean shareExists = existsByShareId(shareId, db);
                if (shareExists) {
                    long updateCount2 = db.update("ZTRIP", "ZIDSHARE=" + shareId, req);
                    updated = updateCount2 > 0;
                } else {
                    long rowId2 = db.insert("ZTRIP", req);
                    updated = rowId2 > 0;
                }
            }
            if (mainTrip != null) {
                mainTrip.name = name;
            }
        } catch (Throwable e1) {
            AndroidUtils.reportException(e1, false);
        } finally {
            req.clear();
        }
        return updated;
    }

    public static boolean updateDayNumber(Database db, int day, int tripId, int shareId) {
        return updateDayNumberById(day, tripId, shareId, db);
    }

    /**
     * Only negative days are rejected, so 0 is stored. The lookup and the write to the cache work
     * as in updatePeriod.
     */
    private static boolean updateDayNumberById(int day, int tripId, int shareId, Database db) {
        ContentValues req = new ContentValues();
        boolean updated = false;
        if (day < 0) {
            return false;
        }
        try {
            req.put("ZCURRENTDAYNUMBER", day);
            boolean tripExists = existsById(tripId, db);
            if (tripExists) {
                long updatedCount = db.update("ZTRIP", "Z_PK=" + tripId, req);
                updated = updatedCount > 0;
            } else {
                boolean shareExists = existsByShareId(shareId, db);
                if (shareExists) {
                    long updateCount2 = db.update("ZTRIP", "ZIDSHARE=" + shareId, req);
                    updated = updateCount2 > 0;
                } else {
                    long rowId2 = db.insert("ZTRIP", req);
                    updated = rowId2 > 0;
                }
            }
            if (mainTrip != null) {
                mainTrip.currentDay = day;
            }
        } catch (Throwable e1) {
            AndroidUtils.reportException(e1, false);
        } finally {
            req.clear();
        }
        return updated;
    }

    /**
     * Returns the Z_PK of the POI of the main trip's first accommodation visit on its current day,
     * or -1 when there is none. A new cursor sits before its first row, so moveToNext reads the
     * first result.
     */
    public static int findCurrentPoiId(Database db) {
        Cursor cursor = null;
        try {
            // The POI is joined by ZPOI, share id or local id, as in the list queries. The
            // ordering argument ends with LIMIT 1, so at most one row comes back.
            cursor = db.query("ztrip",
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "+
                            " LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE "+
                            " LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0  AND city.zguide=zguide.zidmtrip  OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') ",
                    new String[]{"ZPOI.Z_PK AS _id"},
                    " ztrip.zismain=1 "+
                            " AND zperiodtype.ZISACCOMMODATION=1 "+
                            " AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER ", new String[0], "zvisit.zdaynumber LIMIT 1");
            if (cursor != null && cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("_id");
                return cursor.getInt(columnIndex);
            }
        } catch (Throwable e1) {
            AndroidUtils.reportException(e1, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return -1;
    }

    public final long getEndDate() {
        return this.endDate;
    }

    /**
     * Resetting endMillis makes getEndMillis convert the new date on its next call.
     */
    public final void setEndDate(long value) {
        this.endDate = value;
        this.endMillis = -1;
    }

    public final long getStartDate() {
        return this.startDate;
    }

    /**
     * Resetting startMillis makes getStartMillis convert the new date on its next call.
     */
    public final void setStartDate(long value) {
        this.startDate = value;
        this.startMillis = -1;
    }

    public final double getDays() {
        return computeDays();
    }

    /**
     * Returns 3 when either date is missing. Otherwise it rounds the absolute days between start
     * and end, plus one, because both ends count. Examples: the same day gives 1, and a start
     * three days before the end gives 4.
     */
    public final double computeDays() {
        long startLong = getStartMillis();
        long endLong = getEndMillis();
        if (startLong < 1 || endLong < 1) {
            return 3;
        }
        return Math.round(AppUtils.absDaysBetween(startLong, endLong) + 1.0);
    }

    /**
     * Converts startDate on first use and caches the result. An unset date (0 or less) leaves the
     * -1 sentinel in place.
     */
    public final long getStartMillis() {
        if (this.startMillis == -1 && this.startDate > 0) {
            this.startMillis = AppUtils.localToUtc(this.startDate);
        }
        return this.startMillis;
    }

    /**
     * Converts endDate on first use and caches the result, like getStartMillis.
     */
    public final long getEndMillis() {
        if (this.endMillis == -1 && this.endDate > 0) {
            this.endMillis = AppUtils.localToUtc(this.endDate);
        }
        return this.endMillis;
    }

    public final boolean hasDates() {
        return this.startDate > 0 && this.endDate > 0;
    }

    /**
     * Requires both dates as well, so a dateless trip reports no visits even when hasVisit is
     * true.
     */
    public final boolean hasVisits() {
        return this.startDate > 0 && this.endDate > 0 && this.hasVisit;
    }

    public final boolean hasNonAccommodationVisits() {
        return this.startDate > 0 && this.endDate > 0 && this.hasNonAccommodationVisit;
    }

    /**
     * Steps one day at a time from the start date until the counter equals currentDay. currentDay
     * 1 gives the start date and 3 gives the start plus two days. A currentDay below 1 or above
     * the day count returns null, as does any exception.
     */
    public final Date getCurrentDayDate() {
        try {
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            today.setTimeInMillis(this.getStartMillis());
            int i = 0;
            final double days = this.computeDays();
            while (i < days) {
                i++;
                if (i == this.currentDay) {
                    return today.getTime();
                }
                // Calendar.add moves across month and year ends correctly, so day counting works
                // at month boundaries.
                today.add(Calendar.DAY_OF_MONTH, 1);
            }
        } catch (Exception e1) {
        }
        return null;
    }

    /**
     * Same as loadMainTrip: delegates to getMainTrip with forceReload set to true.
     */
    public static Trip fetchMainTrip(Database db) {
        return getMainTrip(db, true);
    }
}
