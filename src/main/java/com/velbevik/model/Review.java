/*
 * Reads, creates and flags user reviews of points of interest. findReview joins a POI to its
 * localized name, its local review and the user's rating; postReview saves a new review entity and
 * then requests a sync. getReviewsJson collects one city's local, not-yet-suggested reviews as
 * JSON, and markSuggested flags that same set so a later getReviewsJson skips them. A review
 * counts as local while its zidmtrip is 0 or empty, and every query and update here filters on
 * that. Failures are reported and become null, false or a partial array.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are plain holders: findReview fills poiName, text, rating and createdAt, while
 * getReviewsJson fills text, userName and poiId.
 */
public final class Review {
    public int poiId;
    public String poiName;
    public String userName;
    public String text;
    public float rating;
    public Date createdAt;

    public static Review findReview(int poiId, Database db) {
        Cursor c = null;
        try {
            // The language joins use the user's language when the selected guide's language
            // configuration contains it, else that configuration's default, else the default of
            // the first guide of type 'app'. A review matches the POI by server id, local id or
            // share id, whichever the POI has, and only local reviews pass the WHERE clause.
            c = db.rawQuery(" SELECT " + TripQueries.coalesceTwo("POITRANSLATION.ZNAME", "ZPOI.zname") + " AS ZA_ZNAME, ZREVIEW.ZTEXT,ZUSERRATING.ZRATING,ZREVIEW.ZCREATEDAT  FROM ZPOI  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " + SqlFragments.poiTranslationJoin("ZPOI.zidmtrip") + " LEFT JOIN ZREVIEW ON (  ZPOI.ZIDMTRIP>0 and ZREVIEW.ZPOI = ZPOI.ZIDMTRIP ) or ( ifnull(ZREVIEW.ZPOIIDLOCAL,'')!='' and ZREVIEW.ZPOIIDLOCAL=ZPOI.ZIDLOCAL ) or (  ZPOI.ZIDSHARE>0 and ZREVIEW.ZPOIIDSHARE=ZPOI.ZIDSHARE )  LEFT JOIN ZUSERRATING ON ZUSERRATING.ZPOI=ZPOI.Z_PK  WHERE  (ZREVIEW.zidmtrip=0 OR ifnull( ZREVIEW.zidmtrip ," + " '') = '') AND  ZPOI.Z_PK =" + poiId, (String[]) null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            Review r = new Review();
            r.poiName = c.getString(0);
            r.text = c.getString(1);
            r.rating = c.getFloat(2);
            // ZCREATEDAT is read as a count of seconds before conversion.
            r.createdAt = AppUtils.secondsToDate(c.getLong(3));
            return r;
        } catch (Throwable th) {
            AndroidUtils.reportException(th, false);
            return null;
        } finally {
            AndroidUtils.closeCursor(c);
        }
    }

    public static boolean postReview(int poiId, String text, Context context) {
        try {
            com.velbevik.dao.entity.Review entity = new com.velbevik.dao.entity.Review();
            entity.poiId = poiId;
            entity.text = AppUtils.emptyIfNull(text);
            entity.createdAt = System.currentTimeMillis();
            // The author name is the localized "me" string.
            entity.name = context.getString(R.string.me);
            entity.uuid = AppUtils.randomUuid();
            // The entity is saved before the sync request so the sync can find it; an exception in
            // either step makes the method return false.
            DatabaseManager.getInstance(context).save(entity, true);
            SyncLauncher.requestSyncAction10(context);
            return true;
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
            return false;
        }
    }

    public static boolean clearFacebookPrompt(Database db, int poiId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("ZUSERASKTOPOSTONFACEBOOK", Boolean.FALSE);
            // True only when at least one local review row of this POI had its flag cleared.
            return db.update("zreview", "(zidmtrip=0 OR zidmtrip is null) AND ZPOI=" + poiId, cv) > 0;
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
            return false;
        }
    }

    public static boolean enableFacebookPrompt(Database db, int poiId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("ZUSERASKTOPOSTONFACEBOOK", Boolean.TRUE);
            // Only reviews with ZALREADYSUGGESTED=0 get the flag, so after markSuggested has
            // covered a POI's reviews this returns false.
            return db.update("zreview", "zreview.ZALREADYSUGGESTED=0 AND (zreview.zidmtrip=0 OR zreview.zidmtrip is null) AND ZPOI=" + poiId, cv) > 0;
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
            return false;
        }
    }

    public static JSONArray getReviewsJson(Database db, String sku, String iPhoneId) {
        JSONArray result = new JSONArray();
        Cursor cursor = null;
        try {
            // The SKU goes through sqlEscapeString before it is put into the clause; only local,
            // unsuggested reviews whose POI has a positive server id are selected.
            cursor = db.query("ZREVIEW", " LEFT JOIN ZPOI ON zreview.ZPOI=ZPOI.zidmtrip LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP", new String[]{"ZREVIEW.ztext", "ZREVIEW.zname", "ZPOI.zidmtrip"}, " zcity.ZSKU = " + DatabaseUtils.sqlEscapeString(sku) + " AND (ifnull( ZREVIEW.zidmtrip ," + " '') = '' OR zreview.zidmtrip=0) AND (zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null) AND ZPOI.zidmtrip>0", null, null);
            // The user profile is loaded once for the whole batch, and its symbol becomes the name
            // on every entry.
            PlaceInfo user = AppPreferences.getInstance(db.context).loadUser(db.context);
            while (cursor != null && cursor.moveToNext()) {
                // A row that fails JSON conversion is reported and skipped, and the loop goes on
                // with the rest.
                try {
                    Review review = new Review();
                    review.text = cursor.getString(0);
                    review.userName = user.symbol;
                    review.poiId = cursor.getInt(2);
                    result.put(new JSONObject(review.toJson(iPhoneId)));
                } catch (JSONException ex2) {
                    AndroidUtils.reportException(ex2, false);
                }
            }
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return result;
    }

    /**
     * With org.json, putting a null value removes the key, so a null userName or text leaves
     * "name" or "text" out; a JSONException still returns whatever was filled.
     */
    private String toJson(String iPhonePoiId) {
        JSONObject json = new JSONObject();
        try {
            json.put("poi_id", this.poiId);
            json.put("name", this.userName);
            json.put("text", this.text);
            json.put("iphone_poi_id", iPhonePoiId);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Uses the same city, local and unsuggested filters as getReviewsJson, so running it right
     * after sending those reviews flags the set that was sent.
     */
    public static boolean markSuggested(Database db, String sku) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("zalreadysuggested", "1");
            return db.update("ZREVIEW", "(ifnull( ZREVIEW.zidmtrip ," + " '') = '' OR zreview.zidmtrip=0) AND (zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null) AND zreview.ZPOI IN ( SELECT ZPOI.ZIDMTRIP FROM ZREVIEW LEFT JOIN ZPOI ON zreview.ZPOI=ZPOI.zidmtrip LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP WHERE ZPOI.ZIDMTRIP>0 AND zcity.ZSKU =" + DatabaseUtils.sqlEscapeString(sku) + ")", cv) > 0;
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
            return false;
        }
    }
}
