package com.velbevik.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.geo.GeoCoordinate;

/**
 * A point of interest.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class PointOfInterest extends GeoCoordinate {

    /**
     * Gets the accommodation POI of a trip for the given day, or of the main trip for its current day.
     */
    public static PointOfInterest loadAccommodation(int dayNumber, int tripId, boolean useMainTrip, TripDao tripDao) {
        // A negative trip id only makes sense when the main trip is used instead. This returns
        // before any cursor is opened.
        if (tripId < 0 && !useMainTrip) {
            return null;
        }
        Cursor cursor = null;
        try {
            // The visit's POI is matched by its first positive reference: the mtrip id, then the
            // share id, otherwise the local id. The guide is the city's own when city.zguide is
            // positive, else the 'app' guide. The language is the user language if the guide's
            // language configuration contains it, else the guide's default language.
            String joins = " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip"
                    + " LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE "
                    + " LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 " +
                    "then ZPOI.zidmtrip=ZVISIT.ZPOI " +
                    "else case when ZVISIT.zpoiidshare>0 " +
                    "then ZPOI.zidshare=ZVISIT.zpoiidshare " +
                    "else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " +
                    " left join zcity city on city.zidmtrip=zpoi.zcity " +
                    " left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null" +
                    " OR city.zguide<1) AND zguide.zguidetype ='app') " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " or " +
                    " ZLANGUAGECONFITEM.ZLANGUAGE is null " +
                    " and " +
                    " LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                    " select ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " from ZLANGUAGECONFITEM " +
                    " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF " +
                    " from zguide " +
                    " where " +
                    " zguide.zguidetype = 'app' " +
                    " limit 1 " +
                    " ) " +
                    " limit 1" +
                    " ) " +
                    " left join ZLANGUAGE LANGUAGE on case when " +
                    " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
                    " AND ul. zcode == ( " +
                    " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                    " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
                    " ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1 " +
                    " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY")
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP");

            // With useMainTrip, both the trip and the day come from the row itself (zismain=1 and
            // ZCURRENTDAYNUMBER), so tripId and dayNumber are ignored. Otherwise both ints are
            // written into the SQL text, which is why the selection arguments are empty.
            String where = (useMainTrip ? " ztrip.zismain=1 " : "ztrip.z_pk=" + tripId)
                    + " AND zperiodtype.ZISACCOMMODATION=1"
                    + " AND zvisit.zdaynumber="
                    + (useMainTrip ? "ztrip.ZCURRENTDAYNUMBER" : String.valueOf(dayNumber));


            // "LIMIT 1" rides on the order-by argument, so at most one row comes back, and only
            // the first row is ever read.
            cursor = tripDao.query("ztrip", joins, TripQueries.poiVisitColumns, where, new String[0], "zvisit.zdaynumber LIMIT 1");

            // A null cursor falls through to the final return null.
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    PointOfInterest e = new PointOfInterest(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                    e.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
                    e.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
                    e.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                    e.categoryId = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
                    e.categoryName = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
                    e.mtripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
                    e.rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
                    e.subjectId = resolveSubjectId(cursor, cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP")), tripDao);
                    e.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
                    e.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                    e.subjectType = cursor.getString(cursor.getColumnIndex("ZTYPE"));
                    e.municipality = cursor.getString(cursor.getColumnIndex("ZA_ZMUNICIPALITY"));
                    e.visitStartTime = cursor.getString(cursor.getColumnIndex("ZVISIT_ZSTART_TIME"));
                    e.comments = cursor.getString(cursor.getColumnIndex("ZVISIT_ZCOMMENTS"));
                    e.reservationCode = cursor.getString(cursor.getColumnIndex("ZVISIT_ZRESERVATION_CODE"));
                    e.roomType = cursor.getString(cursor.getColumnIndex("ZVISIT_ZTYPE_OF_ROOM"));
                    e.cityId = cursor.getInt(cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP"));
                    e.hasYelp2 = cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
                    e.visitId = cursor.getInt(cursor.getColumnIndex("ZVISIT_Z_PK"));
                    e.creatorId = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZCREATORID"));
                    return e;
                } else {
                    return null;
                }
            }
        } catch (Throwable e) {
            // Any failure, including a column missing from the projection, is logged and ends in
            // null, the same result as no matching row. Callers cannot tell the two apart.
            AndroidUtils.reportException(e, false);
        } finally {
            // This runs on every path, including the returns inside the try, so the cursor is
            // closed whether a POI, null or an exception results.
            AndroidUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Gets the accommodation POI of the main trip for its current day
     *
     * @param tripDao dao
     * @return the POI
     */
    public static PointOfInterest loadForCurrentDay(TripDao tripDao) {
        Cursor cursor = null;
        try {
            // Only the main, non-template trip's accommodation for its current day is returned.
            // The row also needs the selected guide and a subject configuration item that matches
            // that guide, because the WHERE filter on ZSUBJECTCONFITEM drops rows where that left
            // join found nothing. The POI must be active and not hidden, and a null ZHIDDEN counts
            // as not hidden.
            String sql = " SELECT"
                    + " ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING "
                    + ",ZPOI.Z_PK AS _id,ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP "
                    + ",ZPOI.ZRATING AS ZA_ZRATING "
                    + ", "
                    + TripQueries.coalesceTwo("POITRANSLATION.ZNAME", "ZPOI.zname")
                    + " AS ZA_ZNAME "
                    + ","
                    + SqlFragments.pictureColumn()
                    + " AS ZA_ZPICTURE"
                    + ",ZPOI.ZLATITUDE"
                    + " AS ZA_ZLATITUDE,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE"
                    + ",ZSUBJECT.ZIDMTRIP "
                    + " AS  ZSUBJECT_ZIDMTRIP,ZPOI.ZSUBJECT AS ZA_ZSUBJECT,ZCATEGORY.ZIDMTRIP"
                    + " AS ZA_ZCATEGORY_ZIDMTRIP,ZSUBJECT.ZSYMBOL AS ZSYMBOL,ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR "
                    + ",(select ZSOURCE.zurl FROM zsource LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP"
                    + " WHERE  ZSOURCETYPE.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND ( ZSOURCE.ZMODELTYPE='poi'"
                    + " AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) LIMIT 1 )"
                    + " AS ZA_HAS_YELP "
                    + " FROM ztrip "
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or "
                    + " ZLANGUAGECONFITEM.ZLANGUAGE is null "
                    + " and "
                    + " LANGUAGEDEFAULT.ZIDMTRIP = ( "
                    + " select ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " from ZLANGUAGECONFITEM "
                    + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF "
                    + " from zguide "
                    + " where "
                    + " zguide.zguidetype = 'app' "
                    + " limit 1 "
                    + " ) "
                    + " limit 1"
                    + " ) "
                    + " left join ZLANGUAGE LANGUAGE on case when "
                    + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == ( "
                    + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
                    + " ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1 "
                    + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " left join zcity city on city.zguide=zguide.zidmtrip "
                    + " LEFT JOIN zvisit ON ztrip.z_pk=zvisit.ztrip "
                    + " LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype "
                    + " LEFT JOIN ZPOI ON "
                    + " ZVISIT.ztrip = ztrip.z_pk "
                    + "   AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " and "
                    + " case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI "
                    + " else "
                    + " case when ZVISIT.zpoiidshare>0 "
                    + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                    + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal "
                    + " end "
                    + " end "
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip") + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
                    + " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " WHERE ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF"
                    + " AND ztrip.ZISTEMPLATE!=1"
                    + " AND ztrip.zismain=1"
                    + " AND zperiodtype.ZISACCOMMODATION=1"
                    + " AND zvisit.zdaynumber="
                    + " ztrip.ZCURRENTDAYNUMBER"
                    + " ORDER BY zvisit.zdaynumber LIMIT 1 ";


            cursor = tripDao.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    PointOfInterest poi = new PointOfInterest(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                    poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
                    poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
                    poi.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                    poi.mtripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
                    poi.rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
                    poi.subjectId = resolveSubjectId(cursor, cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP")), tripDao);
                    poi.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
                    // The subject color string is parsed here. The result is stored in color,
                    // which toJson and toIphoneJson never write out.
                    int clr = AndroidUtils.parseColor(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
                    poi.color = clr;
                    poi.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                    poi.hasYelp2 = cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
                    // Only exactly 1 shows the rating. Any other value, including a null column
                    // read as 0, hides it.
                    poi.showRating = (cursor.getInt(cursor.getColumnIndex("ZSHOW_RATING")) == 1);
                    return poi;
                } else {
                    return null;
                }
            }
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Converts a point of interest to a json representation.
     *
     * @return the json object, or null if it could not be built
     */
    private JSONObject toJson() {
        // The local id is always written. "id" is added only for a positive share id, so a POI
        // that was never shared carries no "id" key. A NaN or infinite coordinate makes put throw
        // JSONException, which yields null.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id_local", this.localId);
            if (this.shareId > 0) {
                jsonData.put("id", this.shareId);
            }
            jsonData.put("subject_id", this.subjectId);
            jsonData.put("category_id", this.categoryId);
            jsonData.put("created_at", this.createdAt);
            jsonData.put("city_id", this.cityId3);
            jsonData.put("name", this.name);
            jsonData.put("latitude", this.getLatitude());
            jsonData.put("longitude", this.getLongitude());
            jsonData.put("house_number", this.houseNumber);
            jsonData.put("street", this.street);
            jsonData.put("zip", this.zip);
            jsonData.put("phone", this.phone);
            jsonData.put("email", this.email);
            jsonData.put("isPrivate", this.isPrivate);
            jsonData.put("usedInTrip", this.usedInTrip);
            jsonData.put("alreadySuggested", this.alreadySuggested);
            jsonData.put("manuallyDeletedFromTrip", this.manuallyDeleted);
            jsonData.put("description", this.description);
        } catch (JSONException ex) {
            return null;
        }
        return jsonData;
    }

    // Precedence: a booking's hotel description wins outright. For an "activity" subject, the
    // visit comment comes next. If the description is still empty, the POI description is taken by
    // which id is set: mtrip id first, then share id, then a non-empty local id. If none is set,
    // the description is left as it was.
    private void fillFromCursor(Cursor cursor) {
        if (bookingId > 0) {
            description = cursor.getString(cursor.getColumnIndex("DESCRIPTION_HOTEL"));
            return;
        }
        if ("activity".equalsIgnoreCase(subjectType)) {
            description = cursor.getString(cursor.getColumnIndex("visit_comment"));
        }
        if (AppUtils.isEmpty(description)) {
            if (mtripId > 0) {
                description = cursor.getString(cursor.getColumnIndex("ZDESCRIPTION_POI_ZTEXTHTML"));
            } else if (shareId > 0) {
                description = cursor.getString(cursor.getColumnIndex("ZDESCRIPTION_POISHARE_ZTEXTHTML"));
            } else if (!AppUtils.isEmpty(localId2)) {
                description = cursor.getString(cursor.getColumnIndex("ZDESCRIPTION_POILOCAL_ZTEXTHTML"));
            }
        }
    }

    public String distanceText;
    public double distance;
    // Rating display stays on unless a query turns it off.
    public boolean showRating = true;
    /* Property fields */
    public int poiId;
    public String localId2;
    public int mtripId;
    public int shareId;
    public int bookingId;
    public String code;
    public String name;
    // A new POI starts with a rating of 1.0 until a cursor value replaces it.
    public float rating = 1.0f;
    public String picture;
    public String phone;
    public String zip;
    public String houseNumber;
    public String email;
    public String street;
    public int color;
    public String symbol;
    public String municipality;
    public int cityId;
    public String hasYelp2;
    public String visitStartTime;
    public String comments;
    public String reservationCode;
    public String roomType;
    public int visitId;
    public int creatorId;
    public boolean selected;
    public boolean flagged;
    public int cityId3;
    public int cityAreaId;
    public int categoryId;
    public String categoryName;
    public int subjectId;
    public String description;
    public boolean isPrivate;
    public boolean usedInTrip;
    public boolean alreadySuggested;
    public boolean manuallyDeleted;
    public long createdAt;

    public String localId;
    public String subjectType;

    // The raw distance is always stored. Only values above -1 get formatted, so -1 or less leaves
    // distanceText empty rather than null.
    public final void setDistance(Context context, double distance, boolean isMetric) {
        this.distanceText = "";
        this.distance = distance;
        if (distance > -1) {
            this.distanceText = MapUtils.formatDistance(context, distance, isMetric);
        }
    }

    /**
     * Gets the iPhone JSON representation of this point of interest
     *
     * @return the json
     */
    public final String toIphoneJson() {
        // The keys differ from toJson ("iphone_poi_id", "house_no"). Any exception, such as a
        // non-finite coordinate, is logged and gives null instead of a string.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("iphone_poi_id", localId);
            jsonData.put("subject_id", subjectId);
            jsonData.put("category_id", categoryId);
            jsonData.put("latitude", getLatitude());
            jsonData.put("longitude", getLongitude());
            jsonData.put("name", name);
            jsonData.put("description", description);
            jsonData.put("phone", phone);
            jsonData.put("zip", zip);
            jsonData.put("street", street);
            jsonData.put("email", email);
            jsonData.put("house_no", houseNumber);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
        return jsonData.toString();
    }

    /**
     * Calculates the distance to another point of interest.
     *
     * @param p POI to calculate the distance to from this poi
     * @return the distance
     */
    public final double distanceTo(PointOfInterest p) {
        // Unlike the GeoCoordinate overload, this has no null check. A PointOfInterest-typed argument,
        // including a null one or a bare null literal, binds here as the more specific overload
        // and throws NullPointerException.
        return MapUtils.distanceBetween(this.getLatitude(), this.getLongitude(), p.getLatitude(), p.getLongitude());
    }

    /**
     * Calculates the distance to another point.
     *
     * @param p point to calculate the distance to from this poi
     * @return the distance, or 0 if the point is null
     */
    public final double distanceTo(GeoCoordinate p) {
        // A null point gives 0, which reads the same as a point at this POI's exact location.
        if (p == null) return 0;
        return MapUtils.distanceBetween(this.getLatitude(), this.getLongitude(), p.getLatitude(), p.getLongitude());
    }
}
