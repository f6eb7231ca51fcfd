package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.Projections;
import com.velbevik.dao.SqlFragments;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMainMtripActivity;

import org.mapsforge.geo.GeoCoordinate;

/**
 * Map point for a POI; poiId holds the ZPOI primary key that the lookups below take, rating starts
 * at 1 and selected starts false.
 */
public class PointOfInterest extends GeoCoordinate {
    public float rating = 1f;

    public int poiId;

    public boolean selected;

    /**
     * Returns up to four POIs that ZPOIRELATION links from poiId (matched against zfrompoi, not
     * z_pk), limited to the selected guide and highest zpopularityrank first. POIs carrying the
     * contextual tags in the subquery are left out. The caller owns the cursor and must close it;
     * null means a non-positive id or a failed query.
     */
    public static Cursor getTopPopularPois(Database db, int poiId) {
        // A non-positive id skips the query and returns null.
        if (poiId <= 0) return null;

        try {
            // Pictures, tags, visits and operation hours can each add several rows per POI, so the
            // query groups by ZPOI.z_pk to keep one row per POI before the limit of four applies.
            // The LANGUAGE join uses the user language when the guide's language configuration
            // offers it, otherwise the guide's default language, and failing that the default of
            // the 'app' guide.
            String joins = " left join zcity city on city.zguide=zguide.zidmtrip "
                    + " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=" + poiId
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                    + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
                    + SqlFragments.poiIdJoin("ZPOI.ZIDMTRIP")
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'";

            // related POIs, excluding the ones carrying the contextual tags
            return db.rawQuery(" SELECT " + Projections.selectList(Projections.POI_LIST_COLUMNS)
                    + " FROM zguide " + joins
                    + " WHERE zguide.zisselected=1 "
                    + " AND zpoi.zcity=city.zidmtrip "
                    + " AND ZPOIRELATION.ztopoi =ZPOI.zidmtrip"
                    + " AND ZPOI.zidmtrip not in( select ZPOI.zidmtrip FROM ZPOI "
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"
                    + " WHERE (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE "
                    + " (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                    + " OR zmodeltag.ztag=202) )"
                    + " GROUP BY ZPOI.z_pk"
                    + " order by ZPOI.zpopularityrank"
                    + " DESC LIMIT 4", null);
        }  catch (Throwable throwable) {
            // Errors are reported without crashing and the method falls through to null.
            AndroidUtils.reportException(throwable, false);
        }
        return null;
    }

    /**
     * Here poiId is ZPOI.z_pk. Reviews whose name equals the R.string.me text are excluded.
     * Because that filter is in the WHERE clause, a POI with no reviews yields an empty cursor,
     * not one row of nulls. Returns null if the query throws; the caller closes the cursor.
     */
    static public Cursor getPoiReviews(Database database, int poiId)
    {
        Cursor poiReviews = null;
        try
        {
            // The _id alias lets this cursor back an Android CursorAdapter.
            String sql =
                    " SELECT ZREVIEW.Z_PK AS _id "
                            + ",ZREVIEW.ZNAME AS ZREVIEW_ZNAME "
                            + ",ZREVIEW.ZIDMTRIP AS ZREVIEW_ZIDMTRIP"
                            + ",ZREVIEW.ZTEXT AS ZREVIEW_ZTEXT"
                            + ",ZREVIEW.ZIDSHARE AS ZIDSHARE"
                            + ",ZREVIEW.ZCREATEDAT AS ZCREATEDAT"
                            + ",zsource.zsourcetype AS ZSOURCETYPE_ZIDMTRIP"
                    + " FROM zpoi "
                    + " LEFT JOIN ZREVIEW ON zpoi.zidmtrip=zreview.zpoi "
                    + " LEFT JOIN zsource ON (ZSOURCE.ZMODELTYPE='review' AND ZSOURCE.ZMODELID=ZREVIEW.zidmtrip) "
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                    + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " WHERE zpoi.z_pk=" +poiId
                    + " AND ZREVIEW.zname!='"+ database.context.getString(R.string.me) + "'"
                    + " order by (CASE WHEN ZREVIEW.ZLANGUAGE= LANGUAGE.ZCODE THEN 0 else 1 END) DESC "
                            + ",ZREVIEW.zupdatedat DESC ";

            poiReviews =  database.rawQuery(sql,null);
        }
        catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return poiReviews;
    }

    /**
     * Sets zalreadysuggested=1 on the POI row and on any picture rows with this file name. Quotes
     * in the name are doubled to fit the SQL literal.
     */
    static public boolean markPoiSuggested(Database database, int poiId, String poiPictureName){
        int rowsUpdated = 0;
        try {
            ContentValues poiValues = new ContentValues();
            poiValues.put("zalreadysuggested", "1");
            // A blank picture name skips the picture update entirely.
            if(!AppUtils.isBlank(poiPictureName))
                database.update("zpicture", "ZIMAGEFILENAME = '" + poiPictureName.replace("'", "''") + "'", poiValues);

            // Only this count decides the result. If this update fails after the picture update
            // has run, that picture update stays in place and the method returns false.
            rowsUpdated = database.update("ZPOI", "z_pk=" + poiId, poiValues);
        }
        catch (Throwable t){
            AndroidUtils.reportException(t, false);
        }
        return rowsUpdated > 0;
    }

    /**
     * Reads guide, subject, category and POI names for the POI in the selected guide. Does nothing
     * for a non-positive id, for no matching row, or for a null or finishing activity. The cursor
     * is always closed in finally.
     */
    public static void trackPoiView(Database database, int  poiId, BaseMainMtripActivity activity) {
        database.getClass().getName();
        new Diagnostics();
        if (poiId <=0 ) { AndroidUtils.closeCursor(null); return;}

        Cursor c = null;
        try{
            String poiSql = " SELECT " +
                    " zguide.zname" +
                    " ,zsubject.zname" +
                    " ,zcategory.zname" +
                    " ,zpoi.zname " +
                    " FROM zpoi " +
                    " left join zguide on zguide.zisselected=1 " +
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " LEFT JOIN zcategory ON zcategory.zidmtrip=zpoi.zcategory " +
                    " WHERE " +
                    " zguide.zisselected=1" +
                    " AND zpoi.z_pk=" + poiId;
            c = database.rawQuery(poiSql,null);

            // A finishing activity is skipped so nothing is called on an activity being torn down.
            if (c != null && c.moveToFirst() && activity!= null && !activity.isFinishing()) {
                final int GUIDE_COLUMN = 0;
                final int SUBJECT_COLUMN = 1;
                final int CATEGORY_COLUMN = 2;
                final int POI_COLUMN = 3;

                String guide = c.getString(GUIDE_COLUMN);
                String subject = c.getString(SUBJECT_COLUMN);
                String category = c.getString(CATEGORY_COLUMN);
                String poi = c.getString(POI_COLUMN);

                String url = guide + "/Poi_View/" + subject + "/" + category + "/" + poi;

                activity.checkMtripPackage(false, true);
                String analyticsUrl = "/Poi_View/" + subject;
                activity.checkMtripPackage(true, false);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
    }

    /**
     * Exact, case-sensitive match on zname with quotes doubled. Returns -1 when nothing matches or
     * the lookup throws; a null name also ends in -1 through the reported exception.
     */
    public static int findPoiIdByName(Database database, String poiName) {
        Cursor result = null;
        try {
            result = database.query("ZPOI", new String[]{
                "z_pk"
            }, "zname = '"+poiName.replaceAll("'","''")+"'" , null);
            if (result!=null && result.getCount()>0)
                return result.getInt(0);
        }
        catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        finally {
            AndroidUtils.closeCursor(result);
        }
        return -1;
    }

    /**
     * Same contract as findPoiIdByName, matched on zidlocal.
     */
    public static int findPoiIdByLocalId(Database database, String localPoiId) {
        Cursor result = null;
        try {
            result = database.query("ZPOI", new String[]{
                    "z_pk"
            }, " zidlocal = '"+localPoiId.replace("'", "''")+"'" , null);
            if (result!=null && result.getCount()>0)
                return result.getInt(0);
        }
        catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        finally {
            AndroidUtils.closeCursor(result);
        }
        return -1;
    }

    /**
     * Active, non-hidden POIs of the selected guide inside a box around location. Subject and
     * exclusion filters apply only for positive ids; a null ZHIDDEN counts as visible. Returns
     * null for a null location, no box, or any error.
     */
    public static Cursor getNearbyPois(Database database, int subjectId, GeoCoordinate location, int excludePoiId) {
        if (location == null) {
            return null;
        }
        try {
            // The box size follows the user's zoom setting, so the same location gives different
            // results at different zoom levels.
            BoundingBox boundingBox = MapUtils.boundingBoxAround(location, SettingsManager.fromContext(database.context).zoomLevel);
            if (boundingBox == null) {
                return null;
            }
            // The ordering below names ZA_ZDISTANCE, so that column has to be in this projection.
            String[] columns = Projections.withDistance(location, Projections.NEARBY_POI_COLUMNS);
            return database.joinQuery("ZGUIDE",
                    " LEFT JOIN ZCITY CITY ON CITY.zguide=zguide.zidmtrip "
                    + " LEFT JOIN ZPOI on ZPOI.ZCITY=CITY.zidmtrip "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                    + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.poiIdJoin("ZPOI.ZIDMTRIP")
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                    + SqlFragments.subjectJoin("zsubject.zidmtrip") + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ",
                    columns,
                    new StringBuilder(" zguide.zisselected=1")
                            .append(excludePoiId > 0 ? " AND ZPOI.z_pk!=" + excludePoiId : "")
                            .append(" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
                            .append(subjectId > 0 ? " AND zpoi.zsubject = " + subjectId : "")
                            .append(" AND (  (ZPOI.ZLATITUDE BETWEEN ").append(boundingBox.minLatitude)
                            .append(" AND ").append(boundingBox.maxLatitude)
                            .append(" AND ZPOI.zlongitude BETWEEN ").append(boundingBox.minLongitude)
                            .append(" AND ").append(boundingBox.maxLongitude).append(") ) ")
                            .toString(),
                    new String[0],
                    MapUtils.isValidLocation(location) ? "ZA_ZDISTANCE DESC " : "");
        } catch (Throwable throwable) {
            // A failure returns null, the same as "no location", so callers cannot tell the two
            // apart.
            AndroidUtils.reportException(throwable, false);
            return null;
        }
    }

        /**
         * True only if some other active, visible POI lies within the zoom box around point; the
         * point's own poiId is excluded. A null point or invalid coordinates give false.
         */
        public static boolean hasPoiNearLocation(Database database, PointOfInterest point) {
        try {
            // Coordinates are checked before any query so an invalid point never reaches the box
            // calculation.
            if(point != null && MapUtils.isValidCoordinate(point.getLatitude(), point.getLongitude())){
                if(hasOtherPoiNear(database, new GeoCoordinate(point.getLatitude(), point.getLongitude()), point.poiId))
                    return true;
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
        return false;
    }

    /**
     * Existence check only, so LIMIT 1 is enough. A missing box or a failed query returns false,
     * which reads as "no neighbour".
     */
    private static boolean hasOtherPoiNear(Database database, GeoCoordinate coordinates, int excludePoiId) {
        Cursor c = null;
        try {
            int zoom = SettingsManager.fromContext(database.context).zoomLevel;
            BoundingBox boundingBox = MapUtils.boundingBoxAround(coordinates, zoom);
            if(boundingBox == null) return false;

            String condition = " AND ((ZPOI.ZLATITUDE BETWEEN " + boundingBox.minLatitude + " AND " + boundingBox.maxLatitude
                    + " AND ZPOI.zlongitude BETWEEN " + boundingBox.minLongitude + " AND " + boundingBox.maxLongitude + ")) ";
            String string = " SELECT ZPOI.z_pk FROM ZGUIDE "
                    + " LEFT JOIN ZCITY CITY ON CITY.zguide=zguide.zidmtrip "
                    + " LEFT JOIN ZPOI on ZPOI.ZCITY=CITY.zidmtrip "
                    + " WHERE  zguide.zisselected=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + (excludePoiId > 0 ? " AND ZPOI.z_pk!=" + excludePoiId : "")
                    + condition
                    + " LIMIT 1 ";

            c = database.rawQuery(string, null);

            if(c != null && c.getCount() > 0) return true;
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }finally {
            AndroidUtils.closeCursor(c);
        }
        return false;
    }

}
