/*
 * Reads and updates guide rows in the app's SQLite store and the city, trip, POI, picture and
 * language rows tied to them. Nearly every read is keyed either by the one guide flagged
 * zisselected=1 or by an explicit sku, so that flag is the shared state most methods depend on.
 * activateGuide moves that flag and then the main-city and main-trip flags inside one transaction.
 * deleteGuideData removes a guide's content in dependency order. The getPublicItem chain rotates
 * through advertising pictures, storing its position in AppPreferences between calls. Reads report
 * exceptions through AndroidUtils and return a default value instead of throwing.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.dao.entity.query.CityFilterQuery;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;

import java.util.ArrayList;
import java.util.Locale;

public class GuideQueries {

    /**
     * Collects every distinct sku in zguide in the order the cursor returns them; an exception is
     * reported and the list built so far is returned, so callers get an empty list rather than
     * null on failure.
     */
    public static ArrayList<String> listSkus(Database db) {
        ArrayList<String> skus = new ArrayList<String>();
        Cursor c = null;
        try {
            c = db.rawQuery("select distinct zguide.zsku from zguide ", (String[]) null);
            while (c != null && c.moveToNext()) {
                skus.add(c.getString(0));
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return skus;
    }

    /**
     * Returns "" when no guide is selected or the query fails; with several selected rows only the
     * first cursor row is used.
     */
    public static String getSelectedName(boolean translated, Database db) {
        String name = "";
        Cursor c = null;
        try {
            // The translated path is a separate query, so the untranslated query below only runs
            // when translated is false and always reads column 0.
            if (translated) return getSelectedTranslatedName(db);
            c = db.rawQuery(" SELECT zname FROM zguide"
                            + " where zisselected=1 "
                    , (String[]) null);
            if (c != null && c.moveToFirst()) {
                String value = c.getString(translated ? 1 : 0);
                name = value;
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return name;
    }

    /**
     * Resolves the selected guide's display name in a language chosen per guide. LANGUAGEDEFAULT
     * is the default language of the guide's own language configuration; when the guide's
     * configuration yields no language, it falls back to the default of the first 'app' guide's
     * configuration. LANGUAGE is the user's language when that language appears in the guide's
     * configuration, otherwise LANGUAGEDEFAULT. The guide translation in that language code is
     * then joined.
     */
    public static String getSelectedTranslatedName(Database db) {
        GuideQueries.class.getName();
        new Diagnostics();
        String name = "";
        Cursor c = null;
        try {
            // SQL AND binds tighter than OR, so the LANGUAGEDEFAULT join reads (config item exists
            // and language matches) or (config item language is null and language equals the app
            // guide's default). The first column comes from TripQueries.coalesceTwo over the
            // translated and the base zguide name.
            c = db.rawQuery(" SELECT " + TripQueries.coalesceTwo("GUIDETRANSLATION.zname", "zguide.zname")
                            + " FROM zguide "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                            + " and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                            + " select ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " from ZLANGUAGECONFITEM "
                            + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF "
                            + " from zguide "
                            + " where  zguide.zguidetype = 'app' "
                            + " limit 1 "
                            + " ) "
                            + " limit 1 ) "
                            + " left join ZLANGUAGE LANGUAGE on case when "
                            + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE "
                            + " ul.ZUSERLANGUAGE = 1 "
                            + " AND ul. zcode == ( "
                            + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                            + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
                            + " ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1 "
                            + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + " LEFT JOIN ZTRANSLATION GUIDETRANSLATION ON GUIDETRANSLATION.ZMODELTYPE='guide' AND GUIDETRANSLATION.ZMODELID=ZGUIDE.ZIDMTRIP "
                            + " AND GUIDETRANSLATION.zlanguage = LANGUAGE.ZCODE "
                            + " WHERE zguide.zisselected=1 "
                    , (String[]) null);
            // Only the first matching row is read; "" is kept when no guide is selected or the
            // query throws.
            if (c != null && c.moveToFirst()) {
                String value = c.getString(0);
                name = value;
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return name;
    }

    /**
     * Returns "" when no guide carries zisselected=1, and the first row's sku when several do.
     */
    public static String getSelectedSku(Database db) {
        String name = "";
        Cursor c = null;
        try {
            c = db.rawQuery(" SELECT ZSKU FROM zguide"
                            + " WHERE zguide.zisselected=1 "
                    , (String[]) null);
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return name;
    }

    /**
     * Lists language codes of the selected guide's language configuration, ordered by
     * zlanguage.zposition.
     */
    public static ArrayList<String> listSelectedLanguages(Database db) {
        ArrayList<String> langs = new ArrayList<String>();
        Cursor c = null;
        try {
            // Because both joins are LEFT joins and nothing filters on the code, a selected guide
            // without a configuration or with a dangling language reference adds a null entry to
            // the list.
            c = db.rawQuery(" select zlanguage.zcode from zguide"
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF  "
                    + " left join ZLANGUAGE  "
                    + " on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " where zguide.zisselected=1"
                    + " order by zlanguage.zposition  "
            , (String[]) null);
            while (c != null && c.moveToNext()) {
                langs.add(c.getString(0));
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return langs;
    }

    /**
     * Unlike listSelectedLanguages, this reads guides of type 'app' rather than the selected
     * guide, removes duplicates and skips null or empty codes.
     */
    public static ArrayList<String> listAppLanguages(Database db) {
        ArrayList<String> langs = new ArrayList<String>();
        Cursor c = null;
        try {
            // ifnull(code,'')!='' drops both null and empty codes in one test, so guides of type
            // 'app' with no language rows contribute nothing.
            c = db.rawQuery(" select distinct zlanguage.zcode from zguide"
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF  "
                    + " left join ZLANGUAGE  "
                    + " on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " where "
                    + " zguide.zguidetype='app' "
                    + " and ifnull(zlanguage.zcode,'')!=''"
                    + " order by zlanguage.zposition  "
            , (String[]) null);
            while (c != null && c.moveToNext()) {
                langs.add(c.getString(0));
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return langs;
    }

    /**
     * Delegates to activateGuide, so everything described there applies.
     */
    public static void selectGuide(String sku, Database db) {
        activateGuide(sku, db);
    }

    /**
     * Makes the guide with this sku the selected one and recomputes the main city and the main
     * trip inside one database transaction. The Trip cache is cleared first so no cached trip
     * survives the change of main trip.
     */
    public static void activateGuide(String sku, Database db) {
        Trip.clearCache();
        db.beginTransaction();
        // markSelected runs before updateMainCity; with a blank sku updateMainCity filters on
        // zisselected=1 and therefore reads whatever selection markSelected has just left.
        markSelected(sku, db);
        updateMainCity(sku, db);
        // Every trip loses its main flag first, so afterwards at most one trip, the one chosen
        // below, has zismain=1.
        db.execSQL(" update ztrip set zismain=0 WHERE zismain=1 ");
        ContentValues values = new ContentValues();
        // Picks the trip with the highest z_pk among non-template trips of the guide whose sku
        // matches. The template test admits a null zistemplate explicitly, since null!=1 alone
        // evaluates to null in SQL and would exclude those rows. When no trip matches, the
        // subquery is null and no trip becomes main.
        db.execSQL(
                "update ztrip set zismain=1 "
                        + " WHERE  z_pk= "
                        + " (select z_pk from ztrip "
                        + " WHERE (zistemplate!=1 or ifnull(zistemplate,'')='') "
                        + " and  zguide= "
                        + " (select zidmtrip from zguide where  zsku =? limit 1 ) "
                        + " order by z_pk desc limit 1) ",
                new String[]{sku});

        // A bounding box is only loaded through loadSelected when loadSelectedArea returns null
        // for the newly selected guide.
        if (BoundingBox.loadSelectedArea(db) == null) {
            BoundingBox.loadSelected(db);
        }
        // Marking success before endTransaction commits all of the updates above together.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Clears the selection on every guide and then sets it on the row with this sku. A blank sku
     * or "ghost_city" (any letter case) leaves no guide selected; an sku with no matching row does
     * the same.
     */
    public static void markSelected(String sku, Database db) {
        db.execSQL(" update zguide set zisselected=0 WHERE zisselected=1 ");
        if (!AppUtils.isBlank(sku) && !"ghost_city".equalsIgnoreCase(sku))
            db.execSQL(" update zguide set zisselected=1 WHERE zsku= ? "
                , new String[]{sku});
    }

    /**
     * Makes one city of a guide its main city, identified by sku or, when sku is blank, by the
     * selected guide.
     */
    public static void updateMainCity(String sku, Database db) {

        // The condition string is substituted into the SQL twice, once into the existing-main
        // check and once into the first-city lookup.
        String condition = AppUtils.isBlank(sku) ? " zguide.zisselected=1 " :
                " zguide.zsku = ? ";
        // Two copies of the sku are needed because the condition, and with it one "?" placeholder,
        // appears twice after formatting. For sku "x" the bound arguments are {"x","x"}; a blank
        // sku adds no placeholders, so args is null.
        String[] args = AppUtils.isBlank(sku) ? null :
                new String[]{sku, sku};
        // marks the first city of the guide as main, unless a main city already exists
        String sql = " UPDATE zcity  SET zismain = 1  WHERE "
                + " ifnull((select zismain from zcity where zismain=1 and zidmtrip in (SELECT zcity.zidmtrip "
                + " FROM zguide "
                + " LEFT JOIN  zregiontype ON (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN zregiontype.zsku = 'city_area' ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN zregiontype.zsku = 'city' END END) "
                + " LEFT JOIN  zcity ON zcity.zregiontype = zregiontype.zidmtrip "
                + " AND   (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN "
                + "    (select zcity.zidmtrip from zcity left join zregiontype on zregiontype.zsku = 'city' "
                + " where zcity.zguide=zguide.zidmtrip "
                + " and zcity.zregiontype=zregiontype.zidmtrip ) = zcity.zparentregion "
                + "    ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  zguide.zidmtrip = zcity.zguide "
                + " else  zguide.zidmtrip = zcity.zguide  END END) "
                + "  WHERE %s ) ),'0') !=1 "
                + " and zidmtrip = ( "
                + " SELECT zcity.zidmtrip "
                + " FROM zguide "
                + " LEFT JOIN  zregiontype ON (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN zregiontype.zsku = 'city_area' ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN zregiontype.zsku = 'city' END END) "
                + " LEFT JOIN  zcity ON zcity.zregiontype = zregiontype.zidmtrip   "
                + " AND   (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN "
                + "    (select zcity.zidmtrip from zcity left join zregiontype on zregiontype.zsku = 'city' "
                + " where zcity.zguide=zguide.zidmtrip "
                + " and zcity.zregiontype=zregiontype.zidmtrip ) = zcity.zparentregion "
                + "    ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  zguide.zidmtrip = zcity.zguide "
                + " else  zguide.zidmtrip = zcity.zguide  END END) "
                + "  WHERE %s AND  zcity.zposition = ( "
                + " SELECT min(zcity.zposition) "
                + " FROM zcity "
                + " WHERE zcity.zregiontype = zregiontype.zidmtrip   "
                + " AND   (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1 THEN "
                + "    (select zcity.zidmtrip from zcity left join zregiontype on zregiontype.zsku = 'city' "
                + " where zcity.zguide=zguide.zidmtrip "
                + " and zcity.zregiontype=zregiontype.zidmtrip ) = zcity.zparentregion "
                + "    ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER == 1 THEN  zguide.zidmtrip = zcity.zguide "
                + " else  zguide.zidmtrip = zcity.zguide  END END) "
                + "  )  ) ";

        // Which cities count depends on the guide's flags: with ZHASCITYAREAFILTER=1 they are
        // 'city_area' cities whose parent region is the guide's 'city' city; with ZHASCITYFILTER=1
        // they are the guide's 'city' cities. When neither flag is 1 the region-type join
        // condition is null, so no city matches and nothing is updated. Among matching cities the
        // one with the lowest zposition is chosen.
        db.execSQL(String.format(sql, "" + condition + "", "" + condition + ""), args);
    }

    /**
     * Returns false when no guide is selected, when the flag is null or not exactly 1, or on
     * error.
     */
    public static boolean hasCityAreaFilter(Database db) {
        boolean result = false;
        Cursor c = null;
        try {
            c = db.rawQuery(" SELECT "
                    + " zguide.ZHASCITYAREAFILTER "
                    + " from zguide "
                    + " where zguide.zisselected=1 ", (String[]) null);
            if (c != null && c.moveToFirst()) {
                result = c.getInt(0) == 1;
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return result;
    }


    /**
     * Tests whether the guide with this sku has an article in the category with the fixed id
     * passed as the second argument. A blank sku returns false without querying.
     */
    public static boolean hasArticleCategory(String sku, Database db) {
        boolean result = false;
        Cursor c = null;
        try {
            if (AppUtils.isBlank(sku)) {
                return false;
            }
            // The sku is lower-cased before binding, so only rows storing a lower-case sku can
            // match. Although the joins are LEFT joins, the WHERE on ZARTICLECATEGORY.ZIDMTRIP
            // discards rows without a matching article category.
            c = db.rawQuery(" select  ZGUIDE.ZIDMTRIP  , ZARTICLECATEGORY.ZIDMTRIP "
                            + " from zguide "
                            + " left join zarticle on zarticle.zguide=zguide.zidmtrip "
                            + " left join ZARTICLECATEGORY on zarticle.ZARTICLECATEGORY=ZARTICLECATEGORY.zidmtrip"
                            + " where ZGUIDE.ZSKU=? "
                            + " and ZARTICLECATEGORY.ZIDMTRIP=? "
                    , new String[]{((sku).toLowerCase()), "41"});
            if (c != null && c.moveToFirst()) {
                // Both ids must be positive; a null column read through getInt typically yields 0
                // and so makes the result false.
                result = c.getInt(0) > 0 && c.getInt(1) > 0;
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return result;
    }

    /**
     * A null sku makes getUpdateTimestamp filter on the selected guide.
     */
    public static long getSelectedUpdateTimestamp(Database db) {
        return getUpdateTimestamp(db, null);
    }

    /**
     * Returns -1 when no row matches or the query fails. A blank sku selects by zisselected=1 and
     * binds no arguments; otherwise the sku is bound to the single placeholder.
     */
    public static long getUpdateTimestamp(Database db, String sku) {
        long result = -1;
        Cursor c = null;
        try {
            c = db.rawQuery("select ZUPDATETIMESTAMP "
                    + " from zguide "
                    + " where " + (AppUtils.isBlank(sku) ? " zguide.zisselected=1 " : "zsku=?")
                    , AppUtils.isBlank(sku) ? null : new String[]{sku});
            if (c != null && c.moveToFirst()) {
                // The stored value is multiplied by 1000, so a stored 1700000000 is returned as
                // 1700000000000.
                result = c.getLong(0) * 1000;
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return result;
    }

    /**
     * Starts from the current time in milliseconds, which is what callers get when no guide row
     * matches or the query fails.
     */
    public static long getLastUpdateTime(Database db, String sku) {
        long result = System.currentTimeMillis();
        Cursor c = null;
        try {
            // Two-argument max() in SQLite returns the larger value, and COALESCE turns null
            // columns into 1. For ZUSERUPDATE=500 and ZUPDATETIMESTAMP=null this yields
            // max(500,1)=500; when both are null it yields 1.
            c = db.rawQuery("select " +
                            " max(COALESCE(ZUSERUPDATE,1),COALESCE(ZUPDATETIMESTAMP,1)) "
                            + " from zguide "
                            + " where " + (AppUtils.isBlank(sku) ? " zguide.zisselected=1 " : "zsku=?")
                    , AppUtils.isBlank(sku) ? null : new String[]{sku});
            if (c != null && c.moveToFirst()) {
                // Scaled by 1000 like getUpdateTimestamp; the all-null case from above becomes
                // 1000.
                result = c.getLong(0) * 1000;
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return result;
    }

    /**
     * Deletes one guide by wrapping its sku as a quoted SQL literal for deleteGuideData; returns
     * false if anything throws.
     */
    public static boolean deleteGuide(Database db, String sku) {
        boolean result = false;
        try {
            // Single quotes are doubled so the literal stays intact, e.g. o'x becomes 'o''x'.
            // String.valueOf turns a null sku into the text "null", which is then quoted like any
            // other sku.
            String skus = "'" + String.valueOf(sku).replace("'", "''") + "'";
            result = deleteGuideData(db, skus);
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }
        return result;
    }

    /**
     * @param skuSubset comma separated list of quoted skus, placed into an SQL "in ( )" clause
     */
    public static boolean deleteGuideData(Database db, String skuSubset) {
        // Each statement runs on its own and this method opens no transaction itself, so an
        // exception midway is reported, the rows already deleted stay deleted, and false is
        // returned. true means every statement ran.
        boolean result = false;
        try {
            // Picture.deleteFiles is called first, while the guide, city and picture rows are all
            // still present.
            Picture.deleteFiles(skuSubset, db);
            db.execSQL(" delete FROM ZDATADOWNLOAD WHERE zsku in ( " + skuSubset + ")", (String[]) null);

            // The city is found through a subquery with "= ( ... limit 1 )", so this and the next
            // three statements each act on one city id: the first one returned for the listed
            // skus.
            db.execSQL(" delete FROM zpicture WHERE zpoi in "
                    + " (  select zidmtrip  from zpoi  where zcity = ( "
                    + "SELECT zcity.zidmtrip FROM zguide "
                    + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
                    + " WHERE zguide.zsku  in ( " + skuSubset + ") "
                    + "limit 1 ))", (String[]) null);

            // POIs are removed after their pictures; deleteOrphanedPoiData later clears the other
            // rows that pointed at them.
            db.execSQL(" delete FROM zpoi "
                    + " WHERE zcity = ( "
                    + " SELECT  zcity.zidmtrip "
                    + " FROM zguide "
                    + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
                    + " WHERE  zguide.zsku in ( " + skuSubset + ") "
                    + "limit 1  ) "
                , (String[]) null);

            db.execSQL(" delete FROM ZSTATIONNAME "
                    + " WHERE zcity = ( "
                    + " SELECT zcity.zidmtrip "
                    + " FROM zguide "
                    + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
                    + " WHERE zguide.zsku in ( " + skuSubset + ") "
                    + "limit 1  ) "
                , (String[]) null);

            db.execSQL(" delete FROM ZSTREETNAME "
                    + " WHERE zcity = ( SELECT zcity.zidmtrip "
                    + " FROM zguide "
                    + " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
                    + " WHERE zguide.zsku in ( " + skuSubset + ") "
                    + "limit 1  ) "
                , (String[]) null);

            // Article deletion uses the same one-row pattern, matching a single guide id from the
            // subset.
            db.execSQL(" delete FROM ZARTICLE "
                    + " WHERE zguide = ( SELECT zguide.zidmtrip "
                    + " FROM zguide "
                    + " WHERE zguide.zsku in ( " + skuSubset + ") "
                    + "limit 1  ) "
                , (String[]) null);


            // Runs after the POI delete so that descriptions, tags, hours, pictures, prices,
            // relations, reviews, sources and translations of the removed POIs are found as
            // orphans.
            deleteOrphanedPoiData(db);
            // The guide rows go last among the direct deletes, because the city and article
            // subqueries above look them up by sku.
            db.execSQL(" delete FROM zguide  WHERE zsku in ( " + skuSubset + ")"
            , (String[]) null);

            // With the guides gone, any download row whose non-empty sku no longer names a guide
            // is removed, covering downloads beyond those deleted by sku at the start.
            db.execSQL(" delete FROM ZDATADOWNLOAD "
                + " WHERE  ZDATADOWNLOAD.zsku not null "
                + " AND ZDATADOWNLOAD.zsku not like '' "
                + " AND ZDATADOWNLOAD.zsku not in (SELECT zguide.zsku FROM zguide  )"
            , (String[]) null);

            // Trips are not deleted; trips whose zidshare links through zdestinations to a removed
            // guide sku get -1 in both timestamp columns.
            db.execSQL("update ztrip set zcreatedat=-1,zupdatedat=-1 "
                    + " WHERE  zidshare in ( SELECT zidmtrip FROM zdestinations WHERE zguidesku in ( " + skuSubset + "))"
            , (String[]) null);

            // Cities with a positive guide id that no longer exists are removed, which includes
            // the cities of the guides just deleted.
            db.execSQL(" delete from zcity  where zguide>0  and zguide not in (select zidmtrip from zguide) "
                , (String[]) null);

            // Runs after the previous statement so that cities whose parent region was just
            // removed are deleted as well.
            db.execSQL(" delete from zcity  where  zparentregion >0 and zparentregion not in (select zidmtrip from zcity) "
                , (String[]) null);

            result = true;
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }
        return result;
    }

    /**
     * Removes rows that refer to POIs, pictures, descriptions or reviews that no longer exist.
     */
    private static boolean deleteOrphanedPoiData(Database db) {
        // Each statement deletes rows whose positive reference finds no target row through a LEFT
        // JOIN (target z_pk is null); a zero or negative reference is left alone.
        try {
            // POI-owned tables are handled before the ZSOURCE statements for pictures,
            // descriptions and reviews, because those statements must see the pictures,
            // descriptions and reviews removed here.
            db.execSQL(" DELETE FROM ZDESCRIPTION "
                    + " WHERE zpoi>0 AND z_pk in (SELECT ZDESCRIPTION.z_pk "
                    + " FROM ZDESCRIPTION "
                    + " LEFT JOIN zpoi ON zpoi.zidmtrip=zdescription.zpoi "
                    + " WHERE zdescription.zpoi>0 AND zpoi.z_pk is null) "
            , (String[]) null);

            db.execSQL(" DELETE FROM ZMODELTAG "
                    + " WHERE zmodelid>0 AND zmodeltype ='poi' AND zidmtrip in (SELECT ZMODELTAG.ZIDMTRIP FROM ZMODELTAG "
                    + " LEFT JOIN zpoi ON zpoi.zidmtrip=ZMODELTAG.zmodelid "
                    + " WHERE ZMODELTAG.zmodelid>0 AND zmodeltype ='poi' AND zpoi.z_pk is null)"
            , (String[]) null);

            db.execSQL(" DELETE FROM ZOPERATIONHOURS "
                    + " WHERE zpoi>0 AND zidmtrip in (SELECT ZOPERATIONHOURS.zidmtrip FROM ZOPERATIONHOURS "
                    + " LEFT JOIN zpoi ON zpoi.zidmtrip=ZOPERATIONHOURS.zpoi "
                    + " WHERE ZOPERATIONHOURS.zpoi>0 AND zpoi.z_pk is null)"
            , (String[]) null);

            db.execSQL(" DELETE FROM ZPICTURE "
                    + " WHERE zpoi>0 AND zidmtrip in (SELECT ZPICTURE.zidmtrip FROM ZPICTURE "
                    + " LEFT JOIN zpoi ON zpoi.zidmtrip=ZPICTURE.zpoi "
                    + " WHERE ZPICTURE.zpoi>0 AND zpoi.z_pk is null) "
            , (String[]) null);

            db.execSQL(" DELETE FROM ZPOIPRICECATEGORY "
                    + " WHERE zpoi>0 AND zidmtrip in (SELECT ZPOIPRICECATEGORY.zidmtrip FROM ZPOIPRICECATEGORY "
                    + " LEFT JOIN zpoi ON zpoi.zidmtrip=ZPOIPRICECATEGORY.zpoi "
                    + " WHERE ZPOIPRICECATEGORY.zpoi>0 AND zpoi.z_pk is null) "
            , (String[]) null);

            db.execSQL(" DELETE FROM ZPOIRELATION "
                    + " WHERE ZFROMPOI>0 AND zidmtrip in (SELECT ZPOIRELATION.zidmtrip FROM ZPOIRELATION "
                    + " LEFT JOIN zpoi ON zpoi.zidmtrip=ZPOIRELATION.ZFROMPOI "
                    + " WHERE ZPOIRELATION.ZFROMPOI>0 AND zpoi.z_pk is null)"
            , (String[]) null);

            db.execSQL(" DELETE FROM ZPOIRELATION "
                    + " WHERE ztopoi>0 AND zidmtrip in ( SELECT ZPOIRELATION.zidmtrip FROM ZPOIRELATION "
                    + " LEFT JOIN zpoi ON zpoi.zidmtrip=ZPOIRELATION.ztopoi "
                    + " WHERE ZPOIRELATION.ztopoi>0 AND zpoi.z_pk is null) "
            , (String[]) null);

            db.execSQL(" DELETE FROM ZREVIEW "
                    + " WHERE zpoi>0 AND zidmtrip in ( SELECT ZREVIEW.zidmtrip FROM ZREVIEW "
                    + " LEFT JOIN zpoi ON zpoi.zidmtrip=ZREVIEW.zpoi"
                    + " WHERE ZREVIEW.zpoi>0 AND zpoi.z_pk is null)"
            , (String[]) null);

            db.execSQL(" DELETE FROM ZSOURCE "
                    + " WHERE zmodelid>0 AND zmodeltype ='poi' AND zidmtrip in (SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE "
                    + " LEFT JOIN zpoi ON zpoi.zidmtrip=ZSOURCE.zmodelid "
                    + " WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='poi' AND zpoi.z_pk is null) "
            , (String[]) null);

            // ZSOURCE rows are typed by zmodeltype, so each owning table needs its own statement;
            // this one targets sources of pictures removed above.
            db.execSQL("DELETE FROM ZSOURCE WHERE "
                    + " zmodelid>0 AND zmodeltype ='picture' AND zidmtrip in ( SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE"
                    + " LEFT JOIN zpicture ON zpicture.zidmtrip=ZSOURCE.zmodelid "
                    + " WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='picture' AND zpicture.z_pk is null)"
            , (String[]) null);

            db.execSQL(" DELETE FROM ZSOURCE "
                    + " WHERE zmodelid>0 AND zmodeltype ='description' AND zidmtrip in ( SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE "
                    + " LEFT JOIN zdescription ON zdescription.zidmtrip=ZSOURCE.zmodelid "
                    + " WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='description' AND zdescription.z_pk is null)"
            , (String[]) null);

            db.execSQL(" DELETE FROM ZSOURCE "
                    + " WHERE zmodelid>0 AND zmodeltype ='review' AND zidmtrip in ( SELECT ZSOURCE.ZIDMTRIP FROM ZSOURCE"
                    + " LEFT JOIN zreview ON zreview.zidmtrip=ZSOURCE.zmodelid "
                    + " WHERE ZSOURCE.zmodelid>0 AND zmodeltype ='review' AND zreview.z_pk is null) "
            , (String[]) null);

            db.execSQL(" DELETE FROM ZTRANSLATION "
                    + " WHERE zmodelid>0 AND zmodeltype ='poi' AND zidmtrip in ( SELECT ZTRANSLATION.ZIDMTRIP FROM ZTRANSLATION "
                    + " LEFT JOIN zpoi ON zpoi.zidmtrip=ZTRANSLATION.zmodelid "
                    + " WHERE ZTRANSLATION.zmodelid>0 AND zmodeltype ='poi' AND zpoi.z_pk is null) "
            , (String[]) null);
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }
        // Returns true even when a statement threw; the exception is only reported, and the
        // statements after it are skipped.
        return true;
    }

    /**
     * Runs the query built by CityFilterQuery for the sku and the three filter switches, and
     * returns false when it yields no row or throws.
     */
    public static boolean matchesQuery(Database db, String sku, boolean inCityListing, boolean filterPoiImages, boolean filterPoiArticles) {

        boolean result = false;
        Cursor c = null;
        try {
            c = db.rawQuery(CityFilterQuery.buildQuery(sku,
                    inCityListing,
                    filterPoiImages,
                    filterPoiArticles),
                            (String[]) null);

            // true only if every column of the first row is 1
            if (c != null && c.moveToFirst()) {
                // Each column is read by looking up its own index; the loop stops at the first
                // column whose value is not 1.
                String[] cols = c.getColumnNames();
                result = true;
                for (String col : cols) {
                    boolean m = c.getInt(c.getColumnIndex(col)) == 1;
                    result &= m;
                    if (!result) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return result;
    }

    /**
     * True when at least one advertising picture with a non-empty filename and a positive id is
     * available for the selected guide.
     */
    public static boolean hasAdvertisingPicture(Database db) {
        boolean result = false;
        Cursor c = null;
        try {
            // A POI counts when it has no city (null or below 1) or when its city is of region
            // type 'city' and belongs to the selected guide; with ZHASCITYFILTER=1 that city must
            // also be the main city. An active, non-hidden POI is required in every case.
            c = db.rawQuery(
                    " SELECT zpicture.zimagefilename"
                            + " FROM zsubject"
                            + " left join zguide on zguide.zisselected=1 "
                            + " LEFT JOIN ZPOI ON ZPOI.zsubject=zsubject.zidmtrip"
                            + " LEFT JOIN zregiontype CITYREGIONTYPE on CITYREGIONTYPE.zsku='city' "
                            + " LEFT JOIN ZCITY CITY on zpoi.zcity=CITY.zidmtrip and CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP "
                            + " LEFT JOIN zpicture ON zpicture.ZPOI=ZPOI.zidmtrip"
                            + " WHERE  ZPOI.zisactive=1 "
                            + " AND ifnull(zpoi.ZHIDDEN,0) !=1   "
                            + " and (  (  case when zguide.ZHASCITYFILTER=1  then   CITY.zismain=1  else  1==1  end  and zguide.zidmtrip=city.zguide  )  or zpoi.zcity is null  or zpoi.zcity<1 ) "
                            + " AND zpicture.zidmtrip>0"
                            + " AND zsubject.ztype = 'advertising'"
                            + " AND ifnull( zpicture.ZIMAGEFILENAME , '') != ''",
                    (String[]) null);

            // Only the presence of a first row is checked; the filename column itself is not
            // inspected here.
            if (c != null && c.moveToFirst()) {
                result = true;
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return result;
    }

    /**
     * an array build from [0]url/filename [1]homepage url [2]item description [3]picture id;
     * each call moves on to the next advertising picture
     *
     * @param db the open database
     * @return the filename/url array, or the one of a less restricted query
     */
    public static String[] getPublicItem(Database db) {
        // First of three tiers. It keeps the language-matched advertising pictures ordered by POI
        // popularity rank, then by picture id, and returns the row after the one shown last time.
        // If that row has neither filename nor homepage, or the query throws, it moves to
        // getPublicItemByPictureOrder.
        Cursor c = null;
        String pictureFilename = null;
        String pictureHomepage = null;
        String pictureDescription = null;
        String pictureId = null;
        try {
            AppPreferences prefs = AppPreferences.getInstance(db.context);
            // KEY_PUB_ITEM holds the index returned by the previous call and is shared by all
            // three tiers, so an index stored by one tier becomes the starting point of another.
            int lastItem = prefs.getInt("KEY_PUB_ITEM", -1);

            // Pictures are kept only when the picture's language equals the language resolved as
            // in getSelectedTranslatedName, the subject is of type 'advertising', the POI is
            // active and not hidden, and the subject belongs to the selected guide's subject
            // configuration.
            c = db.query("zpicture",
                    " left join zguide on zguide.zisselected=1 "
                            + Picture.getJoinClause()
                            + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                            + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                            + " and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                            + " select ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " from ZLANGUAGECONFITEM "
                            + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF "
                            + " from zguide "
                            + " where  zguide.zguidetype = 'app' "
                            + " limit 1 "
                            + " ) "
                            + " limit 1 ) "
                            + " left join ZLANGUAGE LANGUAGE on case when "
                            + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE "
                            + " ul.ZUSERLANGUAGE = 1 "
                            + " AND ul. zcode == ( "
                            + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                            + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
                            + " ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1 "
                            + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ",
                    new String[]{"zpicture.zimagefilename,ZPOI.ZHOMEPAGE,ZPOI.zname,zpicture.zidmtrip"},
                    "zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                            + " AND zsubject.ztype= 'advertising'"
                            + " AND ZPOI.zisactive=1"
                            + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                            + " AND zpicture.ZLANGUAGE=LANGUAGE.ZCODE",
                    null,
                    "ZPOI.zpopularityrank asc, zpicture.zidmtrip asc");

            // Rotation with wrap-around: with no stored value the index is 0; with 5 rows and
            // stored 2 it becomes 3; with stored 4 it becomes 0, since 5 is not below 5.
            int index = (lastItem != -1 && lastItem + 1 < c.getCount() ?
                    lastItem + 1 : 0);
            int counter = 0;
            // Each visited row overwrites the four values, and the loop stops at the row whose
            // position equals index. With zero rows nothing is assigned, the values stay null, and
            // the blank check below falls through to the next tier.
            while (c != null && c.moveToNext()) {
                pictureFilename = c.getString(0);
                pictureHomepage = c.getString(1);
                pictureDescription = c.getString(2);
                pictureId = "" + c.getInt(3);
                if (counter == index) {
                    break;
                }
                counter++;
            }
            // A row is usable when either the filename or the homepage is non-blank; only when
            // both are blank does the next tier run.
            if (AppUtils.isBlank(pictureFilename) && AppUtils.isBlank(pictureHomepage)) {
                return getPublicItemByPictureOrder(db);
            }
            // remember the current index for the next call
            prefs.putInt("KEY_PUB_ITEM", index);
            return new String[]{pictureFilename, pictureHomepage, pictureDescription, pictureId};
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        // Reached only after an exception, which also sends the call to the next tier.
        return getPublicItemByPictureOrder(db);
    }

    /**
     * Second tier: the same filters as getPublicItem but ordered by picture id alone. If its row
     * has neither filename nor homepage, or the query throws, it moves to getFallbackPublicItem.
     */
    private static String[] getPublicItemByPictureOrder(Database db) {
        Cursor c = null;
        String pictureFilename = null;
        String pictureHomepage = null;
        String pictureDescription = null;
        String pictureId = null;
        try {
            AppPreferences prefs = AppPreferences.getInstance(db.context);
            int lastItem = prefs.getInt("KEY_PUB_ITEM", -1);

            // The language joins come before the picture, POI and subject joins here; the WHERE
            // clause matches the first tier apart from trailing whitespace.
            c = db.query("zpicture",
                    " left join zguide on zguide.zisselected=1 "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                            + " and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                            + " select ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " from ZLANGUAGECONFITEM "
                            + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF "
                            + " from zguide "
                            + " where  zguide.zguidetype = 'app' "
                            + " limit 1 "
                            + " ) "
                            + " limit 1 ) "
                            + " left join ZLANGUAGE LANGUAGE on case when "
                            + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE "
                            + " ul.ZUSERLANGUAGE = 1 "
                            + " AND ul. zcode == ( "
                            + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                            + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
                            + " ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1 "
                            + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + Picture.getJoinClause()
                            + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                            + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip"),
                    new String[]{"zpicture.zimagefilename,ZPOI.ZHOMEPAGE,ZPOI.zname,zpicture.zidmtrip"},
                    "zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                            + " AND zsubject.ztype= 'advertising'"
                            + " AND ZPOI.zisactive=1"
                            + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                            + " AND zpicture.ZLANGUAGE=LANGUAGE.ZCODE ",
                    null,
                    "zpicture.zidmtrip asc");

            // Same wrap-around rotation as in getPublicItem, using the same stored index.
            int index = (lastItem != -1 && lastItem + 1 < c.getCount() ?
                    lastItem + 1 : 0);
            int counter = 0;
            while (c != null && c.moveToNext()) {
                pictureFilename = c.getString(0);
                pictureHomepage = c.getString(1);
                pictureDescription = c.getString(2);
                pictureId = "" + c.getInt(3);
                if (counter == index) {
                    break;
                }
                counter++;
            }
            // Both values blank triggers the last tier; otherwise the index is stored and the row
            // returned.
            if (AppUtils.isBlank(pictureFilename) && AppUtils.isBlank(pictureHomepage)) {
                return getFallbackPublicItem(db);
            }
            // remember the current index for the next call
            prefs.putInt("KEY_PUB_ITEM", index);
            return new String[]{pictureFilename, pictureHomepage, pictureDescription, pictureId};
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return getFallbackPublicItem(db);
    }

    /**
     * advertising pictures without the language restriction
     */
    private static String[] getFallbackPublicItem(Database db) {
        // Last tier: drops the language condition and keeps only active, non-hidden advertising
        // POIs of the selected guide's subject configuration, ordered by picture id.
        String[] result = null;
        Cursor c = null;
        String pictureFilename = null;
        String pictureHomepage = null;
        String pictureDescription = null;
        String pictureId = null;
        try {
            AppPreferences prefs = AppPreferences.getInstance(db.context);
            int lastItem = prefs.getInt("KEY_PUB_ITEM", -1);

            // Unlike the other two tiers, the columns are passed as four separate names rather
            // than one comma-joined string.
            c = db.query("zpicture",
                    " left join zguide on zguide.zisselected=1 "
                            + Picture.getJoinClause()
                            + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                            + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip"),
                    new String[]{"zpicture.zimagefilename", "ZPOI.ZHOMEPAGE", "ZPOI.zname",
                            "zpicture.zidmtrip"},
                    "ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF"
                            + " AND ZPOI.zisactive=1"
                            + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                            + " AND zsubject.ztype= 'advertising'",
                    null,
                    "zpicture.zidmtrip asc");

            int index = (lastItem != -1 && lastItem + 1 < c.getCount() ?
                    lastItem + 1 : 0);
            int counter = 0;
            while (c != null && c.moveToNext()) {
                pictureFilename = c.getString(0);
                pictureHomepage = c.getString(1);
                pictureDescription = c.getString(2);
                pictureId = "" + c.getInt(3);
                if (counter == index) {
                    break;
                }
                counter++;
            }

            // remember the current index for the next call
            prefs.putInt("KEY_PUB_ITEM", index);
            // There is no blank check in this tier; the index is stored and the array is returned
            // even when no row was found, in which case all four entries are null.
            result = new String[]{pictureFilename, pictureHomepage, pictureDescription, pictureId};
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        // null only when the query threw before the array was built.
        return result;
    }

    /**
     * @param db open Database
     * @return arr[0]:name [1]:sku [2]:guide id [3]:traveltype
     */
    public static Object[] getSelectedGuideInfo(Database db) {
        // Returns null when no guide is selected or the query fails before the array is created.
        Object[] result = null;
        Cursor c = null;
        try {
            // The travel type comes from the zvoyage row with zismain=1 and does not depend on the
            // guide row; if several voyages are main, the subquery takes the first.
            c = db.rawQuery(" SELECT "
                    + " zguide.zname "
                    + " , zguide.ZSKU "
                    + " ,zguide.zidmtrip"
                    + " , (select ZTRAVELTYPE from zvoyage where zvoyage.zismain=1) "
                    + " FROM zguide "
                    + " WHERE zguide.zisselected=1 ", (String[]) null);
            if (c != null && c.moveToFirst()) {
                result = new Object[4];
                // The name is lower-cased in the default locale and each space becomes an
                // underscore, so "Old Town" becomes "old_town".
                result[0] = c.getString(0).toLowerCase(Locale.getDefault()).replace(" ", "_");
                result[1] = c.getString(1);
                result[2] = c.getInt(2);
                result[3] = c.getString(3);
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return result;
    }


    /**
     * @param db the open Database
     * @return the translated guidename
     */
    public static String getGuideNameBySku(Database db, String sku) {
        db.getClass().getName();
        new Diagnostics();
        String name = "";
        Cursor c = null;
        try {
            // Same language resolution as getSelectedTranslatedName, keyed by sku instead of the
            // selection flag. String.valueOf turns a null sku into "null", which will not match a
            // real sku, so "" is returned.
            c = db.rawQuery(" SELECT " + TripQueries.coalesceTwo("GUIDETRANSLATION.zname", "zguide.zname")
                            + " FROM zguide "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                            + " and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                            + " select ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " from ZLANGUAGECONFITEM "
                            + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF "
                            + " from zguide "
                            + " where  zguide.zguidetype = 'app' "
                            + " limit 1 "
                            + " ) "
                            + " limit 1 ) "
                            + " left join ZLANGUAGE LANGUAGE on case when "
                            + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE "
                            + " ul.ZUSERLANGUAGE = 1 "
                            + " AND ul. zcode == ( "
                            + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                            + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
                            + " ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1 "
                            + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + " LEFT JOIN ZTRANSLATION GUIDETRANSLATION ON GUIDETRANSLATION.ZMODELTYPE='guide' AND GUIDETRANSLATION.ZMODELID=ZGUIDE.ZIDMTRIP AND GUIDETRANSLATION.zlanguage = LANGUAGE.ZCODE "
                            + " WHERE zguide.zsku=?"
                    , new String[]{String.valueOf(sku)});
            if (c != null && c.moveToFirst()) {
                String value = c.getString(0);
                name = value;
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return name;
    }

    /**
     * The timestamp is concatenated into the SQL as a number, while the sku is bound; a null sku
     * is bound as the text "null".
     */
    public static void setUserUpdate(long timestamp, String sku, Database db) {
        db.execSQL(" update zguide set ZUSERUPDATE=" + timestamp
         + " WHERE zsku=?"
         , new String[]{String.valueOf(sku)});
    }

    /**
     * Writes ZTRAVELUPDATE only on the row whose sku equals the fixed literal in the WHERE clause;
     * other guides are not touched.
     */
    public static void setTravelUpdate(Database db, long timestamp) {
        db.execSQL(" update zguide set ZTRAVELUPDATE=" + timestamp
         + " WHERE zsku='aruba'"
        );
    }

    /**
     * Skipped for a blank sku and for "ghost_city" in any letter case, the same exclusions
     * markSelected applies.
     */
    public static void setDownloadStatus(int downloadStatus, String guideSku, Database db) {
        // rows already at status 10 are left unchanged
        if (!AppUtils.isBlank(guideSku) && !"ghost_city".equalsIgnoreCase(guideSku)) {

            ContentValues values = new ContentValues();
            values.put("ZDOWNLOADSTATUS", Integer.valueOf(downloadStatus));
            // The sku is embedded as a literal with single quotes doubled. Because of the !=10
            // condition, once a row reaches status 10 this method cannot change it.
            db.update("ZGUIDE", " ZDOWNLOADSTATUS!= 10 and ZGUIDE.zsku='" + guideSku.replace("'", "''") + "'", values);
            values.clear();
        }

    }

    /**
     * reset downloadstatus DOWNLOADING
     *
     * @param db database
     */
    public static void resetDownloadStatus(Database db) {
        // Every guide at status 2 is set to 1, the same value getDownloadStatus reports for a
        // guide with no stored status.
        ContentValues values = new ContentValues();
        values.put("ZDOWNLOADSTATUS", Integer.valueOf(1));
        db.update("ZGUIDE", " ZDOWNLOADSTATUS==2", values);
        values.clear();

    }


    /**
    * @param guideSku guide name
    * @param db database
    * @return download status, 1 if none is stored
    */
    public static int getDownloadStatus(String guideSku, Database db) {
        db.getClass().getName();
        new Diagnostics();
        // 1 is the default for a missing row, a query failure or a non-positive stored value.
        int status = 1;
        Cursor c = null;
        try {

            c = db.rawQuery(" select zguide.ZDOWNLOADSTATUS"
                            + " from zguide"
                            + " where zguide.zsku=?"
                        + " limit 1"
                , new String[]{String.valueOf(guideSku)});
                if (c != null && c.moveToFirst()) {
                    status = c.getInt(0);
                    // A stored 0 or negative value, and a null read by getInt as 0, are reported
                    // as 1; for example a stored 0 returns 1 while a stored 3 returns 3.
                    status = (status > 0 ? status : 1);
                    return status;
                }

        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }

        return  status;
    }

}
