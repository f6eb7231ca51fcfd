package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;

/**
 * Represents a point of interest (POI).
 */
public class PointOfInterest extends org.mapsforge.geo.GeoCoordinate {

    public int poiId;
    public boolean selected;
    public boolean flagged;

    /**
     * Returns the active, non-hidden POIs of one subject in the selected guide. Rows carry a
     * distance column measured from refGC and are ordered by that distance. Any failure is
     * reported and yields null. The db argument is dereferenced before the try block, so a null db
     * throws instead of returning null.
     */
    public static Cursor queryPois(Database db, int subjectId, org.mapsforge.geo.GeoCoordinate refGC, String searchFilter) {
        db.getClass().getName();
        new Diagnostics();
        try {
            // The distance column is added here, so the order clause built later can sort on
            // "distance".
            String[] targetProjection = TripQueries.withDistanceColumn(refGC, TripQueries.poiUsedInTripColumns);
            String[] whereArgs = new String[0];

            StringBuilder whereClause = new StringBuilder();
            // SQL AND binds tighter than OR. The LANGUAGEDEFAULT condition therefore means: take
            // the language of the guide's default item, or, if that item has no language, the
            // default language of the first 'app' guide. The LANGUAGE join picks the user-language
            // row when the guide's configuration offers it, otherwise that default.
            String defaultLanguageJoinClause =
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  "
                            + "LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join "
                            + "ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                            + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                            + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                            + SqlFragments.poiSubjectJoin("ZPOI.ZIDMTRIP")
                            + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                            + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                            + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

            // subjectId is an int concatenated into the SQL, so it needs no quoting or argument
            // binding. whereArgs stays empty.
            whereClause

                    .append(" zguide.zisselected=1 AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zsubject.zidmtrip= ")
                    .append(subjectId)
                    .append(TripClauses.emptyClause(true))
                    .append(SqlFragments.pseudoSubjectFilter(false));

            if (AppUtils.isBlank(searchFilter) == false) {
                whereClause.append(" AND " + SqlFragments.searchFilter(searchFilter));
            }
            whereClause.append(" and zcategory.ZISSELECTED=1 ");

            String mainTableAlias = "zsubject";
            // db.query takes no separate order parameter, so the ORDER BY text rides on the end of
            // the where string.
            String ORDER_BY = TripQueries.orderClauseWithDistance("distance", refGC, true, db.context.getString(R.string.Others));


            // This must stay the last append. Any condition added after it would land inside the
            // ORDER BY.
            whereClause.append(ORDER_BY);
            Cursor result = db.query(mainTableAlias, defaultLanguageJoinClause, targetProjection,
                    whereClause.toString(), whereArgs, null);
            return result;
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }
        return null;

    }

    /**
     * Sets zfavorite to 1 on rows whose zidmtrip equals poiId. It never clears the flag. Returns
     * true only if at least one row changed. A non-positive id returns false without touching the
     * database, and exceptions are reported and give false.
     */
    public static boolean markFavorite(Database db, int poiId) {
        boolean successful = false;

        if (poiId <= 0) {
            return successful;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("zfavorite", Integer.valueOf(1));
            int update = db.update("ZPOI", "zidmtrip=" + poiId, values);
            if (update > 0) {
                successful = true;
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }

        return successful;
    }

    /**
     * Same as markFavorite but matches on zidshare. Share ids and mtrip ids are separate key
     * spaces, so the right method must be chosen for the id at hand.
     */
    public static boolean markFavoriteShare(Database db, int poiId) {
        boolean successful = false;

        if (poiId <= 0) {
            return successful;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("zfavorite", Integer.valueOf(1));
            int update = db.update("ZPOI", "zidshare=" + poiId, values);
            if (update > 0) {
                successful = true;
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }

        return successful;
    }


    /**
     * Like queryPois, but the subject condition comes from SqlFragments.subjectFilter and
     * free_text subjects are excluded. The filter argument names the sort order, not search text.
     * Returns null after reporting any failure.
     */
    public static Cursor queryPoisFiltered(int subjectId, String filter, org.mapsforge.geo.GeoCoordinate refGC,
                                           String searchFilter, boolean onlyApp, Database db) {
        Cursor result = null;
        try {
            String filterQuery;
            String subjectJoin;

            subjectJoin = SqlFragments.subjectFilter(subjectId, "zsubject.zidmtrip");
            String[] dbProjection = TripQueries.withDistanceColumn(refGC, TripQueries.poiUsedInTripColumns);
            dbProjection = TripQueries.concatColumns(dbProjection, new String[0]);

            StringBuilder filterClauseBuilder = new StringBuilder();
            StringBuilder leftJoinBuilder = new StringBuilder();

            leftJoinBuilder
                    .append(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ")
                    .append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ")
                    .append(" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE ")
                    .append(" or  ZLANGUAGECONFITEM.ZLANGUAGE is null ")
                    .append(" and  LANGUAGEDEFAULT.ZIDMTRIP = ( ")
                    .append(" select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ")
                    .append(") ")
                    .append(" left join ZLANGUAGE LANGUAGE")
                    .append(" on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 ")
                    .append(" then LANGUAGE.ZUSERLANGUAGE =1 ")
                    .append(" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP ")
                    .append("end ")
                    .append(SqlFragments.categoryJoin("ZPOI.ZCATEGORY"))
                    .append(SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA"))
                    .append(" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ")
                    .append(SqlFragments.poiSubjectJoin("ZPOI.ZIDMTRIP"))
                    .append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ")
                    .append(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ")
                    .append(" LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ");
            // Only joined when onlyApp is set. The join reads ztrip.zidshare, so it must follow
            // the ztrip join above.
            if (onlyApp) {
                leftJoinBuilder.append(" LEFT JOIN ZMODELTRAVELTAG ON ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare")
                        .append(" AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare")
                        .append(" ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip")
                        .append(" END )")
                        .append(" AND ZMODELTRAVELTAG.zmodeltype='poi' ");
            }
            filterClauseBuilder
                    .append(" zguide.zisselected=1 and zcategory.ZISSELECTED=1  AND ZPOI.zsubject=zsubject.zidmtrip ")
                    .append(subjectJoin)
                    .append(SqlFragments.pseudoSubjectFilter(subjectId == 900001))
                    .append(" AND zsubject.ztype != 'free_text' ");
            if (!AppUtils.isBlank(searchFilter)) {
                filterClauseBuilder.append(" AND ").append(SqlFragments.searchFilter(searchFilter));
            }

            filterClauseBuilder
                    .append(" AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 ");

            // The empty-trip clause and the order clause are added after every filter, so the
            // ORDER BY stays last.
            filterQuery = filterClauseBuilder.toString() + TripClauses.emptyClause(true);

            String orderByClause;
            orderByClause = TripQueries.orderClauseWithDistance(filter, refGC, true, db.context.getString(R.string.Others));

            String queryString = filterQuery + orderByClause;

            String tableFrom = "zsubject";
            String[] args1 = {};
            result = db.query(tableFrom, leftJoinBuilder.toString(), dbProjection, queryString, args1, null);
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }

        return result;
    }

    /**
     * Here filter is search text and sortBy selects the order, the reverse of queryPoisFiltered's
     * naming. Only POIs with at least one tag that is configured for the guide and selected are
     * returned. Each row carries its lowest price category.
     */
    public static Cursor queryTaggedPois(String filter, int subjectId, String sortBy,
                                         boolean onlyApp, Database db) {
        Cursor result = null;
        try {
            String[] projection = TripQueries.concatColumns(
                    TripQueries.poiUsedInTripColumns,
                    "min(zpoipricecategory.zprice) AS ZA_ZPRICECAT",
                    "ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID");
            StringBuilder leftJoinBuilder = new StringBuilder();

            leftJoinBuilder

                    .append(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                            + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") + SqlFragments.poiSubjectJoin("ZPOI.ZIDMTRIP")
                            + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                            + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
                            + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                            + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                            + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ")
                    // joins the model tags of the POI, aliased modeltagpoimtrip and modeltagpoishare
                    .append(SqlFragments.modelTagPoiMtripJoin("zpoi.zidmtrip"))
                    .append(SqlFragments.modelTagPoiShareJoin("zpoi.zidshare"));

            // The where clause requires ZTAGCONFITEM.ztag > 0 and TAGTO.ZISSELECTED=1. These left
            // joins therefore act as inner joins, and untagged POIs drop out. In the TAGTO
            // condition AND binds before OR, so either the mtrip tag or the share tag may match.
            leftJoinBuilder
                    .append(" LEFT JOIN  ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                         (ZTAGCONFITEM.ztag = modeltagpoimtrip.ztag OR                          ZTAGCONFITEM.ztag = modeltagpoishare.ztag) ")
                    .append("  LEFT JOIN ztag TAGTO ON ")
                    .append(" modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip ")
                    .append(" OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip ");


            String orderByClause = TripQueries.orderClause(sortBy, db.context.getString(R.string.Others));

            // The projection uses min() and the tag joins repeat a POI once per tag, so rows must
            // be grouped per _id. For example, a POI with two matching tags and prices 10 and 20
            // becomes one row with ZA_ZPRICECAT 10. The check is case-sensitive and does not skip
            // leading spaces, so only a clause beginning exactly with "group by" is left
            // untouched.
            if (!orderByClause.startsWith("group by")) {
                orderByClause = "group by _id " + orderByClause;
            }
            StringBuilder whereClause = new StringBuilder();

            String subjectJoin = SqlFragments.subjectFilter(subjectId, "zsubject.zidmtrip");
            whereClause
                    .append(" zguide.zisselected=1 ")
                    .append(" AND ZTAGCONFITEM.ztag > 0 ")
                    .append(" ")
                    .append(" and TAGTO.ZISSELECTED=1 ")
                    .append(subjectJoin)
                    .append(" AND ZPOI.zsubject=zsubject.zidmtrip ")
                    .append(" AND ZPOI.ZISACTIVE=1")
                    .append(" AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
                    .append(TripClauses.emptyClause(true))
                    .append(SqlFragments.pseudoSubjectFilter(subjectId == 900001))
                    .append((AppUtils.isBlank(filter) ? "" : " AND " + SqlFragments.searchFilter(filter)))
                    .append(orderByClause);
            String tableFrom = "zsubject";
            String queryString = whereClause.toString();
            String[] args1 = {};
            result = db.query(tableFrom, leftJoinBuilder.toString(), projection, queryString, args1, null);

        } catch (Throwable t) {

            AndroidUtils.reportException(t, false);
        }

        return result;
    }

}
