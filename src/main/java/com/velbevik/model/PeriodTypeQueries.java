/*
 * Runs SELECT queries against the trip database about period types in the guide marked selected
 * (zisselected=1). It can step to the neighbouring type by configured position, list types with
 * localised names, and read the accommodation and close-after-selection flags. Every method
 * catches any Throwable, reports it without rethrowing and falls back to a neutral value: the
 * input, null, false or -1. Methods returning a Cursor hand an open cursor to the caller, who must
 * close it. The rest close theirs in a finally block, early returns included.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;

/** Period type queries — the exact SQL for navigation, names, lists and accommodation checks. */
public final class PeriodTypeQueries {

    /**
     * Returns the type one configured position earlier, or periodType itself when there is none;
     * compare the result with the argument to tell the two apart.
     */
    public static int getPreviousPeriodType(TripDao dao, int periodType) {
        return findAdjacentPeriodType(dao, periodType, true);
    }

    /**
     * Finds the type whose zposition is one below (previous) or one above the given type's
     * position, within the selected guide's configuration. Example: with types 7, 4 and 9 at
     * positions 1, 2 and 3, asking for 4 gives 7 backwards and 9 forwards, while asking for 9
     * forwards finds no row and returns 9.
     */
    private static int findAdjacentPeriodType(TripDao dao, int periodType, boolean previous) {
        // Non-positive ids skip the query and come back unchanged, the same value as the not-found
        // result.
        if (periodType <= 0) {
            return periodType;
        }
        Cursor cur = null;
        try {
            StringBuilder query = new StringBuilder();
            // The offset is appended after the subquery's closing bracket, so the test reads
            // position = (position of periodType) - 1 or + 1. The subquery is tied to the outer
            // guide's config, so a type listed in several configurations resolves within the
            // selected one.
            query.append(" SELECT ZPERIODTYPECONFITEM.ZPERIODTYPE FROM ZPERIODTYPECONFITEM ")
                    .append("LEFT JOIN zguide ON zguide.zperiodtypeconf=ZPERIODTYPECONFITEM.zperiodtypeconf ")
                    .append("WHERE  zguide.zisselected=1 ")
                    .append("AND ZPERIODTYPECONFITEM.zposition=(  SELECT ZPERIODTYPECONFITEM.zposition  FROM ZPERIODTYPECONFITEM  WHERE  ")
                    .append("zguide.zperiodtypeconf=ZPERIODTYPECONFITEM.zperiodtypeconf  AND ZPERIODTYPECONFITEM.ZPERIODTYPE=")
                    .append(periodType).append(")").append(previous ? "-1" : "+1");
            cur = dao.rawQuery(query.toString(), null);
            // Only the first row is read; a null cursor or empty result falls through to return
            // the input.
            if (cur != null && cur.moveToNext()) {
                return cur.getInt(0);
            }
        } catch (Throwable e) {
            // Failures are reported and swallowed; the finally block closes the cursor whether a
            // row was found, none was, or the query threw.
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cur);
        }
        return periodType;
    }

    /**
     * Mirror of getPreviousPeriodType: one position later, or periodType itself when it is last or
     * unknown.
     */
    public static int getNextPeriodType(TripDao dao, int periodType) {
        return findAdjacentPeriodType(dao, periodType, false);
    }

    /** Period type ids and upper-cased names for the subject of one POI. */
    public static Cursor getPeriodTypeNames(TripDao dao, int poi) {
        // A non-positive POI id returns null without querying, the same value used on error, so
        // callers must null-check.
        if (poi <= 0) {
            return null;
        }
        try {
            // Returns an open cursor the caller must close; the _id alias gives the column name
            // Android's CursorAdapter requires. Names prefer the translation in the chosen
            // language over the base name, then are upper-cased. The language is the user language
            // when its code is in the guide's language configuration, otherwise the guide's
            // default, or the 'app' guide's default when the guide has none. Only types linked to
            // the POI's subject are kept, ordered by position.
            return dao.rawQuery(" SELECT zperiodtype.zidmtrip AS _id "
                    + ", UPPER(coalesce( PERIODTYPETRANSLATION.zname ,zperiodtype.zname)) AS ZPERIODTYPE_ZNAME "
                    + "FROM ZGUIDE  "
                    + "LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF "
                    + "LEFT JOIN zperiodtype ON zperiodtype.zidmtrip= ZPERIODTYPECONFITEM.zperiodtype  "
                    + "LEFT JOIN ZPERIODTYPESUBJECT ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype  left join ZLANGUAGECONFITEM on "
                    + "ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  "
                    + "LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from "
                    + "ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select "
                    + "ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  "
                    + "left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  "
                    + "AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  "
                    + "WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then "
                    + "LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  "
                    + "left join ZTRANSLATION PERIODTYPETRANSLATION on PERIODTYPETRANSLATION.ZMODELTYPE='period_type' and zperiodtype.zidmtrip=PERIODTYPETRANSLATION.ZMODELID "
                    + "and PERIODTYPETRANSLATION.zlanguage=LANGUAGE.ZCODE WHERE  zguide.zisselected=1  AND ZPERIODTYPESUBJECT.zsubject "
                    + "IN (select zpoi.zsubject FROM ZPOI WHERE ZPOI.z_pk=" + poi + ") "
                    + " order by ZPERIODTYPECONFITEM.zposition asc ", null);
        } catch (Throwable e) {
            // Errors leave the method returning null rather than an empty cursor.
            AndroidUtils.reportException(e, false);
        }
        return null;
    }

    public static Cursor getPeriodTypes(TripDao dao) {
        try {
            // One row per type in the selected guide's configuration, with id, accommodation flag,
            // position and localised name, aliased with a ZPERIODTYPE_ prefix for reading by
            // column name. The final WHERE drops types absent from that configuration, whose
            // left-joined config columns would be null. Caller owns and closes the cursor; null on
            // error.
            return dao.rawQuery(" SELECT zperiodtype.zidmtrip AS ZPERIODTYPE_ZIDMTRIP"
                    + ",zperiodtype.ZISACCOMMODATION AS ZPERIODTYPE_ZISACCOMMODATION"
                    + ",ZPERIODTYPECONFITEM.zposition AS ZPERIODTYPE_ZPOSITION "
                    + "," + TripQueries.coalesceTwo("PERIODTYPETRANSLATION.zname", "zperiodtype.zname") + " AS ZPERIODTYPE_ZNAME "
                    + "FROM zperiodtype  "
                    + "left join zguide on zguide.zisselected=1  "
                    + "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  "
                    + "LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from "
                    + "ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select "
                    + "ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  "
                    + "left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  "
                    + "AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  "
                    + "WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then "
                    + "LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  "
                    + "left join ZTRANSLATION PERIODTYPETRANSLATION on PERIODTYPETRANSLATION.ZMODELTYPE='period_type' and zperiodtype.zidmtrip=PERIODTYPETRANSLATION.ZMODELID "
                    + "and PERIODTYPETRANSLATION.zlanguage=LANGUAGE.ZCODE LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF "
                    + "WHERE ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip " + " order by ZPERIODTYPECONFITEM.zposition asc ", null);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return null;
    }

    /** Period types that are not accommodation and have at least one subject. */
    public static Cursor getNonAccommodationPeriodTypes(TripDao dao) {
        try {
            // Keeps types in the selected guide's configuration whose ZISACCOMMODATION is not 1
            // and that have a ZPERIODTYPESUBJECT row. GROUP BY collapses the one row per subject
            // link into one per type. The name column has no alias, so read it by position (index
            // 1). Caller owns the cursor; null on error.
            return dao.rawQuery(" SELECT zperiodtype.zidmtrip AS _id"
                    + "," + TripQueries.coalesceTwo("PERIODTYPETRANSLATION.zname", "zperiodtype.zname") + " FROM zperiodtype  "
                    + "left join zguide on zguide.zisselected=1  "
                    + "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  "
                    + "LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from "
                    + "ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select "
                    + "ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  "
                    + "left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  "
                    + "AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  "
                    + "WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then "
                    + "LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  "
                    + "left join ZTRANSLATION PERIODTYPETRANSLATION on PERIODTYPETRANSLATION.ZMODELTYPE='period_type' and zperiodtype.zidmtrip=PERIODTYPETRANSLATION.ZMODELID "
                    + "and PERIODTYPETRANSLATION.zlanguage=LANGUAGE.ZCODE "
                    + "LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.ZIDMTRIP "
                    + " LEFT JOIN ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.ZPERIODTYPE=zperiodtype.zidmtrip "
                    + " WHERE  zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF  AND zperiodtype.ZISACCOMMODATION!=1 "
                    + " AND ZPERIODTYPESUBJECT.zperiodtype>0  GROUP BY zperiodtype.zidmtrip "
                    + " order by ZPERIODTYPECONFITEM.zposition asc ", null);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return null;
    }

    public static boolean isAccommodationPeriodType(TripDao dao, int periodType) {
        // Non-positive ids are treated as not accommodation and skip the query.
        if (periodType <= 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = dao.rawQuery("SELECT ZISACCOMMODATION FROM ZPERIODTYPE WHERE ZPERIODTYPE.zidmtrip=" + periodType, null);
            if (cursor == null) {
                return false;
            }
            // No row for the id means false; only a stored value of exactly 1 gives true, so 0 or
            // any other number is false.
            boolean accommodation = cursor.moveToFirst();
            if (!accommodation) {
                return false;
            }
            accommodation = cursor.getInt(0) == 1;
            return accommodation;
        } catch (Throwable t) {
            // Errors are reported and fall through to false after the cursor is closed.
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Reads ZCLOSEADDAFTERSELECTION from the config item linking this type to the selected guide's
     * configuration, not from the type row, so one type can carry different values per
     * configuration. Non-positive ids, no matching row, a value other than 1 or any error all give
     * false.
     */
    public static boolean isCloseAddAfterSelection(Database db, int periodTypeId) {
        if (periodTypeId <= 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT ZPERIODTYPECONFITEM.ZCLOSEADDAFTERSELECTION FROM zperiodtype " +
                    "LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.zperiodtype=zperiodtype.zidmtrip " +
                    "LEFT JOIN zguide ON zguide.ZPERIODTYPECONF= ZPERIODTYPECONFITEM.ZPERIODTYPECONF " +
                    "WHERE zguide.zisselected=1 AND zperiodtype.zidmtrip=" + periodTypeId, null);
            if (cursor == null) {
                return false;
            }
            // Despite its name, this local holds the close-after-selection flag, first as row
            // found, then as value equals 1.
            boolean accommodation = cursor.moveToFirst();
            if (!accommodation) {
                return false;
            }
            accommodation = cursor.getInt(0) == 1;
            return accommodation;
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Returns the id of an accommodation type in the selected guide's configuration. With no ORDER
     * BY, if several qualify, whichever row SQLite returns first wins. -1 signals none found or an
     * error and cannot clash with the positive ids the other methods accept.
     */
    public static int getAccommodationPeriodTypeId(Database db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT zperiodtype.zidmtrip FROM zperiodtype LEFT JOIN ZPERIODTYPECONFITEM ON " +
                    "ZPERIODTYPECONFITEM.zperiodtype=zperiodtype.zidmtrip " +
                    "LEFT JOIN zguide ON zguide.ZPERIODTYPECONF= ZPERIODTYPECONFITEM.ZPERIODTYPECONF WHERE  " +
                    "zguide.zisselected=1 AND zperiodtype.ZISACCOMMODATION=1 ", null);
            if (cursor != null && cursor.moveToFirst()){
                return cursor.getInt(0);
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return -1;
    }
}
