/*
 * Holds one group's contact and branding details and moves them between server JSON, the
 * ZGROUPINFO table and memory. saveFromJson writes the first array element as a row. On tablet
 * layouts it picks double-resolution pictures, and it removes any cached logo file so a new one
 * can be fetched. loadGroup reads a row back, matching either the group of the current trip or the
 * user's own row. clearGroupData empties the table along with custom ancillary rows. Failures in
 * these methods are reported and swallowed, so callers see null or nothing written.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.api.Downloader;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.Database;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain data holder with public mutable fields. loadGroup fills text fields with empty strings
 * instead of null, while groupContacts stays null when the stored text is blank.
 */
public final class GroupInfo {
    public String address1;
    public String address2;
    public String city;
    public String country;
    public String description;
    public String email;
    public String fbPage;
    public int groupId;
    /**
     * Parsed from the ZGROUPCONTACTS text and left null when that text is blank.
     */
    public JSONObject groupContacts;
    /**
     * True only when the stored flag is exactly 1.
     */
    public boolean hasReviewActivities;
    public String name;
    public String phone;
    /**
     * Read from zpicture_big, which saveFromJson already set to the double-resolution URL whenever
     * that one was chosen.
     */
    public String pictureBig;
    public String twPage;
    /**
     * Comes from the JSON "id" key, stored as zidshare, and is separate from groupId.
     */
    public int shareId;
    public String website;
    public String zip;
    public String forwardEmail;
    public String officeId;
    public String corporateId;

    /**
     * Used by loadGroup with the row's group id; every other field stays at its default until
     * assigned.
     */
    public GroupInfo(int i) {
        this.groupId = i;
    }

    public GroupInfo() {
    }

    /**
     * Looks up the group for the stored user id. Returns null when no row matches or the query
     * fails.
     */
    public static GroupInfo load(Database database) {
        return loadGroup(AppPreferences.getUserId(database.context), database);
    }

    /**
     * Only the first array element is stored; i is written as ZUSER, and z decides whether the
     * chosen big picture is downloaded right away. A null array or a missing first object returns
     * without writing anything.
     */
    public static void saveFromJson(Database database, JSONArray jSONArray, int i, boolean z) {
        if (jSONArray == null) {
            return;
        }
        try {
            // Read outside the inner try, so a failure here is reported by the outer catch
            // instead.
            boolean isTabletLayout = AppPreferences.getInstance(database.context).isTabletLayout();
            try {
                JSONObject optJSONObject = jSONArray.optJSONObject(0);
                if (optJSONObject == null) {
                    return;
                }
                ContentValues contentValues = new ContentValues();
                // optString yields an empty string for missing keys, so absent fields are stored
                // as empty text rather than NULL.
                contentValues.put("ZGROUPCONTACTS", optJSONObject.optString("group_contacts"));
                contentValues.put("ZUSER", Integer.valueOf(i));
                contentValues.put("zaddress1", optJSONObject.optString("address1"));
                contentValues.put("zaddress2", optJSONObject.optString("address2"));
                // optInt gives 0 when group_id is missing or not numeric.
                contentValues.put("ZGROUPID", Integer.valueOf(optJSONObject.optInt("group_id")));
                contentValues.put("zidshare", Integer.valueOf(optJSONObject.optInt("id")));
                contentValues.put("zcity", optJSONObject.optString("city"));
                contentValues.put("zcountry", optJSONObject.optString("country"));
                contentValues.put("zdescription", optJSONObject.optString("description"));
                contentValues.put("zemail", optJSONObject.optString("email"));
                contentValues.put("zfb_page", optJSONObject.optString("fb_page"));
                contentValues.put("zname", optJSONObject.optString("name"));
                contentValues.put("zphone", optJSONObject.optString("phone"));
                contentValues.put("ztwpage", optJSONObject.optString("tw_page"));
                contentValues.put("ZOFFICEID", optJSONObject.optString("office_id"));
                contentValues.put("ZCORPORATEID", optJSONObject.optString("corporate_id"));
                // Stored as 1 or 0, and loadGroup treats only 1 as true.
                contentValues.put("ZHAS_REVIEW_ACTIVITIES", Integer.valueOf(optJSONObject.optBoolean("can_review_activities") ? 1 : 0));
                String optString = optJSONObject.optString("language_code");
                // A blank or missing language_code falls back to en.
                if (!AppUtils.isBlank(optString)) {
                    contentValues.put("zlanguage", optString);
                } else {
                    contentValues.put("zlanguage", "en");
                }
                // The x2 picture is used only on a tablet layout and only when it is non-blank.
                // For example, a phone layout always takes picture_app, even when picture_app_x2
                // is set.
                contentValues.put("zpicture_app", (!isTabletLayout || AppUtils.isBlank(optJSONObject.optString("picture_app_x2"))) ? optJSONObject.optString("picture_app") : optJSONObject.optString("picture_app_x2"));
                // Same choice for the big picture; this chosen URL is also the one downloaded
                // below.
                String optString2 = (!isTabletLayout || AppUtils.isBlank(optJSONObject.optString("picture_big_x2"))) ? optJSONObject.optString("picture_big") : optJSONObject.optString("picture_big_x2");
                contentValues.put("zpicture_big", optString2);
                contentValues.put("zwebsite", optJSONObject.optString("website"));
                contentValues.put("zforward_email", optJSONObject.optString("forward_email"));
                contentValues.put("zzip", optJSONObject.optString("zip"));
                database.insert("ZGROUPINFO", contentValues);
                // When the chosen big picture URL is blank, no file is deleted or fetched.
                if (!AppUtils.isBlank(optString2)) {
                    // Drop the cached logo so it is fetched again from the new picture
                    String str = AppPaths.getInstance(database.context).getGraphicsDir() + "/picture_app_logo_img_" + optJSONObject.getString("group_id") + ".png";
                    File file = new File(str);
                    if (file.exists()) {
                        file.delete();
                    }
                    // With z false, the old logo is removed and nothing replaces it here.
                    if (z) {
                        Downloader.saveFileFromUrl(optString2, str, database.context);
                    }
                }
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            }
        } catch (Throwable th) {
            AndroidUtils.reportException(th, false);
        }
    }

    /**
     * Deletes every group row but only the ancillary rows flagged custom. If the first delete
     * throws, the second is not attempted.
     */
    public static boolean clearGroupData(Database database) {
        try {
            database.delete("ZGROUPINFO", null);
            database.delete("ZANCILLARY", "ZISCUSTOM=1");
            return true;
        } catch (Throwable th) {
            AndroidUtils.reportException(th, false);
            return true;
        }
    }

    // Prefers the group of the current trip (the main one, else the latest), else the user's group
    private static GroupInfo loadGroup(int i, Database database) {
        // Starts as null so the finally block can close it even when rawQuery itself throws.
        Cursor rawQuery = null;
        try {
            // CURRENT_TRAVEL_GROUP_ID is the group of the voyage with zismain=1, else that of the
            // voyage with the highest zidmtrip. AND binds tighter than OR, so a row matches when
            // its group id equals that positive value, or, for a positive i only, when its zuser
            // equals i.
            rawQuery = database.rawQuery("SELECT ZGROUPINFO.ZGROUPID, ZGROUPINFO.ZNAME, ZGROUPINFO.zphone, ZGROUPINFO.zemail, ZGROUPINFO.zwebsite, ZGROUPINFO.zdescription, ZGROUPINFO.zfb_page, ZGROUPINFO.zpicture_big, ZGROUPINFO.zpicture_big_x2, ZGROUPINFO.zidshare, ZGROUPINFO.zaddress1, ZGROUPINFO.ztwpage, ZGROUPINFO.zaddress2, ZGROUPINFO.zcity, ZGROUPINFO.zcountry, ZGROUPINFO.zzip , ZGROUPINFO.zforward_email , ZGROUPINFO.ZHAS_REVIEW_ACTIVITIES , ZGROUPINFO.ZGROUPCONTACTS , ZGROUPINFO.ZOFFICEID , ZGROUPINFO.ZCORPORATEID , ( coalesce(   (  SELECT zvoyage.ZGROUPID              FROM zvoyage             WHERE zismain = 1),(  SELECT zvoyage.ZGROUPID              FROM zvoyage            order by zvoyage.zidmtrip desc limit 1))                  ) as CURRENT_TRAVEL_GROUP_ID FROM ZGROUPINFO WHERE  CURRENT_TRAVEL_GROUP_ID>0 and zgroupinfo.zgroupid=CURRENT_TRAVEL_GROUP_ID " + (i > 0 ? " or zgroupinfo.zuser=" + String.valueOf(i) : "") + " order by case when CURRENT_TRAVEL_GROUP_ID>0 then 1 else 10 end asc ", null);
            // No matching row yields null; finally still closes the cursor.
            if (rawQuery == null || !rawQuery.moveToFirst()) {
                return null;
            }
            // Indexes follow the SELECT list order: 0 is ZGROUPID, 9 zidshare, 17 the review flag
            // and 18 the contacts JSON.
            GroupInfo groupInfo = new GroupInfo(rawQuery.getInt(0));
            groupInfo.name = AppUtils.emptyIfNull(rawQuery.getString(1));
            groupInfo.phone = AppUtils.emptyIfNull(rawQuery.getString(2));
            groupInfo.email = AppUtils.emptyIfNull(rawQuery.getString(3));
            groupInfo.website = AppUtils.emptyIfNull(rawQuery.getString(4));
            groupInfo.description = AppUtils.emptyIfNull(rawQuery.getString(5));
            groupInfo.fbPage = AppUtils.emptyIfNull(rawQuery.getString(6));
            groupInfo.pictureBig = AppUtils.emptyIfNull(rawQuery.getString(7));
            groupInfo.shareId = rawQuery.getInt(9);
            groupInfo.address1 = AppUtils.emptyIfNull(rawQuery.getString(10));
            groupInfo.twPage = AppUtils.emptyIfNull(rawQuery.getString(11));
            groupInfo.address2 = AppUtils.emptyIfNull(rawQuery.getString(12));
            groupInfo.city = AppUtils.emptyIfNull(rawQuery.getString(13));
            groupInfo.country = AppUtils.emptyIfNull(rawQuery.getString(14));
            groupInfo.zip = AppUtils.emptyIfNull(rawQuery.getString(15));
            groupInfo.forwardEmail = AppUtils.emptyIfNull(rawQuery.getString(16));
            groupInfo.hasReviewActivities = rawQuery.getInt(17) == 1;
            groupInfo.officeId = AppUtils.emptyIfNull(rawQuery.getString(20));
            groupInfo.corporateId = AppUtils.emptyIfNull(rawQuery.getString(19));
            String string = rawQuery.getString(18);
            if (!AppUtils.isBlank(string)) {
                // Malformed JSON throws here, so the whole load is reported and returns null.
                groupInfo.groupContacts = new JSONObject(string);
            }
            return groupInfo;
        } catch (Throwable th) {
            AndroidUtils.reportException(th, false);
        } finally {
            AndroidUtils.closeCursor(rawQuery);
        }
        return null;
    }

    /**
     * Gives the file name that saveFromJson deletes and downloads into inside the graphics
     * directory for this group id.
     */
    public final String logoFileName() {
        return "picture_app_logo_img_" + this.groupId + ".png";
    }
}
