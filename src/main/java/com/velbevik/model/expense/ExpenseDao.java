/*
 * Stores and reads the links between payment modes and voyages in the ZPMCRELATION table through
 * the shared Database helper. insertRelation writes one link row built from a server JSON object.
 * queryPaymentModes reads back the payment modes whose link rows carry voyage id -1, with their
 * names localized through the language tables. Both methods report any exception instead of
 * rethrowing it and return a failure value, so callers must check the result.
 */
package com.velbevik.model.expense;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.TripQueries;

import org.json.JSONObject;

import static com.velbevik.tools.AndroidUtils.reportException;

public final class ExpenseDao {

    /**
     * Maps the JSON id to the payment mode column and the active flag to 1 or 0, so a missing id
     * gives 0. Returns true only when the insert yields a row id above zero, and false after
     * reporting an exception.
     */
    public static boolean insertRelation (Database db, final JSONObject json, int voyageId) {
        try {
            final ContentValues values = new ContentValues();
            values.put("ZPAYMENTMODES", json.optInt("id"));
            values.put("ZVOYAGEID", voyageId);
            values.put("ZACTIVE", json.optBoolean("active")?1:0);
            return db.insert("ZPMCRELATION", values) > 0L;
        } catch (Exception e) {
            reportException(e, false);
        }
        return false;
    }

    public static Cursor queryPaymentModes(Database db) {
        try {
            // The name column passes the translation name first and the base payment mode name
            // second to TripQueries.coalesceTwo. The default-language joins start from the guide
            // with zisselected=1 and its default language config item. A subquery over the first
            // 'app' guide is used when that item names no language. The translation join uses the
            // chosen language code, or the default code when that code is blank.
            final String query = "select  "+ TripQueries.coalesceTwo("ztranslation.zname", "ZPAYMENTMODES.ZNAME") +
                    " as ZPAYMENTMODES_ZNAME ," +
                    "ZPAYMENTMODES.ZIDMTRIP as ZPAYMENTMODES_ZIDMTRIP, " +
                    " ZPAYMENTMODES.ZSYMBOL as ZPAYMENTMODES_ZSYMBOL from ZPMCRELATION " +
                    " left join zguide on zguide.zisselected=1 " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and " +
                    " LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF " +
                    " from zguide " +
                    " where  zguide.zguidetype = 'app' " +
                    " limit 1  ) " +
                    " limit 1 ) " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                    " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode" +
                    " ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    " left join ZPAYMENTMODES on ZPAYMENTMODES.zidmtrip=ZPMCRELATION.ZPAYMENTMODES " +
                    " left join ZTRANSLATION on ZTRANSLATION.ZMODELID=ZPAYMENTMODES.zidmtrip and ztranslation.zmodeltype='payment_modes' " +
                    " and case when ifnull( LANGUAGE.ZCODE , '') = ''  then  ztranslation.zlanguage=LANGUAGEDEFAULT.ZCODE else ztranslation.zlanguage=LANGUAGE.ZCODE end " +
                    " where  ZPMCRELATION.ZPAYMENTMODES>0 and ZPMCRELATION.ZVOYAGEID=-1 order by ZPAYMENTMODES_ZNAME asc ";
            // Only rows with a positive payment mode id and voyage id -1 are returned, sorted by
            // name. The caller owns the cursor and must close it; null means the query failed and
            // was reported.
            return db.rawQuery(query, null);
        } catch (Exception e) {
            reportException(e, false);
        }
        return null;
    }
}
