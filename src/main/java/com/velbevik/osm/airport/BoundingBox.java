/*
 * Models a latitude/longitude rectangle with zoom limits and moves it to and from the ZBOUNDINGBOX
 * table through Database. The static loaders build joined SQL, read only the first row and turn it
 * into an instance through fromCursor. The guide's city-area and city filter flags decide whether
 * a guide, city or city-area row is chosen. loadSelected keeps its result in SettingsManager until
 * clearCache empties it, and the insert methods write Destination rows. Most static methods report
 * failures to AndroidUtils.reportException and return null, false, an empty string or an empty
 * list instead of throwing; markMainCity and resetMainCity differ, as noted on them.
 */
package com.velbevik.osm.airport;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.dao.ColumnSet;
import com.velbevik.model.City;
import com.velbevik.model.Currency2;
import com.velbevik.model.GuideQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.fragment.dialog.AncillaryCleaner;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKBoundingBox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.mapsforge.geo.GeoCoordinate;

/**
 * Serializable, so a loaded instance can be stored as a whole by SettingsManager.setCurrentBounds
 * and handed back later by loadSelected.
 */
public class BoundingBox implements Serializable {

    /**
     * The four bounds are public and mutable; getCenter caches its midpoint, so changing them
     * after the first getCenter call does not move the center.
     */
    public double maxLatitude;
    public double minLatitude;

    public double maxLongitude;
    public double minLongitude;

    /**
     * Read from the CITY_ID column by fromCursor, and the only field that equals compares.
     */
    public int cityId;
    /**
     * Used by getTile whenever tile is blank.
     */
    public String fallbackTile;
    /**
     * Rounded up to a whole level from the stored double in fromCursor.
     */
    public int minZoom;

    public int maxZoom;

    /**
     * These two flags are set from ZMODELTYPE by fromCursor; a row that is neither city nor
     * city_area counts as a guide, which is why isGuide starts as true.
     */
    public boolean isCityArea = false;

    public boolean isGuide = true;
    
    /**
     * Filled from CITYAREA_zparentregion, the city that a city-area row belongs to.
     */
    public int parentRegion;
    
    /**
     * Either read from the row's center columns or computed on demand by getCenter.
     */
    private GeoCoordinate center;
    /**
     * Read from ZBOUNDINGBOX_TILE; getTile replaces a blank value with fallbackTile.
     */
    private String tile;

    /**
     * Default constructor
     */
    public BoundingBox() {
    }

    /**
     * Argument order is min then max latitude, then min then max longitude, unlike the field
     * declaration order.
     */
    public BoundingBox(double minLat, double maxLat, double minLon, double maxLon) {
        minLatitude = minLat;
        maxLatitude = maxLat;
        minLongitude = minLon;
        maxLongitude = maxLon;
    }

    /**
     * The bottom-right corner gives the minimum latitude and maximum longitude, the top-left the
     * maximum latitude and minimum longitude, mirroring getBounds.
     */
    public BoundingBox(SKBoundingBox box) {
        this(box.getBottomRight().getLatitude(), box.getTopLeft().getLatitude(), box
                .getTopLeft().getLongitude(), box.getBottomRight().getLongitude());
    }

    /**
     * org.json optDouble yields NaN for a missing key; with a NaN bound hasArea is false, so
     * getCenter then returns null.
     */
    public BoundingBox(JSONObject guide) {
        this(guide.optDouble("lat_min"), guide.optDouble("lat_max"), guide.optDouble("lon_min"), guide.optDouble("lon_max"));
    }

    /**
     * Scans every coordinate once and keeps the running smallest latitude in north, largest in
     * south, smallest longitude in west and largest in east. The sentinels lie outside valid
     * degree ranges, so the first point replaces all four. The result is built from (south, west)
     * and (north, east), that is (largest latitude, smallest longitude) then (smallest latitude,
     * largest longitude), the same corner order getBounds uses. An empty list returns the
     * sentinels unchanged.
     */
    public static SKBoundingBox fromCoordinates(List<SKCoordinate> contour) {
        double north = 10000, south = -10000, west = 10000, east = -1000;
        SKCoordinate coordinate;
        for (int i = 0; i < contour.size(); i++) {
            coordinate = contour.get(i);
            double lat = coordinate.getLatitude();
            north = Math.min(north, lat);
            south = Math.max(south, lat);
            double lon = coordinate.getLongitude();
            west = Math.min(west, lon);
            east = Math.max(east, lon);
        }
        return new SKBoundingBox(GeoCoordinate.fromDegrees(south, west), GeoCoordinate.fromDegrees(north, east));
    }

    /**
     * A null database is ignored.
     */
    public static void resetMainCity(Database database) {
        if (database == null) {
            return;
        }
        // Clearing the main cities, clearing the guide's main city and resetting the user profile
        // run inside one transaction, so they are applied together.
        try {
            database.beginTransaction();
            City.clearMainCities(database);
            GuideQueries.updateMainCity(null, database);
            // The cast picks the setUserProfile overload that takes a Currency2.
            SettingsManager.fromContext(database.context).setUserProfile((Currency2) null);
        } catch (Throwable e) {
            // Any failure, including an Error, is reported but not rethrown.
            AndroidUtils.reportException(e, false);
        } finally {
            // The transaction is ended and the database closed in every case, so the passed
            // instance is closed once this method returns.
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Loads the bounding box that represents the guide with the given SKU and returns null when
     * there is no match or the query fails.
     */
    public static BoundingBox loadBySku(String guideSKU, Database database) {
        BoundingBox boundingBox = null;
        Cursor cursor = null;
        try {
            // The single placeholder binds guideSKU. The joins pick the language to use (the
            // user's language when the guide's language configuration contains it, otherwise the
            // default language). The WHERE then selects by the guide's filters: the main city area
            // whose parent city belongs to the guide, else the main city whose parent belongs to
            // the guide, else the guide's own box.
            String sql = " SELECT " + TripQueries.joinColumns(ColumnSet.boundingBoxColumns) + " FROM ZBOUNDINGBOX " +
                    " LEFT JOIN zguide ON zguide.zsku=? " +
                    "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                    " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
                    " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                    " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    SqlFragments.cityJoin("ZBOUNDINGBOX.ZMODELID") + SqlFragments.cityAreaJoin("ZBOUNDINGBOX.ZMODELID") +
                    " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' " +
                    " and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE " +
                    " and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID " +
                    " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip " +
                    " WHERE  ZBOUNDINGBOX.ZMODELID>0 " +
                    " AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN CITYAREA.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city_area' AND CITYPARENT.zguide=zguide.zidmtrip " +
                    " ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN CITY.zismain=1 AND ZBOUNDINGBOX.zmodeltype='city' AND CITYPARENT.zguide=zguide.zidmtrip " +
                    " ELSE zguide.zidmtrip=ZBOUNDINGBOX.zmodelid AND ZBOUNDINGBOX.zmodeltype='guide' END  end) ";

            cursor = database.rawQuery(sql, new String[]{guideSKU});
            // Only the first row is used, since the query has no ORDER BY; any further matches are
            // ignored.
            if (cursor != null && cursor.moveToFirst()) {
                boundingBox = fromCursor(cursor);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return boundingBox;
    }

    /**
     * Builds an instance from one row of ColumnSet.boundingBoxColumns, looked up by aliased column
     * names such as ZBOUNDINGBOX_ZMINZOOM. The cursor must already be on a row.
     */
    private static BoundingBox fromCursor(Cursor cursor) {
        BoundingBox boundingBox = new BoundingBox();
        // The model type comparisons ignore case, so "City" and "city" are treated alike.
        boolean isCity = "city".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX"
                + "_ZMODELTYPE")));
        boundingBox.isCityArea = "city_area".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX"
                + "_ZMODELTYPE")));
        boundingBox.isGuide = !isCity && !boundingBox.isCityArea;
        boundingBox.cityId = cursor.getInt(cursor.getColumnIndex("CITY_ID"));
        // minZoom is rounded up to a whole number; for example, 12.2 becomes 13.
        boundingBox.minZoom = new BigDecimal(cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMINZOOM")))
                .setScale(0, BigDecimal.ROUND_CEILING).intValue();
        // maxZoom is rounded up to one decimal and then truncated by intValue; for example, 17.25
        // becomes 17.3 and then 17.
        boundingBox.maxZoom = new BigDecimal(cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMAXZOOM")))
                .setScale(1, BigDecimal.ROUND_CEILING).intValue();
        Double cLat = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE"));
        double center_lat = cLat != null ? cLat : -500;
        Double cLon = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE"));
        double center_lon = cLon != null ? cLon : -500;
        // -500 marks a missing center; only when both parts are present is center set from the
        // row, otherwise getCenter derives it from the bounds.
        if (center_lat != -500 && center_lon != -500) {
            boundingBox.center = new GeoCoordinate(center_lat, center_lon);
        }
        boundingBox.maxLatitude = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMAXLATITUDE"));
        boundingBox.maxLongitude = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMAXLONGITUDE"));
        boundingBox.minLatitude = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMINLATITUDE"));
        boundingBox.minLongitude = cursor.getDouble(cursor.getColumnIndex("ZBOUNDINGBOX_ZMINLONGITUDE"));
        boundingBox.tile = cursor.getString(cursor.getColumnIndex("ZBOUNDINGBOX_TILE"));
        boundingBox.parentRegion = cursor.getInt(cursor.getColumnIndex("CITYAREA_zparentregion"));
        return boundingBox;
    }

    /**
     * Fallback when no city area of the guide is marked as main: marks the first city area (by name) as main.
     */
    public static void markMainCity(String guideSKU, String defaultRegionSku, Database database) {
        // The update only runs when no city area of the given region type under the guide's city
        // is already main. It then marks the city area whose parent is the guide's city and which
        // comes first by zname among that guide's city areas.
        String sql = " update zcity set zismain=1" +
                " WHERE " +
                "" +

                " (SELECT cityarea.zidmtrip FROM zguide LEFT JOIN zregiontype ON zregiontype" +
                ".zsku=? " +
                " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip " +
                " LEFT JOIN zcity cityarea ON cityarea.zparentregion=zcity.zidmtrip " +
                " AND zregiontype.zidmtrip=cityarea.zregiontype " +
                " WHERE " +
                " cityarea.zismain=1 " +
                " AND zguide.zsku = ? " +
                " limit 1 ) is null " +

                " AND zparentregion =( SELECT zcity.zidmtrip FROM zguide LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip WHERE zguide.zsku = ? " +
                " limit 1 " +
                " ) " +

                " AND zidmtrip = " +
                "(SELECT cityarea.zidmtrip FROM zguide " +
                " LEFT JOIN zregiontype ON zregiontype.zsku=? " +
                " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip " +
                " LEFT JOIN zcity cityarea ON cityarea.zparentregion=zcity.zidmtrip" +
                " AND zregiontype.zidmtrip=cityarea.zregiontype " +
                " WHERE " +
                " zguide.zsku = ? " +
                " order by cityarea.zname " +
                " limit 1) ";
        // The five arguments follow the placeholders in order: region SKU, guide SKU, guide SKU,
        // region SKU, guide SKU. Unlike the loaders there is no try block, so SQL errors reach the
        // caller.
        database.execSQL(sql, new String[]{defaultRegionSku, guideSKU, guideSKU, defaultRegionSku, guideSKU});

    }

    /**
     * Finds the bounding box that contains the location and matches the selected guide's filter
     * level, and falls back to loadSelected when the location is null or invalid, nothing matches,
     * or the query fails.
     */
    public static BoundingBox loadAtLocation(GeoCoordinate location, Database database) {
        BoundingBox res = null;
        try {
            if (location != null && location.isValid()) {
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();
                // Coordinates are written into the SQL text as decimal literals. Minimum bounds
                // are exclusive and maximum bounds inclusive; for example, latitude 45.0 is
                // outside a box whose ZMINLATITUDE is 45.0 but inside one whose ZMAXLATITUDE is
                // 45.0.
                String query = " ZBOUNDINGBOX.ZMODELID>0 "
                        + " AND " + latitude + " > ZBOUNDINGBOX" +
                        ".ZMINLATITUDE AND " + latitude + " <= ZBOUNDINGBOX.ZMAXLATITUDE" +
                        " AND " + longitude + " > ZBOUNDINGBOX" +
                        ".ZMINLONGITUDE AND "
                        + longitude + " <= ZBOUNDINGBOX.ZMAXLONGITUDE AND " +
                        " ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN" +
                        " ZBOUNDINGBOX" +
                        ".zmodeltype='city_area'" +
                        " ELSE " + " CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN ZBOUNDINGBOX" +
                        ".zmodeltype='city' else ZBOUNDINGBOX" +
                        ".zmodeltype='guide' END " +
                        " END) ";

                // When several boxes contain the point, the one with the lowest city-area position
                // (or city position without the city-area filter) is taken, because
                // queryBoundingBox uses only the first row.
                res = queryBoundingBox(query,
                        "    ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN cityarea" +
                                ".zposition ELSE city.zposition END ) " + " asc ", database);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(null);
        }

        // The fallback also covers the query-failure case, since res is still null after the
        // catch.
        return res != null ? res : loadSelected(database);
    }

    /**
     * Runs a query over ZBOUNDINGBOX joined to the selected guide, language, city, city area and
     * translations, with the caller's WHERE and ORDER BY text, and returns the first row or null.
     */
    private static BoundingBox queryBoundingBox(String where, String order_by, Database
            database) {

        BoundingBox.class.getName();
        new Diagnostics();
        BoundingBox bb = null;
        Cursor cursor = null;
        try {

            // Here the CITY join is written inline: a city or city-area row matches its own city
            // id, while a guide row matches the city whose zguide is the guide id. The order_by
            // argument may be null, as loadSelected passes.
            cursor = database.query(
                    "ZBOUNDINGBOX",
                    " left join zguide on zguide.zisselected=1  " +
                            "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                            " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
                            " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
                            " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                            " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                            " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                            SqlFragments.cityAreaJoin("ZBOUNDINGBOX.ZMODELID") +
                            "left join zregiontype CITYregiontype on CITYregiontype.zsku='guide' " +
                            " left join ZCITY CITY on (ZBOUNDINGBOX.ZMODELID=CITY.zidmtrip and CITY.ZREGIONTYPE = CITYregiontype.ZIDMTRIP and ZBOUNDINGBOX.zmodeltype!='guide')" +
                            " or (ZBOUNDINGBOX.ZMODELID=CITY.zguide and ZBOUNDINGBOX.zmodeltype='guide'   ) " +
                            " left join ZTRANSLATION CITYTRANSLATION on CITYTRANSLATION.ZMODELTYPE='city' " +
                            " and CITYTRANSLATION.zlanguage=LANGUAGE.ZCODE " +
                            " and CITY.zidmtrip=CITYTRANSLATION.ZMODELID " +
                            " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' " +
                            " and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE " +
                            " and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID " +
                            " left join ZCITY CITYPARENT on CITYAREA.zparentregion=CITYPARENT.zidmtrip ",
                    ColumnSet.boundingBoxColumns,
                    where,
                    null, order_by);

            // Only the first row is read; callers rely on order_by or a LIMIT to decide which one
            // that is.
            if (cursor != null && cursor.moveToNext()) {
                bb = fromCursor(cursor);
            }

        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return bb;
    }

    /** Forgets the cached bounds, so the next loadSelected queries them again. */
    public static void clearCache(Database database) {
        // Stores null, which loadSelected treats as a cache miss.
        SettingsManager.fromContext(database.context).setCurrentBounds(null);
    }

    /**
     * Returns the cached bounds when present; otherwise it queries them and caches the result. A
     * null result is also stored, but the null check means it is queried again on the next call.
     */
    public static BoundingBox loadSelected(Database database) {
        BoundingBox result = SettingsManager.fromContext(database.context).getCurrentBounds();
        if (null != result) {
            return result;
        }

        AppSettings.getInstance(database.context);
        String category = AppSettings.getAppNameLower();
        // For the ghost_city app name, or when the name is blank, the Destination row keyed by the
        // legacy category id is used instead of the selected guide.
        if ("ghost_city".equalsIgnoreCase(category) || AppUtils.isBlank(category)) {
            // The limit is part of the WHERE text because queryBoundingBox receives no ORDER BY
            // here.
            result = queryBoundingBox(" ZBOUNDINGBOX.ZMODELID =" + AppSettings
                            .getLegacyCategoryId(database.context)
                            + " AND ZBOUNDINGBOX.ZMODELTYPE='Destination' LIMIT 1 ",

                    null, database
            );

        } else {
            // Otherwise the selected guide's own box is used, regardless of its city filters.
            result = loadSelectedGuide(database);
        }

        SettingsManager.fromContext(database.context).setCurrentBounds(result);
        return result;
    }

    /**
     * Loads the box of the guide with zisselected=1 whose model type is guide, ignoring the city
     * and city-area filters; returns null when there is none or the query fails.
     */
    public static BoundingBox loadSelectedGuide(Database database) {
        BoundingBox boundingBox = null;
        Cursor cursor = null;
        try {
            String sql = " SELECT " + TripQueries
                    .joinColumns(ColumnSet.boundingBoxColumns) + " FROM ZBOUNDINGBOX " +
                    " left join zguide on zguide.zisselected=1  " +
                    "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                    " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
                    " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                    " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    SqlFragments.cityJoin("ZBOUNDINGBOX.ZMODELID") + SqlFragments.cityAreaJoin("ZBOUNDINGBOX.ZMODELID") +
                    " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' " +
                    " and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE " +
                    " and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID " +
                    " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip " +
                    " WHERE  ZBOUNDINGBOX.ZMODELID>0 " +
                    " and  zguide.zidmtrip=ZBOUNDINGBOX.zmodelid " +
                    " AND ZBOUNDINGBOX.zmodeltype='guide'";

            // No arguments are bound; the selected guide is found through zisselected in the join.
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                boundingBox = fromCursor(cursor);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return boundingBox;
    }

    /**
     * Center of the selected area, or null if there is none.
     */
    public static GeoCoordinate selectedCenter(Database database) {
        BoundingBox current = loadSelectedArea(database);
        return current != null ? current.getCenter() : null;
    }

    /**
     * Loads the box for the selected guide at the level its filters choose: the main city area
     * whose parent city belongs to the guide, else the main city, else the guide's own box.
     * Returns null when there is none or the query fails.
     */
    public static BoundingBox loadSelectedArea(Database database) {

        BoundingBox boundingBox = null;
        Cursor cursor = null;
        try {
            // Same joins as loadBySku, but the guide is found by zisselected=1 rather than by SKU.
            // The city branch here does not require the parent city to belong to the guide.
            String sql = " SELECT " + TripQueries.joinColumns(ColumnSet.boundingBoxColumns) + " FROM ZBOUNDINGBOX " +
                    " left join zguide on zguide.zisselected=1  " +
                    "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                    " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
                    " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                    " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    SqlFragments.cityJoin("ZBOUNDINGBOX.ZMODELID") + SqlFragments.cityAreaJoin("ZBOUNDINGBOX.ZMODELID") +
                    " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' " +
                    " and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE " +
                    " and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID " +
                    " LEFT JOIN ZCITY CITYPARENT ON CITYAREA.zparentregion=CITYPARENT.zidmtrip " +
                    " WHERE  ZBOUNDINGBOX.ZMODELID>0 " +
                    " AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN CITYAREA.zismain=1 AND" +
                    " ZBOUNDINGBOX" +
                    ".zmodeltype='city_area' AND CITYPARENT.zguide=zguide.zidmtrip " +
                    " ELSE " +

                    " CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN CITY.zismain=1 AND" +
                    " ZBOUNDINGBOX" +
                    ".zmodeltype='city' " +

                    " ELSE zguide.zidmtrip=ZBOUNDINGBOX.zmodelid" + " AND ZBOUNDINGBOX" +
                    ".zmodeltype='guide' END " +

                    " end) ";

            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                boundingBox = fromCursor(cursor);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return boundingBox;

    }

    /**
     * Returns the stored center when present; otherwise it computes the midpoint once and caches
     * it. For example, latitudes 10 to 20 and longitudes 4 to 8 give (15, 6). Returns null when
     * hasArea is false and no center was stored.
     */
    public final GeoCoordinate getCenter() {
        if (null == center && hasArea()) {
            center = new GeoCoordinate(
                    minLatitude + (maxLatitude - minLatitude) / 2,
                    minLongitude + (maxLongitude - minLongitude) / 2);
        }
        return center;
    }

    /**
     * Strict comparisons: a box with equal minimum and maximum on either axis, an inverted box, or
     * one with a NaN bound has no area.
     */
    private boolean hasArea() {
        return minLatitude < maxLatitude && minLongitude < maxLongitude;
    }

    /**
     * Check if location is covered by one or more bounding boxes
     */
    public static boolean isLocationCovered(Database database, Location location) {
        boolean valid = MapUtils.isValidCoordinate(location
                .getLatitude(), location.getLongitude());
        if (!valid) {
            return valid;
        }
        Cursor cr = null;
        try {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            // Counts rows of any model type, with exclusive minimum bounds and inclusive maximum
            // bounds, matching containsCoordinates.
            String query = " SELECT count(z_pk) FROM ZBOUNDINGBOX WHERE "
                    + latitude + " > ZMINLATITUDE AND "
                    + latitude + " <= ZMAXLATITUDE "
                    + " AND " + longitude + " > ZMINLONGITUDE AND "
                    + longitude + " <= ZMAXLONGITUDE";

            cr = database.rawQuery(query, null);
            if (cr != null && cr.moveToFirst()) {
                // valid is already true at this point, so only the count decides; a count of one
                // or more means the location is covered.
                return cr.getInt(0) > 0 && valid;
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cr);
        }
        // Reached when the cursor is null or empty, or the query failed.
        return false;
    }

    /**
     * Inserts a Destination row for the given package and model id and returns true when the
     * insert returned a positive row id.
     */
    public static boolean insertPackage(BoundingBox boundingBox, String packageName, int id,
                                        Database
                                                database) {

        ContentValues values = new ContentValues();

        long insert = -1;

        try {

            values.put("ZMAXLATITUDE", boundingBox.maxLatitude);
            values.put("ZMINLATITUDE", boundingBox.minLatitude);
            values.put("ZMAXLONGITUDE", boundingBox.maxLongitude);
            values.put("ZMINLONGITUDE", boundingBox.minLongitude);

            GeoCoordinate center = boundingBox.getCenter();

            // The center columns are filled only when getCenter has a value, either stored or
            // derived from a box with area.
            if (center != null) {
                values.put("ZCENTERLATITUDE", center.getLatitude());
                values.put("ZCENTERLONGITUDE", center.getLongitude());
            }
            // Every row written here gets minimum zoom 19 and maximum zoom 1, regardless of the
            // box size.
            values.put("ZMINZOOM", 19.0F);
            values.put("ZMAXZOOM", 1.0F);

            values.put("ZMAPPACKAGE", packageName);

            values.put("ZMODELID", id);
            values.put("ZMODELTYPE", "Destination");

            insert = database.insert("ZBOUNDINGBOX", values);

        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }


        // Stays false when the insert threw, because insert keeps its initial -1.
        return insert > 0;
    }


    /**
     * Tells whether a Destination row exists for the model id and map package. The id is written
     * into the SQL and the package is bound, so the package may hold any text.
     */
    public static boolean hasDestination(String bbPackage, int id, Database database) {

        Cursor query = null;
        try {
            query = database.rawQuery(" SELECT ZBOUNDINGBOX.ZIDMTRIP FROM ZBOUNDINGBOX WHERE ZMODELTYPE='Destination' AND ZMODELID = " + id + " AND ZMAPPACKAGE = ?", new String[]{bbPackage});
            if (query != null) {
                // moveToFirst is true exactly when at least one row matched.
                return query.moveToFirst();
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(query);
        }
        return false;
    }

    /**
     * Same row as insertPackage but without ZMAPPACKAGE, so hasDestination, which filters by
     * package, does not match rows written here.
     */
    public static boolean insertDestination(BoundingBox boundingBox, int id, Database database) {
        ContentValues insert = new ContentValues();
        long rowId = -1;
        try {
            insert.put("ZMAXLATITUDE", boundingBox.maxLatitude);
            insert.put("ZMINLATITUDE", boundingBox.minLatitude);
            insert.put("ZMAXLONGITUDE", boundingBox.maxLongitude);
            insert.put("ZMINLONGITUDE", boundingBox.minLongitude);

            GeoCoordinate center = boundingBox.getCenter();
            if (null != center) {
                insert.put("ZCENTERLATITUDE", center.getLatitude());
                insert.put("ZCENTERLONGITUDE", center.getLongitude());
            }

            insert.put("ZMINZOOM", 19.0F);
            insert.put("ZMAXZOOM", 1.0F);

            insert.put("ZMODELID", id);
            insert.put("ZMODELTYPE", "Destination");
            rowId = database.insert("ZBOUNDINGBOX", insert);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        // False both when the insert failed and when it threw.
        return rowId > 0;
    }

    /**
     * Calcola il guideSku a cui appartiene il waypoint con le coordinate specificate
     */
    public static String findGuideSku(double lat, double longi, Database database) {
        BoundingBox.class.getName();
        new Diagnostics();
        Cursor cursor = null;

        try {


            // The first box containing the point is taken, with exclusive minimum and inclusive
            // maximum bounds. The guide join only matches guide rows, so the SKU comes from zguide
            // when that first box is a guide box.
            String query = " SELECT zguide.zsku " +
                    " FROM ZBOUNDINGBOX " +
                    " LEFT JOIN zguide ON zguide.zidmtrip=ZBOUNDINGBOX.ZMODELID " +
                    " AND ZBOUNDINGBOX.zmodeltype='guide' " +
                    " WHERE " + lat + " > ZBOUNDINGBOX.ZMINLATITUDE " +
                    " AND " + lat + " <= ZBOUNDINGBOX.ZMAXLATITUDE " +
                    " AND " + longi + " > ZBOUNDINGBOX.ZMINLONGITUDE " +
                    " AND " + longi + " <= ZBOUNDINGBOX.ZMAXLONGITUDE " +
                    " LIMIT 1 ";

            cursor = database.rawQuery(query, null);
            // Returns "" when no box contains the point or the cursor is null, and also after an
            // exception.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : "";
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return "";
    }


    /**
     * Builds one GuideEntry per bounding box of the selected guide that has maximum bounds. The
     * rows are the guide's city areas, its cities or its own box, depending on its filters. With
     * filterTopTen the guide's own box is added to them.
     */
    public static ArrayList<AncillaryCleaner.GuideEntry> loadGuideList(boolean filterTopTen, Database database) {

        ArrayList<AncillaryCleaner.GuideEntry> tiles = new ArrayList<>();
        Cursor cr = null;
        try {

            // When filterTopTen is true, this OR branch is placed before the filter CASE so the
            // guide's own box passes alongside the filtered city or city-area rows.
            String inner_where_guide = (filterTopTen ? " ZBOUNDINGBOX.zmodeltype = 'guide' " +
                    " and ZBOUNDINGBOX.zmodelid=zguide.zidmtrip OR " : "");

            // Ordering: with the city-area filter the guide's own box comes first. Then top-ten
            // boxes come before the others, then boxes by city-area or city position, and finally
            // by tile name.
            String query = " SELECT " + TripQueries.joinColumns(ColumnSet.boundingBoxColumns) +
                    " FROM ZBOUNDINGBOX " +
                    " left join zguide on zguide.zisselected=1  " +
                    "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                    " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
                    " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                    " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    SqlFragments.cityAreaJoin("ZBOUNDINGBOX.ZMODELID") +
                    SqlFragments.cityJoin("ZBOUNDINGBOX.ZMODELID") +
                    " left join ZTRANSLATION GUIDETRANSLATION on GUIDETRANSLATION.ZMODELTYPE='guide' " +
                    " and GUIDETRANSLATION.zlanguage=LANGUAGE.ZCODE " +
                    " and zguide.zidmtrip=GUIDETRANSLATION.ZMODELID " +
                    " WHERE " +
                    " zguide.zidmtrip>0 " +
                    " AND ZBOUNDINGBOX.ZMAXLATITUDE NOT NULL " +
                    " AND ZBOUNDINGBOX.ZMAXLONGITUDE NOT NULL " +
                    " AND ( " + inner_where_guide +
                    "  CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN " +
                    " ZBOUNDINGBOX.zmodeltype ='city_area' " +
                    " and CITYAREA.zparentregion=(" +
                    "select zidmtrip from zcity where zcity.zguide=zguide.zidmtrip" +
                    ")" +
                    " " +
                    " ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN " +
                    " ZBOUNDINGBOX.zmodeltype ='city' " +
                    " and CITY.zguide=zguide.zidmtrip " +
                    " ELSE ZBOUNDINGBOX.zmodeltype ='guide' " +
                    " END " +
                    " END " +
                    ") " +
                    " ORDER BY  CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 " +
                    "and ZBOUNDINGBOX.zmodeltype =='guide" +
                    "'  then 1 else 2 end asc , ZBOUNDINGBOX.zistopten" +
                    " DESC " +
                    " ,(CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 " +
                    " THEN cityarea.zposition " +
                    " ELSE city.zposition " +
                    " END) ASC  , ZBOUNDINGBOX_TILE  ASC ";

            cr = database.rawQuery(query, null);
            // The flag is narrowed after the SQL is built. The query therefore uses the caller's
            // value, while the free decision below also requires the free-guide-v4 preference.
            filterTopTen = AppPreferences.isFreeGuideV4(database.context) && filterTopTen;
            if (cr != null) {
                // Resets the cursor to before the first row so that the moveToNext loop starts at
                // row one.
                cr.moveToPosition(-1);
            }
            boolean firstMainCity = false;
            while (cr != null && cr.moveToNext()) {

                int modelId = cr.getInt(cr.getColumnIndex("ZBOUNDINGBOX_ZMODELID"));
                String modelType = cr.getString(cr.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE"));
                boolean topTen = cr.getInt(cr.getColumnIndex("ZBOUNDINGBOX_ZISTOPTEN")) == 1;
                String tile = cr.getString(cr.getColumnIndex("ZBOUNDINGBOX_TILE"));

                // Without the top ten filter only the first main city is free
                boolean free;
                // When the narrowed flag is false, only the first row whose ZISMAIN_ZCITY is 1 is
                // free. When it is true, guide rows are free; for example, with the flag on, a
                // guide row and two city rows give one free entry.
                if (!filterTopTen && !firstMainCity && cr.getInt(cr.getColumnIndex("ZISMAIN_ZCITY")) == 1) {
                    firstMainCity = true;
                    free = true;
                } else {
                    free = (filterTopTen && "guide".equalsIgnoreCase(modelType));
                }
                boolean isCity = "city".equalsIgnoreCase(modelType);
                boolean isGuide = "guide".equalsIgnoreCase(modelType);
                double center_lat = cr.getDouble(cr.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE"));
                double center_lon = cr.getDouble(cr.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE"));
                GeoCoordinate center = new GeoCoordinate(center_lat, center_lon);

                double zoom = cr.getDouble(cr.getColumnIndex("ZBOUNDINGBOX_ZMINZOOM"));
                BigDecimal bdZoom = new BigDecimal(zoom);
                // The minimum zoom is rounded up to a whole level; for example, 11.3 becomes 12.
                int zZoom = bdZoom.setScale(0, BigDecimal.ROUND_CEILING).intValue();

                // modelId is passed for two constructor arguments.
                AncillaryCleaner.GuideEntry guideEntry = new AncillaryCleaner.GuideEntry(
                        topTen,
                        tile, modelId, modelId,
                        free,
                        isCity, isGuide, center, zZoom);
                tiles.add(guideEntry);

            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cr);
        }

        // Empty when the query fails or matches nothing; entries added before a failure are still
        // returned.
        return tiles;
    }

    /**
     * Verifica che la coordinata  sia compresa nel bounding box
     */
    public final boolean containsPoint(GeoCoordinate toCheck) {
        // A null coordinate gives false; otherwise the result is that of containsCoordinates.
        boolean res = false;
        if (toCheck != null) {
            double latitude = toCheck.getLatitude();
            double longitude = toCheck.getLongitude();
            res = containsCoordinates(latitude, longitude);
            if (res) {
                return res;
            }
        }
        return res;
    }

    /**
     * An invalid coordinate gives false. Minimum bounds are exclusive and maximum bounds
     * inclusive; for example, with latitudes 10 to 20, latitude 10 is outside and latitude 20 is
     * inside.
     */
    public final boolean containsCoordinates(double latitude, double longitude) {
        boolean valid = MapUtils
                .isValidCoordinate(latitude, longitude);
        if (!valid) {
            return valid;
        }
        boolean cond = this.minLatitude < latitude
                && this.maxLatitude >= latitude
                && this.minLongitude < longitude
                && this.maxLongitude >= longitude;

        return cond;

    }

    @Override
    public boolean equals(Object obj) {
        // Only cityId is compared, so boxes with different bounds but the same cityId are equal.
        // Boxes made by the constructors all have cityId 0 and are equal to each other.
        return
                (obj instanceof BoundingBox) &&
                        (((BoundingBox) obj).cityId == this.cityId);
    }

    @Override
    public String toString() {

        // Prints the minimum latitude unlabelled, followed by the labelled maximum latitude and
        // the longitude bounds, in that order.
        return minLatitude + " latmax " + maxLatitude +
                " lonmin " + minLongitude + " lonmax " + maxLongitude;
    }

    public final String getTile() {
        // A blank tile is replaced by fallbackTile and the replacement is kept, so a later change
        // to fallbackTile has no effect once this has run.
        if (AppUtils.isBlank(tile)) {
            tile = fallbackTile;
        }
        return tile;
    }

    /**
     * Unlike containsCoordinates, every bound here is inclusive and there is no coordinate
     * validity check; a null location gives false.
     */
    public final boolean containsLocation(Location location) {
        if (location == null) {
            return false;
        }
        boolean res = this.minLatitude <= location.getLatitude()
                && this.maxLatitude >= location.getLatitude()
                && this.minLongitude <= location.getLongitude()
                && this.maxLongitude >= location.getLongitude();
        return res;
    }

    public final SKBoundingBox getBounds() {
        // The first corner is the top-left (maximum latitude, minimum longitude) and the second
        // the bottom-right (minimum latitude, maximum longitude), the order the SKBoundingBox
        // constructor above reads back.
        return new SKBoundingBox(GeoCoordinate.fromDegrees(maxLatitude, minLongitude),
                GeoCoordinate.fromDegrees(minLatitude, maxLongitude));
    }

}
