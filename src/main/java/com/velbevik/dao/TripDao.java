/*
 * Reads and writes the app's local database tables for trips, points of interest (POIs), queued
 * posts and suggestions, and returns the results as plain values, lists, maps, bundles or open
 * cursors. One shared instance, created by getInstance, uses the inherited db handle and
 * contentValues buffer. savePost and saveVisit fill that buffer, so clearCache runs before and
 * after each of them to keep one write's columns out of the next. Queued posts live in the
 * parameter table under keys beginning with post_: savePost writes them, getSavedItems lists them,
 * hasPendingPosts detects them and deleteParam removes them. Most lookups report failures through
 * AndroidUtils.reportException and fall back to -1, 0, false, null or an empty collection instead
 * of throwing.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.aruba.guide.R;
import com.velbevik.model.Accommodation;
import com.velbevik.model.ArticleDescription;
import com.velbevik.dao.entity.BookingInfo;
import com.velbevik.model.Picture;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.TagSelector;
import com.velbevik.model.TripVisit;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.SavedItemsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class TripDao extends Database {

    /**
     * Holds the single instance. It is built on the first getInstance call and then returned
     * unchanged.
     */
    private static TripDao instance;
    private TripDao(Context context) {
        super(context);
    }

    /**
     * Creates the instance only when none exists yet. A Context passed on any later call is
     * ignored and the existing instance is returned.
     */
    public static TripDao getInstance(Context context) {
        if (instance == null) {
            instance = new com.velbevik.dao.TripDao(context);
        }
        return instance;
    }

    @Override
    protected final void clearCache() {
        // Leaves a null buffer alone and skips clearing one that is already empty. savePost and
        // saveVisit call this both before filling the buffer and in their finally blocks.
        if ((this.contentValues != null) && (this.contentValues.size() > 0)) {
            this.contentValues.clear();
        }
    }

    /** Builds the column list and VALUES part of an insert statement */
    public static String buildInsertQuery(final String tableName, final ContentValues values,
                                          final String[][] constantValues) {
        final String where = null;
        StringBuilder query = new StringBuilder();
        StringBuilder valuesQuery = new StringBuilder();

        // Produces text of the form TABLE ( col1,col2,...) VALUES ('v1','v2',...) with no leading
        // INSERT INTO, so the caller adds the verb. For example, table ZPOI with values
        // {zname=Bar's} and constants {{"zfavorite","1"}} yields ZPOI ( zname,zfavorite) VALUES
        // ('Bar''s',1).
        query.append(tableName).append(" ( ");
        int i = 0;
        // Columns and values are appended in the same pass over keySet, so the nth column always
        // pairs with the nth value, whatever order the keys come in.
        for (String key : values.keySet()) {
            query.append(key);
            valuesQuery.append("'");
            // Each value is wrapped in single quotes with embedded quotes doubled, so SQL reads it
            // as one string literal. A null value takes the first branch, and StringBuilder writes
            // it as the four letters null inside the quotes.
            valuesQuery.append(values.get(key) == null ? null : values.get(key).toString()
                    .replace("'", "''"));
            valuesQuery.append("'");
            // A comma follows every entry except the last one. The last one also gets a comma when
            // constant pairs are still to be appended, so the joined list has no stray leading or
            // trailing comma.
            if (i < values.keySet().size() - 1 || constantValues != null && constantValues.length > 0) {
                query.append(",");
                valuesQuery.append(",");
            }
            i++;
        }
        // Each constant pair holds a column name and then a value. The value is copied in without
        // surrounding quotes, so a text constant must already carry its own quoting.
        if (constantValues != null) {
            for (int j = 0; j < constantValues.length; j++) {
                query.append(constantValues[j][0]);
                valuesQuery.append(constantValues[j][1].replace("'", "'"));
                if (j < constantValues.length - 1) {
                    query.append(",");
                    valuesQuery.append(",");
                }
            }
        }
        query.append(") VALUES (").append(valuesQuery).append(")");
        if (!AndroidUtils.isEmptyText(where)) {
            query.append(" WHERE ").append(where);
        }
        return query.toString();
    }

    /**
     * Uses AppUtils.todayStartMillis() as the time. The three-argument overload lets a caller pass
     * a fixed value instead, for example to stamp several rows identically.
     */
    public static void setTimestamps(boolean existsValue, ContentValues value) {
        setTimestamps(existsValue, value, AppUtils.todayStartMillis());
    }

    public static void setTimestamps(boolean existsValue, ContentValues value, long todayStartMillis) {
        // An existing row gets only ZUPDATEDAT, so its ZCREATEDAT stays as first written. A new
        // row gets both columns set to the same value.
        if (existsValue) {
            value.put("ZUPDATEDAT", todayStartMillis);
        } else {
            value.put("ZCREATEDAT", todayStartMillis);
            value.put("ZUPDATEDAT", todayStartMillis);
        }
    }

    public final boolean hasPendingPosts() {
        boolean result = false;

        Cursor cursor = null;
        try {
            // Appending LIMIT 1 to the selection stops at the first match, since only presence
            // matters. In LIKE the underscore matches any single character, so the pattern accepts
            // any key that starts with post followed by at least one more character.
            cursor = db.query(context.getString(R.string.ZPARAM_TAB_NAME),
                    new String[]{
                            context.getString(R.string.ZVALUE_COLUM_TAB_NAME),
                            context.getString(R.string.ZKEY_COLUM_NAME)},
                    context.getString(R.string.ZKEY_COLUM_NAME)
                            + " like 'post_%' LIMIT 1 ",
                    new String[]{}, null);

            // Any matching row, of any post type, makes the result true. A query error is reported
            // and leaves the result false.
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        } finally {
            // closeCursor runs in finally, so the cursor is released whether the query succeeded
            // or threw.
            AndroidUtils.closeCursor(cursor);
        }
        return result;
    }

    /**
     * Returns list of saved/updated items
     */
    public final ArrayList<SavedItemsActivity.SavedItem> getSavedItems() {

        // Every row whose key matches post_% becomes one SavedItem, in cursor order.
        ArrayList<SavedItemsActivity.SavedItem> savedItems = new ArrayList<SavedItemsActivity.SavedItem>();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    context.getString(R.string.ZPARAM_TAB_NAME),
                    new String[]{context.getString(R.string.ZVALUE_COLUM_TAB_NAME),
                            context.getString(R.string.ZKEY_COLUM_NAME)},
                    context.getString(R.string.ZKEY_COLUM_NAME) + " like 'post_%'",
                    new String[]{},
                    null);

            while (cursor != null && cursor.moveToNext()) {
                SavedItemsActivity.SavedItem saved = new SavedItemsActivity.SavedItem();

                // Column 0 is the stored value, the JSON text savePost built from the post Bundle.
                // Column 1 is the key, for example post_review_12 for objectid review_12.
                String link = cursor.getString(0);

                // A row whose value is not valid JSON throws here. The loop then ends in the outer
                // catch, so only the items built before that row are returned.
                JSONObject jsonObject = new JSONObject(link);
                String type = cursor.getString(1);

                boolean isPic = type.startsWith("post_poi");

                // The key prefix picks the title template. optString returns an empty string for a
                // missing name, so the placeholder is filled with nothing instead of failing.
                if (isPic) {
                    saved.title = context.getString(R.string.Link_to_tow_points__STRING,
                            jsonObject.optString("name"));
                } else if (type.startsWith("post_postcard")) {
                    saved.title = context.getString(R.string.postcard_s_);
                } else if (type.startsWith("post_picture")) {
                    // poi_id is parsed with Integer.valueOf. A non-numeric id or a failing name
                    // lookup falls back to the plain Picture title, and the loop goes on with the
                    // next row.
                    try {
                        if (!AppUtils.isBlank(jsonObject.optString("poi_id"))) {
                            saved.title = context.getString(R.string.Picture_of_tow_points__STRING,
                                    PointOfInterest.loadName(
                                            Integer.valueOf(jsonObject.optString("poi_id")), this));
                        } else {
                            saved.title = context.getString(R.string.Picture);
                        }
                    } catch (Exception e) {
                        saved.title = context.getString(R.string.Picture);
                    }
                } else if (type.startsWith("post_review")) {
                    saved.title = context.getString(R.string.Review_of_tow_points__STRING,
                            jsonObject.optString("name"));
                } else if (type.startsWith("post_check_in")) {
                    saved.title = context.getString(R.string.Check_In_at_tow_points__STRING,
                            jsonObject.optString("name"));
                } else if (type.startsWith("post_link_journal")) {
                    saved.title = context.getString(R.string.Link_to_your_journal);
                } else if (type.startsWith("post_link_to")) {
                    saved.title = context.getString(R.string.Link_to_tow_points__STRING,
                            jsonObject.optString("name"));
                } else if (type.startsWith("post_link_itinerary")) {
                    saved.title = context.getString(R.string.Link_to_your_itinerary);
                } else if (type.startsWith("post_link_dashboard")) {
                    saved.title = context.getString(R.string.your_online_dashboard);
                } else {
                    // A key matching none of the prefixes shows its stored name directly.
                    saved.title = jsonObject.optString("name");
                }

                saved.imagePath = jsonObject.optString("picture_local");

                // Boolean.valueOf is true only for the text true in any letter case. A missing
                // flag gives an empty string and therefore false.
                saved.local = Boolean.valueOf(jsonObject.optString("is_journal_entry"));

                saved.type = type;

                // link holds the whole stored JSON text, not only a URL.
                saved.link = link;

                savedItems.add(saved);
            }
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return savedItems;
    }

    /**
     * Saves new or updated items to DB
     */
    public final boolean savePost(String objectid, Bundle postBundle) {
        // Starts from an empty shared buffer, so columns left by another write are not saved with
        // this post.
        clearCache();
        boolean result = false;
        try {
            // The key gets the post_ prefix that getSavedItems and hasPendingPosts filter on. For
            // example, objectid check_in_5 becomes post_check_in_5.
            contentValues.put(
                    context.getString(R.string.ZKEY_COLUM_NAME),
                    "post_" + objectid);
            contentValues.put(
                    context.getString(R.string.ZVALUE_COLUM_TAB_NAME),
                    AndroidUtils.bundleToJson(postBundle).toString());

            // Updates the row for this key first and inserts only when no row changed. Saving the
            // same objectid twice therefore keeps one row holding the latest bundle.
            int updated = db.update(context.getString(R.string.ZPARAM_TAB_NAME), context
                            .getString(R.string.ZKEY_COLUM_NAME)
                            + "= 'post_" + objectid + "'",
                    contentValues);
            result = updated > 0;
            if (!result) {
                if (db.insert(
                        context.getString(R.string.ZPARAM_TAB_NAME),
                        contentValues) > 0) {
                    result = true;
                }
            }
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        } finally {
            // Clears the buffer even after a failure, so the next write starts empty.
            clearCache();
        }

        return result;
    }

    /**
     * Removes item from the DB
     */
    public final boolean deleteParam(String key) {
        boolean result = false;
        try {
            // The key is matched whole, so the caller passes the full stored key, such as a
            // SavedItem's type (post_ plus the objectid). A failure is reported and gives false.
            result = db.delete(
                    context.getString(R.string.ZPARAM_TAB_NAME),
                    context.getString(R.string.ZKEY_COLUM_NAME) + " = '" + key + "'",
                    null);

        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        }
        return result;
    }

    public final int getSuggestionCount() {
        Cursor cursor = null;
        try {
            // Each UNION ALL branch yields one COUNT row, and the outer SUM adds them. Plain UNION
            // would merge equal rows, so two branches counting 3 each would sum to 3 instead of 6.
            // The branches count unsuggested ratings, and reviews on POIs with a positive zidmtrip
            // or with zuserAskToPostOnFacebook=1. They also count suggested pictures and
            // unsuggested non-private POIs without zidmtrip in the selected guide's cities, plus
            // every correction and postcard row.
            cursor = rawQuery(
                    "SELECT SUM(Total) FROM (" +
                            "SELECT COUNT(*) AS Total FROM ZUSERRATING LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.z_pk"
                            + " WHERE  (ZUSERRATING.zalreadysuggested=0 OR ZUSERRATING.zalreadysuggested is null)"
                            + " AND ZPOI.zidmtrip>0 " +

                            " UNION ALL SELECT COUNT(*) FROM ZREVIEW LEFT JOIN ZPOI ON ZPOI.zidmtrip=zreview.ZPOI"
                            + " WHERE  (((ifnull( ZREVIEW.zidmtrip , '') = '' OR zreview.zidmtrip=0)"
                            + " AND (zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null)"
                            + " AND ZPOI.zidmtrip>0) OR zreview.zuserAskToPostOnFacebook=1) " +

                            " UNION ALL SELECT COUNT(*)  FROM ZPICTURE "
                            + " LEFT JOIN ZGUIDE ON ZGUIDE.zisselected=1 "
                            + " LEFT JOIN ZCITY CITY ON CITY.ZGUIDE=ZGUIDE.ZIDMTRIP "
                            + " LEFT JOIN ZPOI ON zpicture.ZPOI=ZPOI.zidmtrip "
                            + " WHERE  CITY.zidmtrip=ZPOI.zcity "
                            + " AND (zpicture.ZPOI>0 "
                            + " AND ZPOI.zidmtrip>0 "
                            + " AND (zpicture.zidmtrip is null  OR zpicture.zidmtrip=0) "
                            + " AND (zpicture.zalreadysuggested=0  OR zpicture.zalreadysuggested is null) "
                            + " AND (zpicture.zissuggest=1 )) " +

                            " UNION ALL SELECT COUNT(*) FROM ZGUIDE"
                            + " LEFT JOIN ZCITY CITY ON CITY.ZGUIDE=ZGUIDE.ZIDMTRIP"
                            + " LEFT JOIN ZPOI on CITY.zidmtrip=ZPOI.zcity"
                            + " WHERE  ZGUIDE.zisselected "
                            + " AND ZPOI.z_pk>0   "
                            + " AND ((ZPOI.zidmtrip is null OR ZPOI.zidmtrip=0)"
                            + " AND (ZPOI.zalreadysuggested=0 OR ZPOI.zalreadysuggested is null)"
                            + " AND (ZPOI.zisprivate is null OR ZPOI.zisprivate=0))" +
                            " UNION ALL SELECT COUNT(*) FROM ZSUGGESTPOICORRECTION" +
                            " UNION ALL SELECT COUNT(*) FROM zpostcard" +
                            ")", null);

            // SUM without GROUP BY gives a single row. A missing row or a query failure yields 0.
            if (cursor == null || !cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getInt(0);
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
            return 0;
        } finally {
            // The cursor is closed in finally, including after the early returns above.
            AndroidUtils.closeCursor(cursor);
        }
    }

    public final ArrayList<String> getSuggestionLabels(final Context context) {
        final ArrayList<String> result = new ArrayList<String>();
        Cursor cursor = null;
        // Each column alias comes from the STRING_STRING_to_share resource with the literal token
        // %1$d as its first argument, so the token survives into the column name. Apostrophes in
        // the label text are doubled so the alias stays a valid quoted SQL literal inside its '%s'
        // slot.
        try {
            // Builds one row of six counts whose aliases are the display labels, in the order
            // ratings, reviews, pictures, POIs, corrections, postcards. Ratings and pictures are
            // counted here without the POI and city joins that getSuggestionCount uses, so these
            // counts can be larger than its branches.
            cursor = rawQuery(
                    String.format(
                            "SELECT "
                                    // ratings
                                    + " ( SELECT COUNT(*) FROM ZUSERRATING where " +
                                    "(ZUSERRATING.zalreadysuggested=0 OR ZUSERRATING.zalreadysuggested is null)) "
                                    + "AS '%s' "
                                    // reviews
                                    + ", (SELECT COUNT(*) FROM ZREVIEW LEFT JOIN ZPOI ON ZPOI.zidmtrip=zreview.ZPOI"
                                    + " WHERE "
                                    + "(((ifnull( ZREVIEW.zidmtrip , '') = '' OR zreview.zidmtrip=0) AND "
                                    + "(zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null) "
                                    + "AND ZPOI.zidmtrip>0) OR zreview.zuserAskToPostOnFacebook=1))"
                                    + " AS '%s'"
                                    // pictures
                                    + ", (SELECT COUNT(*) FROM ZPICTURE"
                                    + "  WHERE "
                                    + "(  ZPICTURE.zPOI>0 "
                                    + "AND (ZPICTURE.zidmtrip is null OR ZPICTURE.zidmtrip=0) "
                                    + "AND (ZPICTURE.zalreadysuggested=0 OR ZPICTURE.zalreadysuggested is null) "
                                    + "AND (ZPICTURE.zissuggest=1 )))"
                                    + " AS '%s' "
                                    // suggested POI's
                                    + ", (SELECT COUNT(*) FROM zguide "
                                    + " left join zcity city on city.zguide=zguide.zidmtrip "
                                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                                    + "WHERE  zguide.zisselected=1 "
                                    + " AND ((zpoi.zidmtrip is null OR zpoi.zidmtrip=0)  "
                                    + "AND (zpoi.zalreadysuggested=0 OR zpoi.zalreadysuggested is null) "
                                    + "AND (zpoi.zisprivate is null OR zpoi.zisprivate=0)) "
                                    + ") AS '%s' "
                                    // corrections
                                    + ", ( SELECT COUNT(*) FROM "
                                    + "ZSUGGESTPOICORRECTION"
                                    + ")AS '%s'"
                                    // postcards
                                    + ",(SELECT COUNT(*) FROM zpostcard) AS '%s'",

                            context.getString(
                                    R.string.STRING_STRING_to_share,
                                    "%1$d",
                                    context.getString(R.string.rating_s_).replaceAll("'",
                                            "''")),
                            context.getString(
                                    R.string.STRING_STRING_to_share,
                                    "%1$d",
                                    context.getString(R.string.review_s_).replaceAll("'",
                                            "''")),
                            context.getString(
                                    R.string.STRING_STRING_to_share,
                                    "%1$d",
                                    context.getString(R.string.picture_s_).replaceAll("'",
                                            "''")),
                            context.getString(
                                    R.string.STRING_STRING_to_share,
                                    "%1$d",
                                    context.getString(R.string.point_s__of_interest).
                                            replaceAll("'", "''")),
                            context.getString(
                                    R.string.STRING_STRING_to_share,
                                    "%1$d",
                                    context.getString(
                                            R.string.point_of_interest_correction_s_).
                                            replaceAll("'", "''")),
                            context.getString(
                                    R.string.STRING_STRING_to_share,
                                    "%1$d",
                                    context.getString(R.string.postcard_s_).replaceAll("'",
                                            "''"))
                    ), null);

            // Only the first row is read. Each column name is used as a format string whose %1$d
            // token receives that column's count, so a count of 3 puts 3 in place of the token.
            // Zero counts are skipped, so the list can be empty.
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    final int amount = cursor.getInt(i);
                    if (amount > 0) {
                        final String string = String.format(
                                cursor.getColumnName(i),
                                amount);
                        result.add(string);
                    }
                }
            }
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return result;
    }

    public final int getIdMtripByPkString(final int pk, final String tableName) {
        int result = 0;

        // pk is passed on as the zidmtrip value to match, and the z_pk of that row comes back. A
        // non-positive pk returns 0 without a query, while a pk with no matching row returns -1,
        // so callers can tell the two cases apart.
        if (pk > 0) {
            result = findPkByMtripIdString(String.valueOf(pk), tableName);
        }
        return result;
    }

    public final int findPkByMtripIdString(final String idMTrip, final String tableName) {
        int result = -1;
        Cursor cursor = null;
        try {
            // Blank text returns -1 before any query.
            if (AppUtils.isBlank(idMTrip)) {
                return result;
            }
            // idMTrip goes into the SQL unquoted, so the text 42 produces WHERE zidmtrip=42.
            // tableName is inserted as given.
            cursor = rawQuery("SELECT z_pk"
                            + " FROM " + tableName + " WHERE "
                            + "zidmtrip="
                            + idMTrip,
                    null);
            // The first matching row's z_pk is returned. No match or a failure leaves -1.
            if (cursor != null) {
                final boolean cursorMoveToFirst = cursor.moveToFirst();
                if (cursorMoveToFirst) {
                    result = cursor.getInt(0);
                } else {
                    return result;
                }
            }
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return result;
    }

    /**
     * Retrieves the pk of the first row matching the given where clause.
     */
    public final int findPk(final String iDMTrip, final String tableName) {
        int result = -1;
        Cursor cursor = null;
        try {
            if (AppUtils.isBlank(iDMTrip)) {
                return result;
            }
            // The argument is the whole WHERE clause, not an id. For example, findPk("zidshare=7",
            // "ZPOI") runs SELECT z_pk FROM ZPOI WHERE zidshare=7. With no ORDER BY, the database
            // decides which row comes first when several match.
            cursor = rawQuery("SELECT z_pk"
                            + " FROM " + tableName + " WHERE " + iDMTrip,
                    null);
            if (cursor != null) {
                final boolean cursorMoveToFirst = cursor.moveToFirst();
                if (cursorMoveToFirst) {
                    result = cursor.getInt(0);
                } else {
                    return result;
                }
            }
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return result;
    }

    public final int getIdShareByPk(final int pk, final String tableName) {
        int result = -1;

        Cursor cursor = null;
        try {
            // Binds pk as a selection argument and reads the ZIDSHARE column. No row or a failure
            // returns -1.
            cursor = db
                    .query(tableName,
                            new String[]{"ZIDSHARE"},
                            "z_Pk=?",
                            new String[]{String.valueOf(pk)});

            if (cursor != null && cursor.getCount() > 0) {
                result = cursor.getInt(0);
            }

        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return result;
    }

    public final int getIdMtripByPk(final int pk, final String tableName) {
        int result = -1;
        // Non-positive keys return -1 without touching the database.
        if (pk <= 0) {
            return -1;
        }
        Cursor cursor = null;
        try {
            // Follows the same steps as getIdShareByPk but reads zidmtrip. A missing row or a
            // failure also returns -1.
            cursor = db
                    .query(tableName,
                            new String[]{"zidmtrip"},
                            "z_pk=?",
                            new String[]{String.valueOf(pk)});

            if (cursor != null && cursor.getCount() > 0) {
                result = cursor.getInt(0);
            }

        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return result;
    }

    public final int findPkByIdShareRaw(final int iDShare, final String tableName) {
        Cursor cursor = null;
        int result = -1;

        // Non-positive share ids return -1 at once. The cursor is still null at this point.
        if (iDShare <= 0) {
            AndroidUtils.closeCursor(cursor);
            return result;
        }

        try {
            // Writes the number straight into the selection text, for example zidshare=15, whereas
            // findPkByIdShare binds it as ?. Otherwise both follow the same steps and return z_pk
            // or -1.
            cursor = db.query(
                    tableName,
                    new String[]{"z_pk"},
                    "zidshare="
                            + String.valueOf(iDShare),
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                result = cursor.getInt(0);
            }
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return result;
    }

    public final int findPkByIdShare(final int iDShare, final String tableName) {
        Cursor cursor = null;
        int result = -1;

        if (iDShare <= 0) {
            AndroidUtils.closeCursor(cursor);
            return result;
        }

        try {
            // Binds the share id as ?. The lookup and the -1 default match findPkByIdShareRaw.
            cursor = db.query(
                    tableName,
                    new String[]{"z_pk"},
                    "zidshare=?",
                    new String[]{String.valueOf(iDShare)});
            if (cursor != null && cursor.getCount() > 0) {
                result = cursor.getInt(0);
            }

        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return result;
    }

    public final BookingInfo getBookingInfo(final int poiPk) {
        // Non-positive POI keys return null without a query.
        if (poiPk <= 0) {
            return null;
        }
        Cursor cursor = null;
        try {

            // Matches rows by ZPOI and keeps only those with at least one non-empty phone, website
            // or email. A row with all three blank counts as no booking info, and null is
            // returned.
            cursor = rawQuery(
                    "SELECT ZPHONE,ZWEBSITE,ZEMAIL"
                            + " FROM ZBOOKINGINFO WHERE "
                            + " ZPOI =" + poiPk + " AND "
                            + "((ZPHONE is not null AND ZPHONE != '') OR "
                            + "(ZWEBSITE is not null AND ZWEBSITE != '') OR "
                            + "(ZEMAIL is not null AND ZEMAIL != '') ) ",
                    null);
            if (cursor == null) {
                return null;
            }
            boolean moveToFirst = cursor.moveToFirst();
            if (!moveToFirst) {
                return null;
            }
            // Only the first qualifying row is used. Columns 0, 1 and 2 follow the SELECT order:
            // phone, website, email.
            BookingInfo result = new BookingInfo();
            result.phone = cursor.getString(0);
            result.website = cursor.getString(1);
            result.email = cursor.getString(2);
            return result;
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
            return null;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    /** The feed post of a local picture: its file as "link" and "picture". */
    public final Bundle createPictureBundle(final String localPath, final Context context) {
        final Bundle params = new Bundle();
        final String uri = Uri.fromFile(new File(localPath)).toString();
        params.putString("link", uri);
        params.putString("picture", uri);
        return params;
    }

    /** Whether the subject is active. */
    public final boolean isAvailable(final int subjectId) {
        Cursor cursor = null;
        try {
            // subjectId is bound and compared with zidmtrip, and any active row makes the result
            // true. Only Exception is caught here, so an Error from the query propagates, unlike
            // the Throwable catches elsewhere in this class.
            cursor = rawQuery("SELECT 1 FROM zsubject WHERE zidmtrip=? AND zisactive=1", new String[] { String.valueOf(subjectId) });
            return cursor != null && cursor.moveToFirst();
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            return false;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    public final String getSortKeyName(final String sortKey) {
        Cursor cursor = null;
        try {
            // LANGUAGEDEFAULT is the default language in the selected guide's language config.
            // When that config item has no language, the default is taken from the first guide
            // whose type is app. LANGUAGE is the user language when its code is among the selected
            // guide's configured languages, and LANGUAGEDEFAULT otherwise. The translation is
            // joined on model type sort_key, the key's zidmtrip and that language's code.
            final String query =
                    " SELECT "
                            + TripQueries.coalesceTwo("SORTKEYTRANSLATION.zname", "zsortkey.zname")
                            + " FROM ZSORTKEY "
                            + " left join zguide on zguide.zisselected=1 "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF"
                            + " and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null"
                            + " and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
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
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF"
                            + " and ul.zcode=zlanguage.zcode ) LIMIT 1 "
                            + " ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1 "
                            + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                            " left join ZTRANSLATION SORTKEYTRANSLATION on "
                            + "SORTKEYTRANSLATION.ZMODELTYPE='sort_key' "
                            + " and ZSORTKEY.zidmtrip=SORTKEYTRANSLATION.ZMODELID "
                            + " and SORTKEYTRANSLATION.zlanguage=LANGUAGE.ZCODE "
                            + " WHERE " + "ZSORTKEY.ZSORTKEY= ? ";

            // The sort key is bound as ?. The selected column is built by TripQueries.coalesceTwo
            // from the translated name and the plain name, and the first row's value is returned.
            // No row or a failure gives null.
            cursor = rawQuery(query, new String[]{sortKey});
            if (cursor == null) {
                return null;
            }
            boolean moveToFirst = cursor.moveToFirst();
            if (!moveToFirst) {
                return null;
            }
            String result = cursor.getString(0);
            return result;
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
            return null;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    public final Object[] getSortKeyInfo() {
        Cursor cursor = null;
        try {
            // get the first sort key
            final String sortKeyQuery =
                    " SELECT distinct zsortkey.zsortkey " +
                            " , CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 " +
                            "OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' " +
                            " THEN SORTKEYCONFITEMDEFAULT.ZASCEND" +
                            " else SUBJECTSORTKEYCONFITEM.ZASCEND end " +

                            " FROM zguide " +
                            " LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT"
                            + " ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF"
                            + " AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1 " +
                            " LEFT JOIN zsubject ON ZSUBJECT.ztype='tour' AND zsubject.zisactive=1" +
                            " LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM"
                            + " ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF"
                            + " AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1 " +
                            " LEFT JOIN zsortkey ON CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1"
                            + " OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' " +
                            " THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY " +
                            " ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY END " +
                            " where  zguide.zisselected=1 ";


            // Takes the default key of the active tour subject's sort config when that item has a
            // zidmtrip of at least 1. Otherwise it takes the default key of the selected guide's
            // sort config. The second column is the matching ascending flag.
            cursor = rawQuery(sortKeyQuery, null);
            if (cursor == null) {
                // Every fallback is the String array {popularityRank, 1}, so result[1] is the
                // String 1 there but an Integer on success. Code reading result[1] meets either
                // type.
                return new String[]{"popularityRank", Integer.valueOf(1).toString()};
            }
            boolean moveToFirst = cursor.moveToFirst();
            if (!moveToFirst) {
                return new String[]{"popularityRank", Integer.valueOf(1).toString()};
            }
            // Only the first row is read. The key is passed through AppUtils.emptyIfNull and the
            // flag is read as an int.
            Object[] result = new Object[2];
            result[0] = AppUtils.emptyIfNull(cursor.getString(0));
            result[1] = cursor.getInt(1);
            return result;
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
            return new String[]{"popularityRank", Integer.valueOf(1).toString()};
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    public final ArrayList<String[]> getSubjectColors() {
        final ArrayList<String[]> result = new ArrayList<String[]>();
        Cursor cursor = null;
        try {
            cursor = db
                    .query("ZSUBJECT",
                            new String[]{
                                    "zidmtrip",
                                    "ZCOLOR",
                                    "ZSYMBOL"},
                            null, null, null);
            // Each row becomes {zidmtrip, ZCOLOR, ZSYMBOL} as strings, in cursor order.
            while (cursor != null && cursor.moveToNext()) {
                // For subject 900002 the stored color is replaced by the darkGreyColor resource.
                // Masking with 0xFFFFFF drops the alpha byte and %06X prints six hex digits, so
                // 0xFF333333 becomes #333333.
                if (cursor.getInt(0) == 900002) {
                    result.add(new String[]{cursor.getString(0), String.format
                            ("#%06X", (0xFFFFFF & AndroidUtils.getColorCompat(context,
                                    R.color.darkGreyColor))), cursor.getString(2)});
                } else {
                    result.add(new String[]{cursor.getString(0),
                            cursor.getString(1), cursor.getString(2)});
                }
            }
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
            // A failure returns null instead of the rows read so far. Callers need a null check
            // here, unlike getSavedItems, which returns a list.
            return null;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return result;
    }

    /**
     * @return -1 as default
     */
    public final int getTopPoiPk(final int poiPk) {

        // Non-positive input returns -1, the documented default.
        if (poiPk <= 0) {
            return -1;
        }

        int result = -1;

        Cursor cursor = null;
        try {
            // Looks at POIs of active tour subjects that are enabled in the selected guide's
            // subject config and located in its cities. It keeps those with a ZPOIRELATION row
            // whose ztopoi equals poiPk and that carry tag 202, and takes the z_pk of the one with
            // the highest zpopularityrank. The tag matches by share id when ZMODELIDSHARE is
            // positive, and by zidmtrip otherwise.
            final String query =
                    " SELECT ZPOI.z_pk FROM zsubject "
                            + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                            + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                            + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                            + " left join zpoi on zpoi.zcity=city.zidmtrip "
                            + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip"
                            + " LEFT JOIN zmodeltag ON "
                            + "( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN "
                            + "zmodeltag.ZMODELIDSHARE=zpoi.zidshare"
                            + " ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND "
                            + "zmodeltag.zmodeltype='poi'"
                            + " WHERE  zguide.zisselected=1 "
                            + " AND zsubject.zisactive=1"
                            + " AND zsubject.ztype='tour'"
                            + " AND zpoi.zsubject=zsubject.zidmtrip"
                            + " AND ZPOIRELATION.ztopoi =" + poiPk
                            + " AND zmodeltag.ztag=202"
                            + " order by ZPOI.zpopularityrank desc "
                            + "LIMIT 1 ";

            cursor = rawQuery(query, null);
            // No match returns -1, and a failure also leaves -1.
            if (cursor == null || !cursor.moveToFirst()) {
                return -1;
            }

            result = cursor.getInt(0);
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return result;
    }

    /**
     * Returns the active source names of a POI mapped to their urls.
     */
    public final HashMap<String, String> getSourceLinks(final int poiId) {
        final HashMap<String, String> sources = new HashMap<String, String>();
        // Non-positive ids give an empty map without a query.
        if (poiId <= 0) {
            return sources;
        }
        Cursor cursor = null;
        try {
            // DISTINCT applies to the whole name and url pair, parentheses or not. A source name
            // with two urls returns two rows, and the later put overwrites the earlier one in the
            // map.
            cursor = rawQuery(
                    " SELECT distinct(ZSOURCETYPE.ZNAME),ZSOURCE.zurl FROM zsource"
                            + " LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP"
                            + " WHERE ZSOURCETYPE.ZISACTIVE=1 AND ZSOURCETYPE.zvisible=1"
                            + " AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID= "
                            + poiId + ")", null);
            while (cursor != null && cursor.moveToNext()) {
                sources.put(cursor.getString(0), cursor.getString(1));
            }
            sources.containsKey("mTrip");
            return sources;
        } catch (Throwable ex) {
            // A failure returns the map holding whatever entries were put before it.
            AndroidUtils.reportException(ex, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return sources;
    }

    public final HashMap<String, ArrayList<String>> getFacilitiesByType(final int poiPk) {
        Cursor cursor = null;
        final HashMap<String, ArrayList<String>> facilities =
                new HashMap<String, ArrayList<String>>();
        try {
            // poiPk is compared with ZPOI.zidmtrip. The POI is joined to its hotel facilities and
            // their facility types, keeping only translations in one resolved language, chosen as
            // in getSortKeyName: the user language if the selected guide offers it, otherwise the
            // guide's default.
            cursor = db.query(
                    "ZPOI",

                    " left join zguide on zguide.zisselected=1 "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF"
                            + " and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null"
                            + " and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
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
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF"
                            + " and ul.zcode=zlanguage.zcode ) LIMIT 1 "
                            + " ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1 "
                            + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +

                            " LEFT JOIN ZPOIHOTELFACILITY ON "
                            + "ZPOIHOTELFACILITY.ZPOI=ZPOI.zidmtrip"
                            + " LEFT JOIN ZHOTELFACILITYTRANSLATION"
                            + " ON "
                            + "ZPOIHOTELFACILITY.zhotelfacility=ZHOTELFACILITYTRANSLATION.zhotelfacility"
                            + " LEFT JOIN ZHOTELFACILITY"
                            + " ON "
                            + "ZPOIHOTELFACILITY.zhotelfacility=zhotelfacility.zidmtrip"
                            + " LEFT JOIN ZFACILITYTYPE"
                            + " ON "
                            + "ZHOTELFACILITY.zfacilitytype=ZFACILITYTYPE.zidmtrip"
                            + " LEFT JOIN ZFACILITYTYPETRANSLATION"
                            + " ON "
                            + "ZFACILITYTYPE.zidmtrip=ZFACILITYTYPETRANSLATION.ZFACILITYTYPE",

                    new String[]{
                            "ZHOTELFACILITYTRANSLATION.zname",
                            "ZFACILITYTYPETRANSLATION.zname"
                    },
                    "ZPOI.zidmtrip=" + poiPk
                            + " AND "
                            + "ZFACILITYTYPETRANSLATION.zlanguage=language.zcode"
                            + " AND "
                            + "ZHOTELFACILITYTRANSLATION.zlanguage=language.zcode"
                            + " ",
                    null,
                    "ZFACILITYTYPETRANSLATION.zidmtrip,ZFACILITYTYPETRANSLATION.zname",
                    true);

            // Groups facility names by type name in cursor order. For example, rows (Pool,
            // Leisure), (Sauna, Leisure) and (Wifi, Services) give {Leisure=[Pool, Sauna],
            // Services=[Wifi]}. A null type name becomes a null key, which HashMap allows.
            while (cursor != null && cursor.moveToNext()) {
                String facil = cursor.getString(0);
                String type = cursor.getString(1);
                if (facilities.containsKey(type)) {
                    facilities.get(type).add(facil);
                } else {
                    final ArrayList<String> fac = new ArrayList<String>();
                    fac.add(facil);
                    facilities.put(type, fac);
                }
            }
        } catch (Exception ex) {
            // On failure the groups filled so far are returned.
            AndroidUtils.reportException(ex, false);
            return facilities;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return facilities;
    }

    public final boolean saveVisit(
            final boolean isVisited,
            final int poiPk,
            final int tripPk) {
        boolean result = false;
        // Empties the shared buffer so only this visit's columns are written.
        clearCache();
        try {
            contentValues.put("ZPOI", poiPk);
            // zvisited is stored as the text 1 or 0, and isVisitedOnActiveTrip later filters on
            // zvisited=1.
            contentValues.put("zvisited", (isVisited) ? "1" : "0");
            contentValues.put("ztrip", tripPk);
            // Whether a row for this POI and trip already exists decides both the timestamp
            // columns and the choice between update and insert.
            result = hasVisit(poiPk, tripPk);
            TripDao.setTimestamps(result, contentValues);

            if (result) {//update
                // When the update changes no row, the visit is inserted instead, so a true result
                // means a row was stored either way.
                final int updated = db
                        .update("ZPOIVISIT",
                                "ZPOI=" + poiPk
                                        + " AND ztrip"
                                        + "=" + tripPk, contentValues);
                result = updated > 0;
                if (!result) {
                    if (db.insert("ZPOIVISIT", contentValues) > 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } else {// save a new visit
                if (db.insert("ZPOIVISIT", contentValues) > 0) {
                    result = true;
                }
            }
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
            return false;
        } finally {
            // Clears the buffer after success or failure.
            clearCache();
        }
        return result;
    }

    private boolean hasVisit(final int poiPk, final int tripPk) {
        boolean result = false;
        // The early exit needs both keys below -1. For example, poiPk -5 with tripPk 3 still runs
        // the query.
        if (poiPk < -1 && tripPk < -1) {
            return result;
        }
        Cursor cursor = null;
        try {
            // Both keys are bound. A true result means at least one ZPOIVISIT row exists for the
            // pair, whether or not it is marked visited.
            cursor = db.query(
                    "ZPOIVISIT",
                    new String[]{"z_pk"},
                    "ZPOI=?"
                            + " AND ztrip=?",
                    new String[]{String.valueOf(poiPk), String.valueOf(tripPk)});
            if (cursor != null) {
                result = cursor.moveToFirst();
            }
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return result;
    }

    public final boolean saveModel(PointOfInterest poi, Database db) {
        boolean result = false;
        // A null POI returns false.
        if (poi == null) {
            return result;
        }
        // The db parameter shadows the inherited field, so the helpers here get the caller's
        // Database, while TripVisit.deleteVisitsForPoi gets this instance. The calls run in order,
        // and a throw in any of them skips the rest and returns false.
        try {
            Accommodation.deleteForPoi(poi.poiId, db);
            ArticleDescription.deleteDescriptions(poi.poiId, poi.mtripId, poi.shareId, poi.localId2, db);
            Picture.deleteByFileName(poi.picture, db);
            TripVisit.deleteVisitsForPoi(poi.poiId, this);
            // The result is PointOfInterest.existsPoi for the same identifiers, evaluated after
            // the preceding calls have run.
            result = PointOfInterest.existsPoi(poi.poiId, poi.mtripId, poi.shareId, poi.localId2, db);
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        }
        return result;
    }

    /***
     * Gets the visit status of a POI on an active trip, preferring the main trip
     *
     * @param poiPk id of selected POI
     * @return true if POI is visited, false otherwise
     */
    public final boolean isVisitedOnActiveTrip(final int poiPk) {
        // Only keys below -1 return early. -1 and 0 still run the query.
        if (poiPk < -1) {
            return false;
        }
        boolean result = false;

        Cursor c = null;
        try {
            // The join string after the table name links each visit to its trip, and a row counts
            // only when the trip is active and zvisited is 1. The main-trip ordering and LIMIT 1
            // choose which row comes first, but only whether a row exists is returned, so a visit
            // on any active trip gives true.
            c = db.query(
                    "ZPOIVISIT",

                    " LEFT JOIN ztrip ON " +
                            "ztrip.z_pk=" +
                            "ZPOIVISIT.ztrip",

                    new String[]{"ZPOIVISIT.z_pk"},

                    "ztrip.ZISACTIVE=1" +
                            " AND ZPOI=" + poiPk
                            + " AND ZPOIVISIT.zvisited=" + "1",

                    new String[]{},
                    " ztrip.zismain"
                            + "=1 DESC LIMIT 1 ");

            if (c != null) {
                result = c.moveToFirst();
            }
        } catch (Throwable ex) {
            AndroidUtils.reportException(ex, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }

        return result;
    }

    /**
     * Whether the tag query returns more than one entry for a given tag.
     */
    public final boolean hasMultipleEntries(final int tagId) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = TagSelector.queryTagCategories(tagId, this);
            // Two or more rows give true. Zero or one row, a null cursor or a failure give false.
            if (cursor != null && cursor.getCount() > 1) {
                result = true;
            }
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            return false;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return result;
    }

    public final Cursor getFavorites() {
        // Returns the open cursor without closing it, so the caller owns it and must close it.
        // Nothing is caught here, so a query failure reaches the caller.
        return db.query(
                "ZPOI",
                TripQueries.poiIdColumns,
                "zfavorite=1",
                null,
                null);
    }

    public final Cursor getDeletedObjects() {
        // Also returns an open cursor that the caller must close, with no exception handling here.
        return db.query(
                "ZDELETEDOBJECTS",
                TripQueries.deletedObjectColumns,
                null,
                null,
                "z_pk");
    }
}
