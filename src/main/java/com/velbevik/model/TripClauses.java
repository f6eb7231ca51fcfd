/*
 * Builds SQLite query text for points, categories and subjects of the currently selected guide and
 * runs it through the app's Database wrapper. The results are open cursors, counts, flags or ids,
 * or writes to the ZISSELECTED flag of categories. Most queries reuse the same building blocks:
 * the guide row with zisselected set, and a language pair (LANGUAGEDEFAULT, then LANGUAGE) that
 * picks the user language when the guide's language configuration offers it. They also share
 * cityAreaFilter's three-way CASE on the guide's city-area and city flags, and an operation-hours
 * cut-off taken from the start of the current day. Methods that read their own cursor close it in
 * a finally block, while methods returning a Cursor hand it to the caller. Every database-touching
 * method except queryCategories catches exceptions, reports them through
 * AndroidUtils.reportException and returns a fallback value instead of throwing.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Serves both as a holder for search settings and as a home for static query helpers; the static
 * methods share no state with instances.
 */
public final class TripClauses {
    public double distance;
    public double latitude;
    public int limit;
    public double longitude;
    /**
     * Must be non-null on the receiver before equals runs, because equals calls equalsIgnoreCase
     * on it; a null name on the other object only makes the comparison false.
     */
    public String name;
    public double radius;
    public double scale;
    /**
     * Starts at -2 from the constructor and takes part in equals together with id and name.
     */
    public int state;
    /**
     * Defaults to 0 and is the first field equals compares.
     */
    public int id = 0;

    /**
     * Sets distance 0, scale 1, radius 30, limit 100 and state -2; latitude and longitude stay 0.0
     * and name stays null until a caller assigns them.
     */
    public TripClauses() {
        this.state = -2;
        this.distance = 0;
        this.scale = 1;
        this.radius = 30;
        this.limit = 100;
    }

    /**
     * Reads ZCATEGORY.ZNAME for the category whose zidmtrip equals rawId, taking only the first
     * row. A null cursor, an empty result and any Throwable all yield an empty string. The finally
     * block closes the cursor on each of these paths, including the early returns.
     */
    public static String getCategoryName(int rawId, Database database) {
        Cursor cursor = null;
        try {
            cursor = database.query("ZCATEGORY", new String[]{"ZCATEGORY.ZNAME"}, " ZCATEGORY.zidmtrip=" + String.valueOf(rawId), null);
            if (cursor == null || !cursor.moveToFirst()) {
                return "";
            }
            return cursor.getString(0);
        } catch (Throwable th) {
            AndroidUtils.reportException(th, false);
            return "";
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    /**
     * Returns one row per category that has points of subject rawId in the selected guide, each
     * with a representative picture file name. The cursor stays open and belongs to the caller,
     * and null means the query failed and was reported. With singleRow set, LIMIT 1 follows the
     * GROUP BY, so at most one category comes back.
     */
    public static Cursor queryPois(int rawId, boolean singleRow, Database db) {
        try {
            // The operation-hours cut-off is computed once per call from AppUtils.startOfDay of
            // the current time. A point is kept when its ZOPERATIONHOURS.zendDate is at or after
            // that value or is null.
            Date mainObjSdf = AppUtils.startOfDay(Calendar.getInstance().getTime());
            long mainObjTimestamp = AppUtils.toSeconds(mainObjSdf.getTime());

            // _id is the column name Android's CursorAdapter requires. ZA_ZPICTURE takes the first
            // non-null file name in this order: the per-language picture linked by mtrip id, by
            // local id, by share id, and finally the point's default picture, which joins()
            // attaches without a language condition.
            String columns[] = {"zcategory.zidmtrip AS _id", "zcategory.zidmtrip AS ZCATEGORY_ZIDMTRIP", "" + TripQueries.coalesceTwo("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") + " AS ZCATEGORY_ZNAME",
                    TripQueries.coalesceVarargs("PICTUREMTRIP.zimagefilename", "PICTURELOCAL.zimagefilename", "PICTURESHARE.zimagefilename", "ZPICTUREDEFAULT.zimagefilename") + " AS ZA_ZPICTURE",
                    TripQueries.coalesceVarargs("PICTUREMTRIP.ZIDMTRIP", "PICTURELOCAL.ZIDMTRIP", "PICTURESHARE.ZIDMTRIP", "ZPICTUREDEFAULT.ZIDMTRIP") + " AS ZA_ZPICTURE_IDMTRIP",
                    "  zpicture.ZIDMTRIP AS ZA_ZPICTURE_IDMTRIP"};

            // Conditions, in order: the point's city belongs to the selected guide or the point
            // has no city (zcity below 1 or null); the point is active; ZHIDDEN is not 1, with
            // null read as 0; its hours have not ended; its subject is rawId; it has a non-empty
            // picture file name, from zpicture when present and otherwise from the default
            // picture; and the city-area or city CASE lets it through. GROUP BY and the optional
            // LIMIT ride inside the selection string rather than in separate arguments.
            String selection = "  (zguide.zidmtrip = city.zguide  or  zpoi.zcity<1  or zpoi.zcity is null )    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZOPERATIONHOURS.zendDate >=" + mainObjTimestamp + " OR ZOPERATIONHOURS.zendDate is null) AND zsubject.zidmtrip=" + rawId + " AND "+ "case when ifnull(zpicture.ZIMAGEFILENAME, '') != ''  then ".concat("ifnull(zpicture.ZIMAGEFILENAME, '') != ''").concat(" else ").concat("ifnull(ZPICTUREDEFAULT.ZIMAGEFILENAME, '') != ''").concat(" end ").concat(" AND ").concat("( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1)  else  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1)  else 1==1  END  END) ")+"  GROUP BY zcategory.zidmtrip ".concat(singleRow ? " LIMIT 1" : "");

            // joins() has to supply every table and alias that columns and selection name, so
            // adding a column from a new table means adding its join there.
            return db.query("ZPOI", joins().toString(), columns, selection, null, null, true);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        // Reached only when the try block threw, so callers must treat null as a failure rather
        // than as an empty result.
        return null;
    }

    // true only when the category holds more than one point
    public static boolean hasPoisInCategory(int subjectId, int categoryId, Database db) {
        Cursor countCursor = null;
        boolean hasSelectedCategories = false;
        try {
            // Same start-of-day cut-off as queryPois: a point whose operation hours ended before
            // today is not counted.
            Date currentSdf = AppUtils.startOfDay(Calendar.getInstance().getTime());
            long currentTimestamp = AppUtils.toSeconds(currentSdf.getTime());

            // Counting starts from zguide and walks out to city and point through left joins. The
            // WHERE conditions on ZPOI columns are what drop guide rows that have no matching
            // points.
            String query = " SELECT count(*) FROM zguide ";

            // The language and translation joins are left joins that the WHERE clause never tests;
            // only the ZOPERATIONHOURS join feeds a condition. Each piece begins with a space so
            // the plain concatenation at the rawQuery call still yields valid SQL.
            String joins =
                    " left join zcity city on city.zguide=zguide.zidmtrip" +
                            " "+"left join zpoi on zpoi.zcity=city.zidmtrip" +
                            " "+("left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ") +
                            " "+"LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )" +
                            " "+"left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
                            " "+" AND ul. zcode == " +
                            "(  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  " +
                            ") ==1 " +
                            " then LANGUAGE.ZUSERLANGUAGE =1" +
                            " " +
                            " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                            " "+SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY")+
                            " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip" ;

            // subjectId and categoryId are spliced in as numbers. The guide must be the selected
            // one, and the point must be active, not hidden and not past its end date.
            String where = " WHERE  zguide.zisselected=1 "+
                    " AND ZPOI.ZISACTIVE=1 AND ZPOI.zsubject="+subjectId + " AND ZPOI.ZCATEGORY ="+categoryId+
                     " AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZOPERATIONHOURS.zendDate >=" + currentTimestamp + " OR ZOPERATIONHOURS.zendDate is null)";

            // Text order is SELECT, joins, then WHERE; the null argument means no bind values.
            countCursor = db.rawQuery(query+ joins +where, null);
            if (countCursor != null) {
                if (countCursor.moveToFirst()) {
                    // Strictly greater than one: a count of 1 gives false and a count of 2 gives
                    // true. A null cursor, a missing row or a thrown query all leave the initial
                    // false.
                    if (countCursor.getInt(0) > 1) {
                        hasSelectedCategories = true;
                    }
                }
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(countCursor);
        }
        return hasSelectedCategories;
    }

    /**
     * Wraps three SQL expressions in a nested CASE on the selected guide's flags: and is used when
     * ZHASCITYAREAFILTER is 1, otherwise or when ZHASCITYFILTER is 1, otherwise orElse. The
     * arguments are pasted in verbatim, so each must be a complete expression, and the surrounding
     * query must have ZGUIDE in scope. For example, cityAreaFilter("cityarea.zismain=1", "1=1",
     * "1=1") restricts rows only for guides with the city-area flag.
     */
    private static String cityAreaFilter(String and, String or, String orElse) {
            return " CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 " +
                    " THEN "+and +
                    " ELSE CASE WHEN  ZGUIDE.ZHASCITYFILTER ==1 " +
                    " THEN "+or +
                    " ELSE " + orElse +
                    " END " +
                    " " +
                    " END ";
    }

    /**
     * hasTaggedPois and queryCategories append this result straight into WHERE text, so any
     * fragment returned here has to start with its own leading space and a connector such as AND.
     */
    public static String emptyClause(boolean allowPrivate) {
        return "";
    }

    // true when either the tag count or the category count is above one
    public static boolean hasTaggedPois(Database db, int subjectId) {
        Cursor cursor = null;
        try {
            String emptyClause = emptyClause(false);
            // Every copy of this clause carries one ? placeholder, and it appears in all six
            // subqueries built below; that is why rawQuery receives six identical bind values.
            String subjectClause = " AND zpoi.zsubject= ? ";
            // Column 0, tagcount_default, is the number of distinct tags on the subject's active,
            // visible points in the current city row. A tag is matched either by the point's
            // zidmtrip or by its zidshare, with model type 'poi'. When the guide uses the
            // city-area filter, only points lying in a child area of that city count.
            String cityAreaFilter = cityAreaFilter(" (  SELECT count(distinct MODELTAGTO.ztag) FROM zpoi  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  left join zcity cityarea on cityarea.zparentregion=city.zidmtrip  WHERE  zpoi.zcity=city.zidmtrip AND zpoi.zcityarea=cityarea.zidmtrip " + subjectClause + " AND zpoi.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag)  )", " (  SELECT count(distinct MODELTAGTO.ztag) FROM zpoi  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  WHERE  zpoi.zcity=city.zidmtrip " + subjectClause + " AND zpoi.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 " + emptyClause + " AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag)  )", " (  SELECT count(distinct MODELTAGTO.ztag) FROM zpoi  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  WHERE  zpoi.zcity=city.zidmtrip " + subjectClause + " AND zpoi.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 " + emptyClause + " AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag)  )") + " as tagcount_default ";
            StringBuilder stringBuilder = new StringBuilder();
            String str1 = " SELECT";
            stringBuilder.append(str1);
            stringBuilder.append(cityAreaFilter);

            // Column 1, tagcount, is the number of distinct categories among the same subject's
            // active, visible points, again narrowed to child areas when the city-area flag is on.
            String cityAreaFilterTagCount= cityAreaFilter(" (  SELECT count(distinct zpoi.ZCATEGORY) AS tagcount  FROM zpoi  left join zcity cityarea on cityarea.zparentregion=city.zidmtrip  where  zpoi.zcity=city.zidmtrip  AND cityarea.zidmtrip=zpoi.zcityarea " + subjectClause + " AND zpoi.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  " + emptyClause + " ) ", " (  SELECT count(distinct zpoi.ZCATEGORY) AS tagcount  FROM zpoi  where  zpoi.zcity=city.zidmtrip " + subjectClause + " AND zpoi.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  ) ", " (  SELECT count(distinct zpoi.ZCATEGORY) AS tagcount  FROM zpoi  where  zpoi.zcity=city.zidmtrip " + subjectClause + " AND zpoi.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " + emptyClause + " ) ") + " as tagcount ";
            stringBuilder.append(" ,");
            stringBuilder.append(cityAreaFilterTagCount);
            // The outer FROM supplies the city alias that all six correlated subqueries refer to,
            // giving one row per city of each selected guide.
            stringBuilder.append(" FROM zguide  left join zcity city on city.zguide=zguide.zidmtrip  where zguide.zisselected=1");
            // Bind values are consumed in text order: three for the tag-count CASE, then three for
            // the category-count CASE. Adding or removing a use of subjectClause means changing
            // this array to match.
            cursor = db.rawQuery(stringBuilder.toString(), new String[]{String.valueOf(subjectId), String.valueOf(subjectId), String.valueOf(subjectId), String.valueOf(subjectId), String.valueOf(subjectId), String.valueOf(subjectId)});
            if (cursor == null) {
                return false;
            }
            // Only the first row, that is the first city returned, is evaluated; any other cities
            // of the guide are ignored.
            if (!cursor.moveToFirst()) {
                return false;
            }

            // With 1 tag and 2 categories the result is true; with 1 and 1, or with 0 and 1, it is
            // false.
            boolean hasCount = (cursor.getInt(1) <= 1 && cursor.getInt(0) <= 1) ? false : true;
            return hasCount;
        } catch (Exception ex) {
                AndroidUtils.reportException(ex, false);
                return false;
            } finally {
                AndroidUtils.closeCursor(cursor);

            }

    }

    /**
     * Yields a select-list expression aliased ZCATEGORY_ZNAME. It blanks a category named like
     * 'not classified' (SQLite LIKE ignores ASCII case) and otherwise prefers the translated name
     * over ZCATEGORY.zname. The query using it must join both ZCATEGORY and CATEGORYTRANSLATION.
     */
    public static String categoryNameColumn() {
        return " CASE WHEN " + "ZCATEGORY.zname" + " like 'not classified'  THEN '' ELSE ( " + TripQueries.coalesceTwo("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname") + " ) END " + " as " + "ZCATEGORY_ZNAME";
    }

    /**
     * Builds the FROM-clause joins for queryPois, which starts from ZPOI. Order matters:
     * LANGUAGEDEFAULT reads ZLANGUAGECONFITEM, LANGUAGE reads LANGUAGEDEFAULT, and the picture
     * joins read LANGUAGE.ZCODE, so each join must follow the one it depends on.
     */
    private static StringBuilder joins() {
        StringBuilder sb1 = new StringBuilder();

        // Joined on the flag only, with no key to ZPOI, so each point row is paired with every
        // guide row whose zisselected is 1.
        sb1.append(" left join zguide on zguide.zisselected=1 ");
        sb1.append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ");
        // The default language is the language of the guide's default configuration item. When
        // that item has no language, it is the default item of the configuration belonging to the
        // first guide of type 'app'.
        sb1.append(" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) ");
        // LANGUAGE becomes the row flagged ZUSERLANGUAGE=1 when that user language has a code
        // listed in the guide's language configuration; otherwise it falls back to
        // LANGUAGEDEFAULT.
        sb1.append(" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ");

        // ZCATEGORY must come before the zsubject join, which keys on zcategory.zsubject.
        sb1.append(" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY"));
        sb1.append(" LEFT JOIN zsubject ON zcategory.zsubject=zsubject.zidmtrip ");
        sb1.append(" LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip ");
        // Matches pictures in the resolved language through any of four links. Each link is
        // guarded by a positive id or a non-empty local id, so a point holding 0 or an empty value
        // does not match pictures that hold the same value.
        sb1.append(" LEFT JOIN zpicture ON zpicture.ZLANGUAGE=LANGUAGE.ZCODE AND" +
                " ( ZPOI.zpicture>0  AND ZPOI.zpicture=zpicture.zidmtrip " +
                "OR zpoi.zidmtrip>0  AND zpoi.zidmtrip=zpicture.zpoi OR ZPOI.zidshare>0 AND ZPOI.zidshare=zpicture.zpoiidshare  OR " +
                "ifnull(ZPOI.zidlocal,'')!=''  AND ZPOI.zidlocal=zpicture.zpoiidlocal" +
                ")");
        // One alias per link lets queryPois rank them with coalesce; each alias is restricted to
        // the resolved language.
        sb1.append(" left join zpicture PICTUREMTRIP on PICTUREMTRIP.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI. zidmtrip=PICTUREMTRIP.zpoi ");
        sb1.append(" left join zpicture PICTURELOCAL on PICTURELOCAL.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL ");
        sb1.append(" left join zpicture PICTURESHARE on PICTURESHARE.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDSHARE=PICTURESHARE.ZPOIIDSHARE ");
        // The default picture ignores language, so it stays available when no language-specific
        // picture exists.
        sb1.append(" LEFT JOIN zpicture ZPICTUREDEFAULT ON ZPOI.zpicture = ZPICTUREDEFAULT.zidmtrip  ");

        // The selection's CASE reads city and cityarea, so these two fragments have to stay in the
        // join list.
        sb1.append("  ").append(SqlFragments.cityJoin("ZPOI.zcity")) ;
        sb1.append(SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA"));

        return sb1;
    }

    /**
     * Returns {count, name, id} as Integer, String and Integer for the subject's active, visible,
     * unexpired points in the selected guide. It returns null when there is no row or the query
     * fails.
     */
    public static Object[] getCategoryInfo(int subjectId, Database db) {
        Cursor cursor = null;
        try {
            Date currentSdf = AppUtils.startOfDay(Calendar.getInstance().getTime());
            long currentTImeStamp = AppUtils.toSeconds(currentSdf.getTime());
            // There is no GROUP BY, so count covers every matching row and SQLite takes ZNAME and
            // zidmtrip from one of those rows. count skips rows whose category join found nothing.
            // Unlike the sibling queries, zguide.zisselected is tested as a truth value, so any
            // non-zero flag passes.
            String query = " SELECT count( zcategory.zidmtrip ),ZCATEGORY.ZNAME,ZCATEGORY.zidmtrip FROM zguide " +
                    " left join zcity city on city.zguide=zguide.zidmtrip left join zpoi on zpoi.zcity=city.zidmtrip " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY   LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +
                    " WHERE  zguide.zisselected  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZOPERATIONHOURS.zendDate >=" + currentTImeStamp +" OR ZOPERATIONHOURS.zendDate is null)"+
                    " AND ZPOI.zsubject=" + subjectId +
                    " AND " + ("( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1)  else  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1)  else 1==1  END  END) ");

            cursor = db.rawQuery(query, null);
            // An aggregate without GROUP BY returns exactly one row, so this branch is taken
            // whenever the cursor is non-null; with no matching points the count is 0.
            if (cursor != null) if (cursor.moveToFirst()) {
                return new Object[]{cursor.getInt(0), cursor.getString(1), cursor.getInt(2)};
            }
        } catch (final Throwable th) {
            AndroidUtils.reportException(th, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Resolves a category id given as text to its zsubject value. It returns -1 when the text is
     * blank, not above 0 or not a number, when no row is found, or when the query fails.
     */
    public static int getSubjectId(final String rawId, final Database db) {
        Cursor cursor = null;
        try {
            final boolean isBlank = AppUtils.isBlank(rawId);
            // Integer.valueOf throws NumberFormatException for text such as 12a; the catch reports
            // it and returns -1.
            if (!isBlank && Integer.valueOf(rawId).intValue() > 0) {
                // rawId has passed the numeric check, so the clause compares zidmtrip with an
                // integer literal; text such as 007 reaches SQLite unchanged and is read as 7.
                cursor = db.query("zcategory", new String[]{"zcategory.zsubject"}, "zcategory.zidmtrip=" + rawId, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        return (cursor.getCount() > 0) ? cursor.getInt(0) : -1;
                    }
                }
            }
            // Reached for blank or non-positive input, and also when the cursor is null or has no
            // row.
            return -1;
        } catch (final Throwable th) {
            AndroidUtils.reportException(th, false);
            return -1;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    /**
     * Lists the categories of the selected guide's subject configuration that currently have a
     * qualifying point in the guide's city, sorted by translated name. There is no try block, so
     * SQL errors reach the caller. The returned cursor has no _id column and must be closed by the
     * caller.
     */
    public static Cursor queryCategories(Database db, int subjectId) {
        String categoryFilter;
        // Three subject ids are handled specially: 900001 applies no subject restriction, 900000
        // keeps subjects of type 'accommodation', and 900011 keeps subjects with
        // ZISSELECTEDBYUSER=1. Any other value restricts the list to that subject.
        if (subjectId == 900001) {
            categoryFilter = "";
        } else if (subjectId == 900000) {
            categoryFilter= " AND zsubject.ztype='accommodation'"  ;
        } else if (subjectId == 900011)
            categoryFilter= " AND zsubject.ZISSELECTEDBYUSER=1 ";
        else
            categoryFilter= " AND zcategory.zsubject = "+subjectId;

        String poiFilter;
        // The point filter pairs with the choice above: 900001 requires ZPOI.zfavorite=1 and
        // 900011 requires a positive ZGEOFENCE_POSITION. Every other id, 900000 included, ties the
        // point to the category and its subject.
        if (subjectId == 900001) {
            poiFilter = " AND ZPOI.zfavorite=1 ";
        } else if (subjectId == 900011)
            poiFilter= " AND ZPOI.ZGEOFENCE_POSITION>0 ";
        else
            poiFilter= " AND ZPOI.zsubject =zcategory.zsubject AND zpoi.zcategory=zcategory.zidmtrip ";

         poiFilter+= emptyClause(true);


        // A category passes when the correlated subquery finds a z_pk above 0 for an active,
        // visible point of the current city; a subquery with no row yields NULL, which fails the >
        // 0 test. Inside that subquery, cityAreaFilter adds an existence check against main city
        // areas or the main city, depending on the guide's flags.
        String query=" SELECT distinct zcategory.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP,"+ TripQueries.coalesceTwo("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname") +" AS ZCATEGORYTRANSLATION_zname, zcategory.zname AS ZCATEGORY_ZNAME " +
                " , ZCATEGORY.ZISSELECTED as ZCATEGORY_ZISSELECTED " +
                " FROM ZSUBJECTCONFCATEGORYITEM  left join zguide on zguide.zisselected=1 " +
                " left join zcity city on city.zguide=zguide.zidmtrip "+
                "LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZSUBJECTCONFCATEGORYITEM.ZCATEGORY  " +
                " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONFITEM " +
                " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )" +
                " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
                " AND ul. zcode == " +
                "(  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  " +
                ") ==1 " +
                " then LANGUAGE.ZUSERLANGUAGE =1" +
                " " +
                " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+SqlFragments.categoryTranslationJoin("ZCATEGORY.zidmtrip")+
                " LEFT JOIN zsubject ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip " +
                " WHERE  ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF = zguide.ZSUBJECTCONF "+categoryFilter+" AND ("+
                " SELECT zpoi.z_pk FROM zpoi  WHERE  ZPOI.ZISACTIVE=1 "+poiFilter+
                " AND ifnull(zpoi.ZHIDDEN,0) !=1 "+
         " AND zpoi.zcity=city.zidmtrip " +
                " AND "+ cityAreaFilter(

                      " (SELECT zpoi.z_pk " +
                              " FROM zpoi  left join zcity cityarea on cityarea.zidmtrip=zpoi.zcityarea  WHERE ZPOI.ZISACTIVE=1 " +
                              " AND zpoi.zcity=city.zidmtrip AND cityarea.zismain=1  AND ZPOI.zsubject =zcategory.zsubject " +
                              " AND zpoi.zcategory=zcategory.zidmtrip "+
                              " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                              " limit 1)>0 "
                           , "(  SELECT zpoi.z_pk  FROM zpoi  LEFT JOIN zcity city ON city.zidmtrip = zpoi.zcity  " +
                              " WHERE ZPOI.ZISACTIVE = 1 " +
                              "  AND zpoi.zcity = city.zidmtrip " +
                              "  AND city.zismain = 1 " +
                              "  AND ZPOI.zsubject = zcategory.zsubject " +
                              "  AND zpoi.zcategory = zcategory.zidmtrip" +
                                 " AND  ifnull(zpoi.ZHIDDEN, 0) != 1 " +
                              " LIMIT 1 " +
                              " ) " +
                              " > 0 "
                        , "1==1") +

                          " limit 1 )>0 "+
                          " ORDER BY ZCATEGORYTRANSLATION_zname asc ";

        // No bind values are passed because every parameter is already spliced into the text.
        return db.rawQuery(query,null);
    }


    // true only when more than one category holds points
    public static boolean hasCategories(int subjectId, Database db) {
        Cursor cursor = null;
        try {
            Date currentSdf = AppUtils.startOfDay(Calendar.getInstance().getTime());
            long currentTimestamp = AppUtils.toSeconds(currentSdf.getTime());

            // Counts distinct point categories: a subject whose points all share one category
            // gives 1 and therefore false, while two categories give true.
            String query =  " SELECT count(distinct(ZPOI.zcategory)) FROM zguide " +
                    " left join zcity city on city.zguide=zguide.zidmtrip left join zpoi on zpoi.zcity=city.zidmtrip " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +
                    " WHERE "+ " zguide.zisselected=1 AND ZPOI.ZISACTIVE=1 AND zpoi.zsubject="+subjectId +" AND ifnull(zpoi.ZHIDDEN,0) !=1 AND (ZOPERATIONHOURS.zendDate >="+currentTimestamp+" OR ZOPERATIONHOURS.zendDate is null) " +
                    " AND " + ("( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1)  else  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1)  else 1==1  END  END) ");

            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0) > 1;
                }
                // A non-null cursor without a row returns false; the finally block still closes
                // it.
                return false;
            }
        } catch (final Throwable th) {
            AndroidUtils.reportException(th, false);
            return false;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        // Reached when rawQuery returned null.
        return false;
    }

    /**
     * Returns the categories of subjectId that have active, visible points in the selected guide's
     * cities, ordered by name. If that yields nothing, a second query lists categories by subject
     * without checking points. null means a failure was reported, and a null first cursor is
     * returned as it is.
     */
    public static Cursor queryCategoryList(Database db, int subjectId) {
        try {
            // The point join is keyed on both city and subject, and the WHERE keeps only active,
            // non-hidden points, so categories reached only through hidden or inactive points are
            // left out.
            Cursor cursor = db.query("zsubject",
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
                    " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )" +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " left join ZCITY CITYAREA on CITY.zidmtrip=CITYAREA.zparentregion " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip AND zpoi.zsubject=zsubject.zidmtrip " +
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY"),
                    new String[]{"zcategory.zidmtrip AS _id", "zcategory.zidmtrip AS ZCATEGORY_ZIDMTRIP",
                            TripQueries.coalesceTwo("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") + " AS ZCATEGORY_ZNAME",
                            " zcategory.ZISSELECTED as ZCATEGORY_ZISSELECTED", " zcategory.zsubject as ZSUBJECT_ZIDMTRIP"},
                    "zguide.zisselected=1  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND " +
                            cityAreaFilter("cityarea.zismain=1", "1=1", "1=1") + SqlFragments.idFilter(subjectId, "zsubject.zidmtrip"),
                    null, "ZCATEGORY_ZNAME asc ", true);
            // no category with active points: fall back to all categories of the subject
            if (cursor != null && cursor.getCount() <= 0) {
                // The empty cursor is closed before the variable is reused; otherwise it would
                // stay open with no remaining reference.
                AndroidUtils.closeCursor(cursor);
                // The fallback leaves out ZCATEGORY_ZISSELECTED, so on this path getColumnIndex
                // for that name returns -1 and callers must handle its absence. It keeps only
                // categories with zidmtrip above 0 and applies the same city-area CASE.
                cursor = db.rawQuery("SELECT" +
                        " zcategory.zidmtrip AS _id" +
                        " , zcategory.zidmtrip as ZCATEGORY_ZIDMTRIP " +
                        ","+ TripQueries.coalesceTwo("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") +" AS ZCATEGORY_ZNAME  " +
                        ", zcategory.zsubject as ZSUBJECT_ZIDMTRIP FROM zcategory " +
                        " left join zguide on zguide.zisselected=1 left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )" +
                        " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                        " left join zcity CITY on zguide.zidmtrip=CITY.zguide " +
                        " left join zcity CITYAREA on CITY.zidmtrip=CITYAREA.zparentregion " +
                        " left join zpoi on zpoi.zcity=city.zidmtrip " +
                        " LEFT JOIN zsubject ON zcategory.zsubject=zsubject.zidmtrip "+SqlFragments.subjectTranslationJoin("zsubject.zidmtrip")+
                        SqlFragments.categoryTranslationJoin("zcategory.zidmtrip") +
                        "  WHERE zcategory.zidmtrip>0  AND " + cityAreaFilter(
                        "cityarea.zismain=1",
                                  "1=1",
                                 "1=1"
                        ) + SqlFragments.idFilter(subjectId, "zsubject.zidmtrip") +
                        " order by ZCATEGORY_ZNAME asc ", null);
            }
            // Either the first cursor, the fallback cursor or null; in each case the caller owns
            // and closes it.
            return cursor;
        } catch (final Throwable th) {
            AndroidUtils.reportException(th, false);
            return null;
        }
    }

    /**
     * Lists categories flagged ZIS_IN_GENIUS=1 in the selected guide's subject configuration that
     * have at least one active, visible point in a city of the guide, ordered by translated name.
     * The cursor carries _id for adapters and belongs to the caller. null means an Exception was
     * caught and reported.
     */
    public static Cursor queryGeniusCategories(Database db) {
        try {
            return db.rawQuery(" SELECT ( " + TripQueries.coalesceTwo("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname") + " ) AS ZCATEGORY_ZNAME " +
                    " ,zcategory.zidmtrip AS _id ,zcategory.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP " +
                    " FROM zguide " +
                    " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF = zguide.ZSUBJECTCONF " +
                    " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZSUBJECTCONFCATEGORYITEM.zcategory " +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )" +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    SqlFragments.categoryTranslationJoin("zcategory.zidmtrip") +
                    " WHERE  zguide.zisselected=1  AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 " +
                    " AND ( select ZPOI.z_pk FROM ZPOI WHERE zpoi.zcity=city.zidmtrip AND ZPOI.ZCATEGORY =ZCATEGORY.ZIDMTRIP AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 LIMIT 1) >0 " +
                    " ORDER BY ZCATEGORY_ZNAME asc ", null);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
    }

    /**
     * Sets ZISSELECTED of every category of subjectId to isSelected; ids of 0 or below return
     * without touching the database.
     */
    public static void updateSelectedBySubject(int subjectId, int isSelected, Database database) {
        if (subjectId <= 0) {
            return;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("ZISSELECTED", isSelected);
            // Rows already holding the value are excluded by the WHERE, so only changed rows are
            // written. For example, with three categories of subject 5 and one already at 1,
            // passing 1 updates two rows. Rows whose ZISSELECTED is NULL fail the != test and are
            // left as they are.
            database.update("zcategory", "zsubject=" + subjectId + " and ZISSELECTED!=" + isSelected, contentValues);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    public static void setSelected(boolean isSelected, int categoryId, Database db) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("ZISSELECTED", isSelected?1:0);
            // Writes 1 or 0 to the category whose zidmtrip is categoryId; an id with no row
            // changes nothing, and failures are only reported.
            db.update("zcategory", "zidmtrip=" + categoryId, contentValues);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    // false as soon as one category of the subject is not selected
    public static boolean allCategoriesSelected(int subjectId, Database db) {
        // Starts true, so an empty subject, a null cursor or a caught exception all report every
        // category as selected.
        boolean rVal = true;
        Cursor c = null;
        try {
            // Looks for one category of the subject whose ZISSELECTED differs from 1. A NULL flag
            // does not satisfy != 1 in SQL, so such rows count as selected here.
            c = db.rawQuery("select ZCATEGORY.zidmtrip from ZCATEGORY  where  ZISSELECTED!=1 " +
                    " and zsubject=" + subjectId +
                    " limit 1",null);
            // The fetched row flips the result only when its zidmtrip is positive.
            if (c != null)
                if (c.moveToFirst())
                    if (c.getInt(0) > 0) {
                        rVal = false;
                    }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }finally {
            AndroidUtils.closeCursor(c);
        }

        return rVal;
    }

    /**
     * Another TripClauses is equal when id and state match and name matches ignoring case;
     * distance, coordinates, radius, scale and limit are ignored. Any other object, including
     * null, falls through to Object.equals, which returns false for it.
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof TripClauses)) {
            return super.equals(obj);
        }
        TripClauses other = (TripClauses) obj;
        if (this.id != other.id || !this.name.equalsIgnoreCase(other.name) || this.state != other.state) {
            return false;
        }
        return true;
    }
}
