/*
 * Loads a POI's price categories and its highest price from the selected guide's data. A price is
 * multiplied by the city's currency rate when it is above 0, the POI has a positive booking id and
 * the guide sku is 'budapest' or 'prague'. getPriceCategories builds one PriceCategory per row
 * with a non-blank localised name, while getMaxPrice returns a single number. Both close their
 * cursor in finally, report and swallow errors, and use -1 for no price.
 */
package com.velbevik.model;

import android.database.Cursor;

import java.util.ArrayList;

import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

/** One price category of a POI: its display name and price. */
public final class PriceCategory {

    /**
     * Converted or raw price, or -1 when the row's price was null.
     */
    private double price;
    /**
     * Localised category name; never blank for objects built by getPriceCategories.
     */
    private String name;

    /**
     * Always returns a list, empty when nothing matches or the query fails, so callers need no
     * null check. Example of the first column: price 100 with rate 0.5 on a booked POI of a
     * matching sku becomes 50, while price 0 stays 0 whatever the rate. The name prefers the
     * translation in the resolved language over ZPRICECATEGORY.ZNAME, with the same language
     * choice as the period type queries.
     */
    public static ArrayList<PriceCategory> getPriceCategories(Database db, int poiId) {
        ArrayList<PriceCategory> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT  CASE WHEN  zpoipricecategory.zprice>0 AND ZPOI.zbookingid>0 AND (zguide.zsku='budapest' OR "
                    + "zguide.zsku='prague') THEN zpoipricecategory.zprice*zcurrency.zrate ELSE zpoipricecategory.zprice END "
                    + ",zpoipricecategory.zidmtrip , " + TripQueries.coalesceTwo("POIPRICETRANSLATION.ZNAME", "ZPRICECATEGORY.ZNAME")
                    + ", zpoipricecategory.zpricecategory , zsubject.ztype , zcity.ZSKU  FROM zguide  "
                    + "left join ZPRICECATEGORYCONFITEM on ZPRICECATEGORYCONFITEM.ZPRICECATEGORYCONF =zguide.ZPRICECATEGORYCONF "
                    + "LEFT JOIN ZPRICECATEGORY ON ZPRICECATEGORY.ZIDMTRIP=ZPRICECATEGORYCONFITEM.ZPRICECATEGORY  "
                    + " left join zpoipricecategory on zpoipricecategory.ZPRICECATEGORY =ZPRICECATEGORY.zidmtrip "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF "
                    + "and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON "
                    + "ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from "
                    + "ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= "
                    + "( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  "
                    + "left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  "
                    + "AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = "
                    + "ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode )"
                    + " LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  "
                    + "LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip  "
                    + "LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency  "
                    + "LEFT JOIN ZPOI ON zpoi.zcity=zcity.zidmtrip  "
                    + "left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + SqlFragments.cityJoin("zpoi.zcity")
                    + " LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF "
                    + " AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1  LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM "
                    + "ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF  AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1 "
                    + " LEFT JOIN zsortkey ON CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( "
                    + "SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY "
                    + "ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY "
                    + "end AND zsortkey.ZSORTKEY='price'  "
                    + "left join ZTRANSLATION POIPRICETRANSLATION on POIPRICETRANSLATION.ZMODELTYPE='price_category' and "
                    + "POIPRICETRANSLATION.zlanguage=LANGUAGE.ZCODE and zpoipricecategory.zpricecategory = POIPRICETRANSLATION.ZMODELID "
                    + "WHERE zguide.zisselected=1  and ZPOIpricecategory.ZPOI= " + poiId + " AND ZPOI.zidmtrip=ZPOIpricecategory.ZPOI  "
                    + "order by  CASE WHEN ZPOI.zbookingid>0 OR ( CASE WHEN SUBJECTSORTKEYCONFITEM.zidmtrip>0 THEN "
                    + "SUBJECTSORTKEYCONFITEM.zascend ELSE SORTKEYCONFITEMDEFAULT.zascend end)>0 THEN 'zpoipricecategory.zprice asc'  "
                    + "ELSE 'zpoipricecategory.zprice desc'  END ", null);
            // Rows with a blank name are skipped entirely, so a category with no name in either
            // source never reaches the list.
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(2);
                boolean blank = AppUtils.isBlank(name);
                if (!blank) {
                    PriceCategory priceCategory = new PriceCategory();
                    // getString serves as a null test on the price column, so a null price becomes
                    // -1 instead of being read as a number.
                    if (cursor.getString(0) != null) {
                        priceCategory.price = cursor.getDouble(0);
                    } else {
                        priceCategory.price = -1;
                    }
                    priceCategory.name = name;
                    list.add(priceCategory);
                }
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return list;
    }

    /**
     * Takes the row with the largest raw zprice for the POI and returns it after the same
     * conditional currency conversion, so ordering uses the unconverted price. SQLite sorts nulls
     * lowest, so the top value is null only when all the POI's prices are null. Returns -1 then,
     * when the POI has no price rows, or when the query fails.
     */
    public static double getMaxPrice(Database db, int poiId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(" SELECT  CASE WHEN zpoipricecategory.zprice>0  AND ZPOI.zbookingid>0  AND (zguide.zsku='budapest'  "
                    + "OR zguide.zsku='prague')  THEN zpoipricecategory.zprice*zcurrency.zrate  ELSE zpoipricecategory.zprice END  "
                    + "FROM zpoipricecategory  LEFT JOIN zguide ON zguide.zisselected=1  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip  "
                    + "LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency  LEFT JOIN ZPOI ON ZPOI.zidmtrip=ZPOIpricecategory.ZPOI  "
                    + "WHERE  ZPOIpricecategory.ZPOI= " + poiId + " order by zpoipricecategory.zprice  DESC limit 1", null);
            if (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    return cursor.getDouble(0);
                }
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return -1;
    }

    public final double getPrice() {
        return price;
    }

    public final String getName() {
        return name;
    }
}
