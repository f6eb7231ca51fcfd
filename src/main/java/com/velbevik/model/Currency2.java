/*
 * Holds a currency row from zcurrency and finds one by name, by id, by the selected city or by the
 * user's locale. Lookups by name or id fall back to getDefault, which reads the USD row, when
 * nothing matches or the query fails. Two values are cached in SettingsManager: the user profile,
 * filled with the selected city's currency, and the unit settings, filled with the locale currency
 * by getSelected. fromString reads a five-part text form, and equality compares toString text
 * only.
 */
package com.velbevik.model;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.TripUtils;

import java.util.ArrayList;
import java.util.Locale;

public final class Currency2 {

    public String name;
    public String longName;
    public String symbol;
    public double rate;

    /**
     * Read from ZIDMTRIP. It stays 0 when the object was not filled from a row, which makes
     * isValid false.
     */
    public int id;

    public Currency2() {}

    public Currency2(int id) {
        this.id = id;
    }

    public static ArrayList<Currency2> loadAll(Database db) {
        ArrayList<Currency2> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("zcurrency",
                    TripQueries.subjectColumns, null, new String[]{}, "zname"
            );
            // Each row becomes one Currency2. If a later row throws, the rows read before it stay
            // in the returned list.
            while (cursor != null && cursor.moveToNext()) {
                Currency2 currency = new Currency2();
                currency.name = cursor.getString(cursor.getColumnIndex("ZNAME"));
                currency.longName = cursor.getString(cursor.getColumnIndex("ZLONGNAME"));
                currency.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                currency.rate = cursor.getDouble(cursor.getColumnIndex("ZRATE"));
                currency.id = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
                list.add(currency);
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return list;
    }

    private static Currency2 findByName(Database db, String name) {

        Currency2 currency = new Currency2();
        Cursor cursor = null;
        try {
            cursor = db.query("ZCURRENCY",
                    TripQueries.subjectColumns,
                    "ZNAME=?", new String[]{name});
            if (cursor != null && cursor.moveToFirst()) {
                String zname = cursor.getString(cursor.getColumnIndex("ZNAME"));
                String zlongname = cursor.getString(cursor.getColumnIndex("ZLONGNAME"));
                String zsymbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                currency.name = zname;
                currency.longName = zlongname;
                currency.symbol = zsymbol;
                currency.rate = cursor.getDouble(cursor.getColumnIndex("ZRATE"));
                currency.id = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
            }else{
                // When no row has that name, the USD row is used, and the same happens on any
                // query error.
                currency = getDefault(db);
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
            currency = getDefault(db);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }

        return currency;
    }

    public static Currency2 getDefault(Database db) {
        // If there is no USD row, this empty object is returned as it is: null name and symbol,
        // rate 0 and id 0.
        Currency2 currency = new Currency2();
        Cursor cursor = null;

        try {
            cursor = db.query("ZCURRENCY",TripQueries.subjectColumns,
                    "ZNAME=?", new String[]{"USD"});
            if (cursor != null && cursor.moveToFirst()) {
                String zname = cursor.getString(cursor.getColumnIndex("ZNAME"));
                String zlongname = cursor.getString(cursor.getColumnIndex("ZLONGNAME"));
                String zsymbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                currency.name = zname;
                currency.longName = zlongname;
                currency.symbol = zsymbol;
                currency.rate = cursor.getDouble(cursor.getColumnIndex("ZRATE"));
                currency.id = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
            }

        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }

        return currency;
    }

    public static Currency2 findById(Database db, int id) {
        Currency2 currency = new Currency2();
        Cursor cursor = null;
        try {
            cursor = db.query("ZCURRENCY",
                    TripQueries.subjectColumns,
                    "ZIDMTRIP=?", new String[]{String.valueOf(id)});
            if (cursor != null && cursor.moveToFirst()) {
                String zname = cursor.getString(cursor.getColumnIndex("ZNAME"));
                String zlongname = cursor.getString(cursor.getColumnIndex("ZLONGNAME"));
                String zsymbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                currency.name = zname;
                currency.longName = zlongname;
                currency.symbol = zsymbol;
                currency.rate = cursor.getDouble(cursor.getColumnIndex("ZRATE"));
                currency.id = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
            }else{
                currency = getDefault(db);
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
            currency = getDefault(db);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }

        return currency;
    }

    public static Currency2 findByCurrentId(Database db) {
        return findSelectedCityCurrency(db, db.context);
    }

    private static Currency2 findSelectedCityCurrency(Database db, Context context) {
        // A cached profile wins over the database until something sets it back to null.
        if (SettingsManager.fromContext(context).getUserProfile() != null) {
            return SettingsManager.fromContext(context).getUserProfile();
        }

        Cursor c = null;

        Currency2 currency2 = null;
        try {
            // LIMIT 1 allows at most one row, from the selected guide's city-type city. A blank
            // name, as when the left joins find nothing, leaves the result null. ZIDMTRIP is not
            // read, so a currency built here keeps id 0.
            c = db.rawQuery(" SELECT zcurrency.zname," +
                            "zcurrency.zlongname," +
                            "zcurrency.zsymbol," +
                            "zcurrency.zrate " +
                            "FROM zguide " +
                            "LEFT JOIN zregiontype ON zregiontype.zsku='city'" +
                            " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=zcity.zregiontype " +
                            "LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency WHERE  zguide.zisselected=1 " +
                            "LIMIT 1 "
                    , null);
            while (c != null && c.moveToNext()) {
                String currencyName = c.getString(0);
                if (AppUtils.isBlank(currencyName)) {
                    continue;
                }
                currency2 = new Currency2();
                currency2.name = currencyName;
                currency2.longName = c.getString(1);
                currency2.symbol = c.getString(2);
                currency2.rate = c.getDouble(3);
                break;
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        // A null result is stored too, but because null counts as no cache, the next call queries
        // again.
        SettingsManager.fromContext(context).setUserProfile(currency2);

        return currency2;
    }

    public static Currency2 getSelected(Database db) {
        try {
            // On a cache miss the locale currency is computed and stored. Null comes back only if
            // something throws.
            Currency2 currency = SettingsManager.fromContext(db.context).getUnitSettings();
            if (currency != null) return currency;

            currency = getLocaleCurrency(db);
            SettingsManager.fromContext(db.context).setUnitSettings(currency);
            return currency;
        }catch (Exception ex){
            AndroidUtils.reportException(ex, false);
        }
        return null;
    }

    public static Currency2 getLocaleCurrency(Database db) {
        try {
            // A saved currencyKey preference takes priority over the currency code of the default
            // locale. For example, with no preference and a locale whose currency is EUR, the EUR
            // row is looked up, and the USD row is used if that is missing.
            return findByName(db,
                    AppPreferences.getInstance(db.context)
                            .getStringOr("currencyKey", TripUtils.getCurrencyForLocale(Locale.getDefault()).getCurrencyCode()));
        }catch (Exception ex){
            AndroidUtils.reportException(ex, false);

            // A null db makes the call above throw before any query, and then null is returned.
            if(db != null) {
                return getDefault(db);
            }
        }
        return null;
    }

    public static Currency2 fromString(String unitSettingsString) {
        Currency2 currency2 = null;
        if (AndroidUtils.isEmptyText(unitSettingsString))  return null;
        // Parts come in the order name, long name, symbol, rate, id. For example,
        // 'EUR---###---Euro---###---€---###---0.9---###---7' gives name EUR, rate 0.9 and id 7.
        // Fewer than five parts throw ArrayIndexOutOfBoundsException, and a non-numeric rate or id
        // throws NumberFormatException. Neither is caught here.
        String[] strArray = unitSettingsString.split("---###---");
        if (strArray != null) {
            currency2 = new Currency2();
            currency2.name = strArray[0];
            currency2.longName = strArray[1];
            currency2.symbol = strArray[2];
            currency2.rate = Double.valueOf(strArray[3]);
            currency2.id = Integer.valueOf(strArray[4]);
        }
        return currency2;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean isEquals = false;
        if(obj!= null) {
            // Compares the name(symbol) text against any object's toString, ignoring case, so
            // 'usd($)' equals 'USD($)' whatever the rate, long name or id.
            isEquals = toString().equalsIgnoreCase(obj.toString());
        }
        return  isEquals;
    }

    @Override
    public final String toString() {
        return name+"("+symbol+")";
    }

    public final boolean isValid() {
        // Currencies from findSelectedCityCurrency keep id 0 and so fail.
        return (id > 0) && !AppUtils.isBlank(name);
    }
}
