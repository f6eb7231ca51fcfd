/*
 * Reads and changes the app's language choice, kept in ZLANGUAGE and tied to guides through
 * ZLANGUAGECONFITEM. getLanguageCodes gathers candidate codes, setUserLanguage moves the
 * user-language flag, and getDefaultLanguage resolves one code through a chain of fallbacks ending
 * in en. Errors are reported and turned into a partial list, false or en rather than thrown.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

public final class LanguageQueries {

    /**
     * Returns the given codes first, in order, and then adds codes from three sources: the default
     * language of the guide whose zsku equals str, any config's default language, and the
     * user-flagged language. For example, strArr {"fr"} with query rows fr and de gives
     * {"fr","de"}.
     */
    public static String[] getLanguageCodes(TripDao tripDao, String[] strArr, String str) {
        ArrayList arrayList = new ArrayList();
        Cursor cursor = null;
        int i = 0;
        try {
            try {
                // A null strArr skips this copy; duplicates inside strArr are kept as given.
                while (strArr != null && i < strArr.length) {
                    arrayList.add(strArr[i]);
                    i++;
                }
                cursor = tripDao.rawQuery(" SELECT LANGUAGEDEFAULT.zcode FROM zguide  LEFT JOIN ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  WHERE  zguide.zsku= ? union  SELECT LANGUAGEDEFAULT.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  union  select languageuserdefault.zcode from ZLANGUAGE  languageuserdefault WHERE languageuserdefault.zuserlanguage=1 ", new String[]{str});
                // UNION already removes repeats among query rows; contains guards against codes
                // already taken from strArr.
                while (cursor != null && cursor.moveToNext()) {
                    String string = cursor.getString(0);
                    if (!arrayList.contains(string)) {
                        arrayList.add(string);
                    }
                }
            } catch (Exception e) {
                // After a failure the caller still gets whatever was collected so far.
                AndroidUtils.reportException(e, false);
            }
        } catch (Throwable th2) {
            AndroidUtils.closeCursor(cursor);
            throw th2;
        }
        // Closes the cursor on the normal path; the outer catch handles closing when an error is
        // rethrown.
        AndroidUtils.closeCursor(cursor);
        return (String[]) arrayList.toArray(new String[0]);
    }

    /**
     * First clears the flag on every flagged row, then sets it on rows whose ZCODE equals str. If
     * no row has that code, all flags stay cleared and false is returned.
     */
    public static boolean setUserLanguage(Database database, String str) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.clear();
            contentValues.put("ZUSERLANGUAGE", Integer.valueOf(0));
            database.update("ZLANGUAGE", "ZUSERLANGUAGE=1", contentValues);
            // The same ContentValues is reused, and this put replaces the earlier 0.
            contentValues.put("ZUSERLANGUAGE", Integer.valueOf(1));
            // Doubling quotes keeps the code inside the SQL literal; String.valueOf turns a null
            // str into the text null.
            if (database.update("ZLANGUAGE", "ZCODE='" + String.valueOf(str).replace("'", "''") + "'", contentValues) > 0) {
                return true;
            }
        } catch (Throwable th) {
            AndroidUtils.reportException(th, false);
        }
        return false;
    }

    /**
     * The COALESCE picks, in order: str if the selected app guide offers it, else the user-flagged
     * language, else a guide default language, else en. For example, str "de" not offered by that
     * guide with user language "fr" gives "fr".
     */
    public static String getDefaultLanguage(Database database, String str) {
        Cursor cursor = null;
        String string;
        try {
            cursor = database.rawQuery(" SELECT coalesce (( select zlanguage.zcode  from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF   left join ZLANGUAGE   on ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE  where  zguide.zisselected=1  and zguide.zguidetype='app' and zlanguage.zcode='"
                    + String.valueOf(str).replace("'", "''")
                    + "' limit 1 ) , (select zcode FROM ZLANGUAGE WHERE ZLANGUAGE.ZUSERLANGUAGE=1 LIMIT 1) ,(select LANGUAGEDEFAULT.zcode from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE ) ,'en' ) ",
                    null);
            if (cursor == null || !cursor.moveToFirst()) {
                return "en";
            }
            string = cursor.getString(0);
            // A blank result also becomes en.
            if (AppUtils.isBlank(string)) {
                return "en";
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return "en";
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return string;
    }

}
