/*
 * Loads one snapshot of the current guide from the trip database with a single raw SQL query and
 * maps that row onto public fields. The bound currency code comes from a stored preference, or
 * else from the default locale's currency. Flags and counts are read by column alias, and both
 * currencies are parsed by Currency2.fromString from values joined with '---###---'. Any error is
 * reported and gives null, and the cursor is closed on every path.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.TripUtils;

import java.util.Locale;

public final class GuideInfo {

	public String guideName;
	public String sku;
	public String defaultLanguage;
	public String userLanguage;
	public boolean isAvailable;
	public boolean hasCityFilter;
	public boolean hasStationNames;
	public boolean hasStations;
	public boolean hasGeniusGuide;
	public boolean hasCityAreaFilter;
	public int pictureCount;

	public Currency2 localCurrency;
	public Currency2 dbCurrency;
	
	public int maxDistance;

	
	public static GuideInfo fromCursor(TripDao dao) {
		Cursor cursor = null;
		try {

			// In the local-currency subquery, rows match the bound code or USD, and "then 0 else 1
			// end desc" puts non-USD rows first. So USD is chosen only when the stored code has no
			// row.
			String currencyCode = AppPreferences.getInstance(dao.context).getStringOr("currencyKey", TripUtils.getCurrencyForLocale(Locale.getDefault() ).getCurrencyCode());

			// the currency code is passed as a bound argument
			String queryForLocalCurrency = " (SELECT " +
					" zcurrency.zname || '---###---' " +
					" || zcurrency.zlongname || '---###---' " +
					" || zcurrency.zsymbol || '---###---' " +
					" || zcurrency.zrate || '---###---' " +
					" || zcurrency.zidmtrip" +
					" FROM zcurrency " +
					" WHERE " +
					" zcurrency.zname=? or zcurrency.zname='USD'" +
					" order by case when "
					+ " zcurrency.zname='USD' then 0 else 1 end desc  LIMIT 1) as  LOCAL_CURRENCY";


			// The outer WHERE keeps selected guides and 'app' guides. Its descending order puts
			// non-'app' rows first, so a selected guide wins and the 'app' guide is the fallback,
			// with LIMIT 1. USER_NEW_LANGUAGE is the user language when that language is in the
			// guide's language configuration; otherwise it is the joined default language.
			// HAS_ST_NAME is null when no city of the guide has a non-empty station name.
			// PICTURE_COUNT counts POIs with a picture in the joined city. DB_CURRENCY is the
			// currency of a city whose region type has sku 'city'.
			cursor = dao.rawQuery(" SELECT " +
					" LANGUAGE.ZCODE AS USER_NEW_LANGUAGE," +
					" ( SELECT Z_pk FROM ZSTATIONNAME LEFT JOIN zcity ON zcity.zidmtrip=ZSTATIONNAME.zcity WHERE " +
					" zguide.zidmtrip=zcity.zguide AND ifnull(ZSTATIONNAME. zname , '') != '' LIMIT 1 ) AS HAS_ST_NAME ," +
					" ( SELECT ZKEY FROM ZSTREETNAME LEFT JOIN zcity ON zcity.zidmtrip=ZSTREETNAME.zcity WHERE " +
					" zguide.zidmtrip=zcity.zguide AND ifnull( ZSTREETNAME.zname , '') != '' LIMIT 1 ) AS HAS_STR_NAME ," +
					" zguide.ZHASCITYAREAFILTER AS HASCITYAREAFILTER ," +
					"zguide.ZHASCITYFILTER AS HASCITYFILTER," +
					"zguide.ZAR_MAX_DISTANCE AS AR_MAX_DISTANCE ," +
					"zguide.ZHASGENIUS AS HASGENIUS," +
					"(select count(ZPOI.zidmtrip) FROM ZPOI WHERE  zpoi.zcity=CITY.zidmtrip " +
					" AND ifnull(zpoi.zpicture,'')!='' ) AS PICTURE_COUNT ," +
					"zguide.zname AS zguide_zname ," +
					"zguide.ZSKU AS zguide_sku , " +
					" (" +
					" SELECT LANGUAGEDEFAULT.zcode" +
					" FROM ZLANGUAGECONFITEM " +
					" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
					" where  ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
					" and ifnull(LANGUAGEDEFAULT.zcode,'')!='' limit 1 ) as DEFAULT_LANG," +
					 queryForLocalCurrency + ", " +

					 "(SELECT " +
					" zcurrency.zname || '---###---' " +
					" || zcurrency.zlongname || '---###---' " +
					" || zcurrency.zsymbol || '---###---' " +
					" || zcurrency.zrate || '---###---' " +
					" || zcurrency.zidmtrip" +
					" FROM zregiontype" +
					" LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip" +
					" AND zregiontype.zidmtrip=zcity.zregiontype " +
					" LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency WHERE  zregiontype.zsku='city' " +
					"  LIMIT 1  ) as  DB_CURRENCY" +
					" FROM zguide " +
					" left join ZCITY CITY on CITY.zguide=zguide.zidmtrip " +
					" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
					" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON " +
					"ZLANGUAGECONFITEM.ZIDMTRIP not null and " +
					"LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
					" or " +
					" ZLANGUAGECONFITEM.ZLANGUAGE is null  " +
					"and " +
					" LANGUAGEDEFAULT.ZIDMTRIP = (  " +
					"select ZLANGUAGECONFITEM.ZLANGUAGE  " +
					"from ZLANGUAGECONFITEM " +
					" where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
					" and ZLANGUAGECONFITEM.ZLANGUAGECONF= (" +
					" select ZGUIDE.ZLANGUAGECONF " +
					" from zguide " +
					" where  zguide.zguidetype = 'app' " +
					" limit 1 " +
					" )" +
					" limit 1 ) " +
					" left join ZLANGUAGE LANGUAGE on" +
					" case when " +
					" ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( " +
					" SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
					" WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
					" ) ==1 " +
					" then LANGUAGE.ZUSERLANGUAGE =1 " +
					" else" +
					" LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP" +
					" end " +
					" WHERE  zguide.zisselected=1 " +
					"  or zguide.zguidetype='app' " +
					" order by " +
					" case when zguide.zguidetype = 'app' then 0 else 1 end desc " +
					" limit 1",


					new String[] { String.valueOf(currencyCode) });

			// A null cursor falls through to the final return null.
			if(cursor != null) {
				boolean isOk = cursor.moveToFirst();
				// No matching guide returns null, and the finally block still closes the cursor.
				if (!isOk) return null;
				GuideInfo obj = new GuideInfo();
				obj.guideName = cursor.getString(cursor.getColumnIndex("zguide_zname"));
				obj.sku = cursor.getString(cursor.getColumnIndex("zguide_sku"));
				obj.userLanguage = cursor.getString(cursor.getColumnIndex("USER_NEW_LANGUAGE"));
				obj.isAvailable = true;
				obj.hasCityAreaFilter = cursor.getInt(cursor.getColumnIndex("HASCITYAREAFILTER")) == 1;
				// With SQLite cursors a null column reads as 0, so a missing station name gives
				// false.
				obj.hasStations = cursor.getInt(cursor.getColumnIndex("HAS_ST_NAME")) > 0;
				obj.hasStationNames = obj.hasStations;
				obj.maxDistance = cursor.getInt(cursor.getColumnIndex("AR_MAX_DISTANCE"));
				// A missing, zero or negative AR distance becomes 1000.
				if(obj.maxDistance<=0) obj.maxDistance = 1000;
				obj.hasGeniusGuide = cursor.getInt(cursor.getColumnIndex("HASGENIUS")) == 1;
				obj.pictureCount = cursor.getInt(cursor.getColumnIndex("PICTURE_COUNT"));
				// A city-area filter implies the city filter even when ZHASCITYFILTER is 0.
				obj.hasCityFilter = obj.hasCityAreaFilter
							|| cursor.getInt(cursor.getColumnIndex("HASCITYFILTER")) == 1;

				obj.defaultLanguage = cursor.getString(cursor.getColumnIndex("DEFAULT_LANG"));
				// A null or empty default language falls back to "en".
				if(AndroidUtils.isEmptyText((CharSequence) obj.defaultLanguage)) obj.defaultLanguage = "en";

				obj.localCurrency = Currency2.fromString(cursor.getString(cursor.getColumnIndex("LOCAL_CURRENCY")));
				obj.dbCurrency = Currency2.fromString(cursor.getString(cursor.getColumnIndex("DB_CURRENCY")));

				return obj;
			}
		} catch (Throwable e) {
			// Throwable is caught, so errors from the query, column lookups or currency parsing
			// all end in null after reporting.
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return null;
	}

}
