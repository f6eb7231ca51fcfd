/*
 * Reads review data for points of interest (POIs) through TripDao.rawQuery, one static query per
 * method. Every query ties a user review to the main voyage, the current user's rank and the POI,
 * matching either by share id or by local id. Two of the queries pick a display name in one of two
 * ways. If any language row is flagged as the user language, that language is used; otherwise the
 * guide's default language is used. When no translation exists, the POI's own name is used. Errors
 * are reported and turned into a null cursor or a false result.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.TripDao;
import com.velbevik.model.travel.VoyageInfo;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import java.util.Date;

/**
 * Review-related read queries.
 */
public final class ReviewQueries {

    /**
     * Gets review details plus translated POI name for a specific POI (by Z_PK).
     * Returns null on error.
     */
    public static Cursor getPoiReviewDetails(TripDao trip, int poiPk) {
        // Starts as null so that a failing query leaves null to return; a cursor that is returned
        // must be closed by the caller.
        Cursor cursor = null;
        try {
            // Left joins keep the POI row even with no review, so ZA_ZRATING and ZA_USER_REVIEW
            // come back null when the user has none. A review matches by ZPOIIDSHARE only when the
            // POI's share id is positive, otherwise by ZPOI against a positive local id. A POI
            // that is not reviewable yields an empty cursor, not null.
            cursor = trip.rawQuery("select "
                    + "coalesce(POITRANSLATION.zname,zpoi.zname) as ZA_ZNAME_TRADUCTION,"
                    + "zpoi.zidshare as ZA_ZIDSHARE,"
                    + "ZUserReview.zrating as ZA_ZRATING,"
                    + "ZUserReview.ztext as ZA_USER_REVIEW ,"
                    + "ZUSERREVIEW.ZUSERID as ZR_ZIDSHARE from zpoi "
                    + " left join zvoyage on zvoyage.zismain=1 "
                    + " left join ZUserReview on zvoyage.zidmtrip=ZUserReview.zvoyageid "
                    + "and ZUserReview.ZUSERID=" + AppPreferences.getInstance(trip.context).loadUser(trip.context).rank + " and ( ZPOI.ZIDSHARE>0 and ZUserReview.ZPOIIDSHARE=ZPOI.ZIDSHARE or ZPOI.ZIDMTRIP>0 and ZUserReview.ZPOI=ZPOI.ZIDMTRIP) "
                    + " left join zcity on zcity.zidmtrip=zpoi.zcity "
                    + " left join zguide on zcity.zguide=zguide.zidmtrip "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF "
                    + " and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on " +
                    " case " +
                    " when " +
                    " (select ZUSERLANGUAGE " +
                    " from zlanguage " +
                    " where ZUSERLANGUAGE=1 " +
                    " limit 1)==1" +
                    " then LANGUAGE.ZUSERLANGUAGE =1 " +
                    " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP " +
                    " end " +
                    " left join ZTRANSLATION POITRANSLATION on POITRANSLATION.zlanguage=LANGUAGE.ZCODE and POITRANSLATION.ZMODELTYPE='poi' and (ZPOI.ZIDMTRIP = POITRANSLATION.ZMODELID or ZPOI.ZIDshare = POITRANSLATION.ZMODELIDshare) "
                    + " where " +
                    " zpoi.z_pk=" + poiPk +
                    " and ZPOI.zreviewable=1 ", null);
        } catch (Exception e) {
            // The exception is reported with false as the second argument and then swallowed, so
            // the caller only sees null.
            AndroidUtils.reportException(e, false);
        }
        return cursor;
    }

    /**
     * Returns true if today lies within the main voyage's dates and at least one reviewable POI
     * of the main voyage has no review text and no shared review, i.e. the user should be
     * prompted to review.
     */
    public static boolean hasPendingReviews(TripDao trip) {
        Cursor cursor = null;
        try {
            // The main voyage is looked up through TripDao.getInstance for the same context, not
            // through the passed trip; no voyage means nothing to prompt for.
            VoyageInfo vo = VoyageQueries.getMainVoyage(TripDao.getInstance(trip.context));
            if (vo == null) {
                return false;
            }
            Date[] dates = vo.dates;
            if (dates == null) {
                return false;
            }
            // dates[0] and dates[1] act as start and end. For a voyage from the 1st to the 10th,
            // checked on the 12th, this is false and no query runs.
            boolean inDates = AppUtils.isDateBetween(dates[0], dates[1], new Date());
            if (!inDates) {
                return false;
            }

            // Walks from the main voyage to its main trip by share id, then to its visits, then to
            // their POIs. A POI is pending when it is reviewable and the matching review is absent
            // or has empty text (ifnull maps null to ''), and also lacks a share id of 1 or more.
            // limit 1 is used because only existence matters.
            cursor = trip.rawQuery(" select zpoi.z_pk "
                    + " from zvoyage "
                    + "  left join ztrip on ztrip.zidshare=zvoyage.zmaintrip "
                    + "  left join zvisit on zvisit.ztrip=ztrip.z_pk "
                    + "  left join zpoi on (zvisit.zpoiidshare>0 and zpoi.zidshare=zvisit.zpoiidshare "
                    + " or zvisit.zpoi>0 and zpoi.zidmtrip=zvisit.zpoi ) "
                    + "  left join zUserReview on zvoyage.zidmtrip=zUserReview.zvoyageid "
                    + " and ZUserReview.ZUSERID=" + AppPreferences.getInstance(trip.context).loadUser(trip.context).rank + " and (ZPOI.ZIDSHARE>0 and zUserReview.ZPOIIDSHARE=ZPOI.ZIDSHARE or ZPOI.ZIDMTRIP>0 and zUserReview.ZPOI=ZPOI.ZIDMTRIP) "
                    + " where zvoyage.zismain = 1   "
                    + " and ZPOI.zreviewable=1"
                    + " and ifnull(zUserReview.ztext,'')=='' "
                    + " and (zUserReview.zidshare <1 or zUserReview.zidshare is null ) limit 1 ", null);

            // moveToFirst is false for an empty result; the first column must also be a positive
            // z_pk.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            // Any exception, including one from loading preferences or comparing dates, counts as
            // no pending reviews.
            AndroidUtils.reportException(e, false);
            return false;
        } finally {
            // Runs on every return, including the early returns taken before the query while the
            // cursor is still null.
            AndroidUtils.closeCursor(cursor);
        }
    }

    /**
     * Returns cursor of reviewable POIs in the main voyage that have no review text and no
     * shared review. Columns: _id (z_pk), ZA_ZNAME_TRADUCTION. Caller must close the cursor.
     * Returns null on error.
     */
    public static Cursor getUnreviewedPoiNames(TripDao trip) {
        try {
            // Uses the same pending filter as hasPendingReviews and the same name selection as
            // getPoiReviewDetails. The _id alias is the key column that Android's CursorAdapter
            // expects. group by _id collapses repeats of one POI, such as several visits to it,
            // into one row, and the rows are sorted by display name.
            return trip.rawQuery("select zpoi.z_pk as _id, coalesce(POITRANSLATION.zname,zpoi.zname) as ZA_ZNAME_TRADUCTION "
                    + " from zvoyage "
                    + "  left join ztrip on ztrip.zidshare=zvoyage.zmaintrip "
                    + "  left join zvisit on zvisit.ztrip=ztrip.z_pk "
                    + "  left join zpoi on (zvisit.zpoiidshare>0 and zpoi.zidshare=zvisit.zpoiidshare or zvisit.zpoi>0 and zpoi.zidmtrip=zvisit.zpoi ) "
                    + "  left join zUserReview on zvoyage.zidmtrip=zUserReview.zvoyageid "
                    + " and ZUserReview.ZUSERID=" + AppPreferences.getInstance(trip.context).loadUser(trip.context).rank + " and (ZPOI.ZIDSHARE>0 and zUserReview.ZPOIIDSHARE=ZPOI.ZIDSHARE or ZPOI.ZIDMTRIP>0 and zUserReview.ZPOI=ZPOI.ZIDMTRIP) "
                    + " left join zcity on zcity.zidmtrip=zpoi.zcity "
                    + " left join zguide on zcity.zguide=zguide.zidmtrip "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " left join ZLANGUAGE LANGUAGE on case  when  (select ZUSERLANGUAGE  from zlanguage  where ZUSERLANGUAGE=1  limit 1)==1 then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP  end "
                    + " left join ZTRANSLATION POITRANSLATION on POITRANSLATION.zlanguage=LANGUAGE.ZCODE and POITRANSLATION.ZMODELTYPE='poi' and (ZPOI.ZIDMTRIP = POITRANSLATION.ZMODELID or ZPOI.ZIDshare = POITRANSLATION.ZMODELIDshare) "
                    + " where zvoyage.zismain = 1   "
                    + " and ZPOI.zreviewable=1"
                    + " and ifnull(zUserReview.ztext,'')=='' "
                    + " and (zUserReview.zidshare <1 or zUserReview.zidshare is null ) "
                    + " group by _id "
                    + " order by ZA_ZNAME_TRADUCTION", null);
        } catch (Exception e) {
            // Reported and turned into null, so callers must handle null as well as an empty
            // cursor.
            AndroidUtils.reportException(e, false);
            return null;
        }
    }
}
