/*
 * Keeps the zismain flag on zcity rows in step with the selected guide, and looks up city SKUs and
 * display names for guides and POIs through raw SQL on the shared Database. Errors are reported
 * through AndroidUtils.reportException instead of thrown, and readers then return null, an empty
 * string or an empty list. Both writers reset the free-guide preference, and setMainCity also
 * clears the cached user profile that Currency2 fills with the selected city's currency, so the
 * next lookup queries it again.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.SettingsManager;

import java.util.ArrayList;

public final class City {

    /**
     * clear the main flag of cities outside the selected guide
     *
     */
    public static boolean clearMainCities(Database db) {
        try {
            AppPreferences.setFreeGuideV4(db.context, false);
            // With notifications on, a city keeps its flag when its parent region is a city of the
            // selected guide; otherwise only when it is such a city itself.
            if(SettingsManager.fromContext(db.context).notificationsEnabled) {
                // If the selected guide has no city-type city, the left join puts a NULL in the
                // subquery and NOT IN then matches no row, so nothing is cleared. If no guide is
                // selected, the subquery is empty and every row is cleared.
                db.execSQL(" update zcity set zismain=0 where zcity.zparentregion not in ( " +
                        " select zcity.zidmtrip" +
                        " from zguide " +
                        "  left join zregiontype on zregiontype.zsku= 'city' " +
                        "  left join zcity on zcity.zguide=zguide.zidmtrip and zregiontype.zidmtrip=zcity.zregiontype " +
                        "  where zguide.zisselected=1 )");
            }else{
                db.execSQL(" update zcity set zismain=0 where zidmtrip not in ( " +
                    " select zcity.zidmtrip" +
                    " from zguide " +
                    "  left join zregiontype on zregiontype.zsku= 'city' " +
                    "  left join zcity on zcity.zguide=zguide.zidmtrip and zregiontype.zidmtrip=zcity.zregiontype " +
                    "  where zguide.zisselected=1 " +
                    ")");
            }
        }catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }
        // Returns true even when the update failed and was reported.
        return true;
    }

    /**
     * clear last Main and set the given city as Main in db
     */
    public static boolean setMainCity(Database db, int cityID) {
        if(cityID<=0){ return false; }

        ContentValues cv = new ContentValues();
        boolean ok = false;
        try {
            cv.put("zismain", "0");
            // Clears zismain on the cities that the selected guide's bounding boxes point at. With
            // the city-area filter these are city_area boxes whose area lies under the guide's
            // city, with the city filter the city boxes of the guide's own cities, and otherwise
            // the guide-type box. Only boxes with non-null maximum coordinates count.
            db.update("zcity","zidmtrip IN (" +
                            "  SELECT CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN CITYAREA.zidmtrip else CITY .zidmtrip end " +
                            "  FROM ZBOUNDINGBOX " +
                            " LEFT JOIN zguide ON zguide.zisselected = 1 " +
                            " LEFT JOIN zregiontype CITYAREAregiontype ON CITYAREAregiontype.zsku =  'city_area' " +
                            " LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip = ZBOUNDINGBOX.ZMODELID " +
                            "  AND CITYAREA.ZREGIONTYPE = CITYAREAregiontype.ZIDMTRIP " +
                            " LEFT JOIN zregiontype CITYREGIONTYPE ON CITYREGIONTYPE.zsku =  'city' " +
                            " LEFT JOIN ZCITY CITY ON ZBOUNDINGBOX.ZMODELID = CITY.zidmtrip " +
                            "  AND CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP " +
                            " WHERE  zguide.zidmtrip > 0 " +
                            "   AND ZBOUNDINGBOX.ZMAXLATITUDE NOT NULL " +
                            "  AND ZBOUNDINGBOX.ZMAXLONGITUDE NOT NULL " +
                            "   AND ( " +
                            " CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1  THEN ZBOUNDINGBOX.zmodeltype = 'city_area' " +
                            "   AND CITYAREA.zparentregion = ( " +
                            " SELECT zidmtrip " +
                            " FROM zcity " +
                            " WHERE zcity.zguide = zguide.zidmtrip " +
                            " ) " +
                            " ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1  THEN ZBOUNDINGBOX.zmodeltype =  'city' " +
                            "   AND CITY.zguide = zguide.zidmtrip " +
                            " ELSE ZBOUNDINGBOX.zmodeltype = 'guide' " +
                            " END " +
                            " END " +
                            ") " +
                            ")", cv);

            // The given city is set after the clear, so it ends with zismain=1 even if the clear
            // matched it too.
            cv.put("zismain", "1");
            // True when at least one row has this id. It stays false if an earlier step threw.
            ok = db.update("zcity", "zidmtrip=" + cityID, cv) > 0;

            AppPreferences.setFreeGuideV4(db.context, false);
            // Clearing the cached profile makes Currency2.findByCurrentId query the currency of
            // the new main city.
            SettingsManager.fromContext(db.context).setUserProfile(null);
        }catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }
        return ok;
    }

    /**
     * get the city sku of the guide with the given sku
     */
    public static String getCitySku(Database db, String poiFromSku) {
        String sku = null;
        Cursor c = null;
        try {
            // Because of the left join, a guide with no city yields a row whose value is null, so
            // the result is null then and also when no guide has this sku.
            c = db.rawQuery(" SELECT zcity.ZSKU " +
                    " FROM zguide " +
                    " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip " +
                    " WHERE zguide.zsku= ? ", new String[]{poiFromSku});
            if (c != null && c.moveToFirst()) {
                sku = c.getString(0);
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return sku;
    }

    /**
     * A guide without cities gives a list holding one null. An unknown sku or an error gives an
     * empty list.
     */
    public static ArrayList<String> getCitySkus(Database db, String poiFromSku) {
        ArrayList<String> citiesSku = new ArrayList<>();
        Cursor c = null;
        try {
            c = queryCitySkus(db, poiFromSku);
            while (c != null && c.moveToNext()) {
                citiesSku.add(c.getString(0));
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return citiesSku;
    }

    /**
     * Returns the open cursor, or null on error. The caller owns it and must close it, as
     * getCitySkus does.
     */
    public static Cursor queryCitySkus(Database db, String poiFromSku) {
        Cursor c = null;
        try {
            c = db.rawQuery(" SELECT zcity.ZSKU" +
                            " FROM zguide" +
                            " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip" +
                            " WHERE zguide.zsku= ?" ,
                    new String[] {poiFromSku});
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }
        return c;
    }

    public static String getPoiName(Database db, int id) {
        Cursor c = null;
        String name = "";
        try {
            // The name follows the selected guide's filters: the city-area name with the city-area
            // filter, the city name with the city filter, and otherwise the guide name.
            // LANGUAGEDEFAULT comes from the default item of the guide's language config, or from
            // that of the first 'app' guide when the item has no language. LANGUAGE is the user's
            // language when its code appears in that config, and otherwise the default.
            c = db.rawQuery(" SELECT (" +
                            " CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN " + TripQueries.coalesceTwo("CITYAREATRANSLATION.zname", "city.zname") +
                            " ELSE " +
                            " CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN " + TripQueries.coalesceTwo("CITYTRANSLATION.zname", "city.zname") +
                            " ELSE " + TripQueries.coalesceTwo("GUIDETRANSLATION.zname", "zguide.zname") +
                            " END " +
                            " end" +
                            ") " + TripQueries.coalesceTwo("CITYAREATRANSLATION.zname", "city.zname") +
                            " FROM ZPOI " +
                            " left join zguide on zguide.zisselected=1 " +
                            " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +

                            " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " or  ZLANGUAGECONFITEM.ZLANGUAGE is null " +
                            " and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                            " select ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " from ZLANGUAGECONFITEM " +
                            " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF " +
                            " from zguide " +
                            " where  zguide.zguidetype = 'app' " +
                            " limit 1 " +
                            " ) " +
                            " limit 1" +
                            " ) " +

                            " left join ZLANGUAGE LANGUAGE on case when " +
                            " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
                            " AND ul. zcode == ( " +
                            " SELECT zlanguage.zcode" +
                            " FROM ZLANGUAGECONFITEM " +
                            " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode" +
                            " ) LIMIT 1 " +
                            " ) ==1 " +
                            " then LANGUAGE.ZUSERLANGUAGE =1 " +
                            " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +

                            SqlFragments.cityJoin("ZPOI.ZCITY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +

                            " WHERE ZPOI.z_pk=" + id
                    , null);

            // Stays the empty string when no POI has this id.
            if (c != null && c.moveToFirst()) name = c.getString(0);

        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return name;
    }

    public static String getGuideName(Database db) {
        String name = "";
        Cursor c = null;
        try {

            // The value is built from the ZSKU columns of the selected guide's city-type city and
            // of the guide itself. It stays empty when no guide is selected.
            c = db.rawQuery( " SELECT " + TripQueries.coalesceTwo("zcity.ZSKU", "zguide.ZSKU") +
                            " FROM zguide" +
                            " LEFT JOIN zregiontype ON zregiontype.zsku='city'" +
                            " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=zcity.zregiontype" +
                            " WHERE zguide.zisselected=1 "
                    , null);

            if (c != null && c.moveToFirst()) name = c.getString(0);

        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }

        return name;
    }

    /**
     * The only instance state. equals compares just this id.
     */
    public int id;

    @Override
    public final boolean equals(Object o) {
        return ((o instanceof City) && ((City) o).id==id);
    }
}
