/*
 * Loads the terms and privacy documents tied to the app guide from zlegal, one entry per distinct
 * link, and gives each a sort value, a marker and a localized title. The query takes the
 * user-flagged language when the guide's config offers it, else the config's default language.
 * getLegalDocuments retries with English when that yields nothing.
 */
package com.velbevik.model;

import android.content.res.Resources;
import android.database.Cursor;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.LegalItemBase;
import com.velbevik.tools.AndroidUtils;

import java.util.ArrayList;

public final class LegalDocument extends LegalItemBase {
    private LegalDocument(int i, String str, String str2, String str3) {
        super(i, str, str2, str3);
    }

    /**
     * str is placed in the join as raw SQL, so it must be a column expression or a quoted literal,
     * as both calls pass. The ORDER BY gives privacy 0 and terms 1, so terms come last.
     */
    private static ArrayList<LegalDocument> queryLegalDocuments(String str, TripDao tripDao) {
        ArrayList<LegalDocument> arrayList = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = tripDao.rawQuery("select zguide.zidmtrip,zlegal.zlanguage ,zlegal.zmodeltype ,zlegal.zlink from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join zlegal on zguide.zidmtrip=zlegal.zmodelid  and "
                    + str
                    + "=zlegal.zlanguage  and ( zlegal.zmodeltype='terms_conditions'  or zlegal.zmodeltype='privacy_policy'  )  where  zguide.zguidetype='app'  and zlegal.z_pk not null  group by zlegal.zlink  order by  case when zlegal.zmodeltype='terms_conditions'  then 1 else 0 end ", null);
            // Ends on a null cursor or when no rows remain.
            while (cursor != null) {
                if (!cursor.moveToNext()) {
                    break;
                }
                // Values are passed in SELECT order: guide id, zlanguage, zmodeltype, zlink.
                arrayList.add(new LegalDocument(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }

        } catch (Throwable th) {
            AndroidUtils.reportException(th, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        // After a failure, the rows read before the error are still returned.
        return arrayList;
    }

    // Falls back to the English documents when none exist in the current language
    public static ArrayList<LegalDocument> getLegalDocuments(TripDao tripDao) {
        ArrayList<LegalDocument> queryLegalDocuments = queryLegalDocuments("LANGUAGE.ZCODE", tripDao);
        return queryLegalDocuments.isEmpty() ? queryLegalDocuments("'en'", tripDao) : queryLegalDocuments;
    }

    /**
     * Terms get -1002 and every other type -1000, so terms carry the smaller value.
     */
    public final int getSortOrder() {
        return "terms_conditions".equalsIgnoreCase(this.modelType) ? -1002 : -1000;
    }

    /**
     * Case is ignored, and any type other than privacy_policy gets the r marker.
     */
    public final String getTypeMarker() {
        return "privacy_policy".equalsIgnoreCase(this.modelType) ? " 0 " : " r ";
    }

    /**
     * Any type other than terms_conditions gets the privacy policy title.
     */
    public final String getTitle(Resources resources) {
        return "terms_conditions".equalsIgnoreCase(this.modelType) ? resources.getString(R.string.Terms_of_use) : resources.getString(R.string.Privacy_policy);
    }
}
