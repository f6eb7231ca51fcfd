/*
 * Imports points of interest from JSON payloads into SQLite and maps a single place onto a ZPOI
 * row. The import methods parse with org.json, then either read each place through the shared
 * Jackson mapper and pass it to BindContext.insert, or write the parent id into nested objects and
 * pass them to insertJson. importPois first runs deactivatePois for its city and subject, and
 * deleteLanguageRows removes one language's text rows for the same set of places. bind saves a
 * place's child arrays and then fills the statement insertSql builds, whose identity column and
 * subject expression depend on shareId, localId and subject, the same choices getCacheKey encodes.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.JsonMapperHolder;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.services.CancelCheck;
import com.velbevik.dao.sqlite.StatementBinder;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Poi extends SqlRecord {
    private static final Diagnostics nullChar=new Diagnostics((char)0);



    @JsonProperty("square_footage")
    public long square_footage;

    /**
     * Read through NumericBooleanDeserializer instead of Jackson's default boolean handling; bound
     * as 1 or 0 into ZISTRACKING, as featured is into ZFEATURED.
     */
    @JsonProperty("is_tracking")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean is_tracking;

    @JsonProperty("featured")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean featured;
    @JsonProperty("visit_duration")
    public int visitDuration;
    @JsonProperty("nb_rooms")
    public int nbRooms;
    @JsonProperty("latitude")
    public double latitude;
    @JsonProperty("street")
    public String street;
    /**
     * Stored in ZBOOKINGID, as an empty string when null.
     */
    @JsonProperty("reservation_code")
    public String reservationCode;
    @JsonProperty("rating")
    public String rating;

    @JsonProperty("municipality")
    public String municipality;
    /**
     * Stored in ZPOPULARITYRANK.
     */
    @JsonProperty("popularity")
    public int popularity;
    @JsonProperty("house_no")
    public String houseNo;
    /**
     * Server id; when positive, bind uses it as the row's identity value and passes it to saveAll
     * as the owner of each child array.
     */
    @JsonProperty("id")
    public int id;

    public int position;
    /**
     * Not filled from JSON; a positive value makes insertSql key the row on ZIDSHARE instead of
     * ZIDMTRIP.
     */
    public int shareId;

    @JsonProperty("email")
    public String email;
    @JsonProperty("longitude")
    public double longitude;
    @JsonProperty("zip")
    public String zip;
    @JsonProperty("city_area_id")
    public int cityAreaId;
    @JsonProperty("number_of_votes")
    public int numberOfVotes;
    @JsonProperty("phone")
    public String phone;
    @JsonProperty("name")
    public String name;
    /**
     * Stored as a code: low 1, middle 2, high 3, very_high 4, luxury 5, matched ignoring case;
     * anything else, null included, becomes 0.
     */
    @JsonProperty("price_range")
    public String priceRange;
    /**
     * Also stands in for subject when subject is not positive.
     */
    @JsonProperty("category_id")
    public int categoryId;
    @JsonProperty("homepage")
    public String homepage;
    /**
     * Overwritten with the caller's city key by importPois.
     */
    @JsonProperty("city")
    public int city;
    /**
     * When positive it is bound straight into ZSUBJECT; otherwise insertSql reads ZSUBJECT from
     * the ZCATEGORY row whose ZIDMTRIP is categoryId.
     */
    @JsonProperty("subject")
    public int subject;

    /**
     * A non-blank value makes insertSql key the row on ZIDLOCAL, unless shareId is positive.
     */
    public String localId;
    public boolean cruise;
    /**
     * Nullable; null is bound as 0, and the incoming value only counts when the stored row has no
     * ZALREADYSUGGESTED value.
     */
    public Boolean alreadySuggested;
    public boolean favorite;
    public boolean reviewable;
    /**
     * Nullable; null is bound as 0 into ZISPRIVATE.
     */
    public Boolean isPrivate;
    public int userId;
    public Boolean hidden;
    /** Set by the app's own saves: whether the pictures' status is refreshed, and whether the place can be booked. */
    public boolean updateImageStatus;
    public boolean bookable;

    /**
     * Child arrays; bind hands each one to saveAll with id before filling the ZPOI statement.
     */
    @JsonProperty("NearbyPoi")
    public NearbyPoi[] nearbyPoi;
    @JsonProperty("OperationHour")
    public OperationHour[] operationHour;
    @JsonProperty("Picture")
    public PoiPicture[] pictures;
    @JsonProperty("TagModel")
    public ModelTag[] tagModel;
    @JsonProperty("ModelSource")
    public ModelSource[] modelSource;
    @JsonProperty("PoiBookingInfo")
    public BookingInfo[] poiBookingInfo;
    @JsonProperty("PoiPriceCategory")
    public PoiPriceCategory[] poiPriceCategory;



    // Key identifying which variant of insertSql() this record produces
    @Override
    final public String getCacheKey() {
        // The first digit is 1 when subject is positive and 2 otherwise; the second is 3 for a
        // positive shareId, 4 for a non-blank localId and 5 for neither, matching the two choices
        // insertSql makes. A Poi with subject 0, shareId 0 and localId "a1" gives
        // com.velbevik.dao.entity.Poi24.
        return ""+getClass().getName()+(subject >0 ? "1" : "2")+(shareId >0 ? "3" : !AppUtils.isBlank(localId) ? "4" : "5" );
    }

    /**
     * Reads the categories object, whose values are arrays of place objects, and passes each array
     * to importAttractions. Any exception inside the try, such as the NullPointerException from
     * keys() when categories is absent, is printed and swallowed, so the remaining categories are
     * skipped and the caller sees no error.
     */
    public static void importCategories(String json, BindContext db) throws Exception {
        Diagnostics debug = new Diagnostics((char)0);
        try {
            if (AppUtils.isBlank(json)) return;
            JSONObject categories=new JSONObject(json).optJSONObject("categories");

            Iterator<String> keysOfCategory = categories.keys();

            while( keysOfCategory.hasNext() ) {
                String subject = keysOfCategory.next();
                JSONArray poisOfCategory=categories.optJSONArray(subject);

                Integer length =poisOfCategory != null ? poisOfCategory.length() : -1;

                importAttractions(poisOfCategory, db, debug);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores the text objects nested in each place, such as reviews, descriptions and
     * translations, after writing the parent's id into each child so insertJson can deserialize it
     * into the target class. The place row itself is not inserted here, and a null array does
     * nothing because the check sits in the loop condition.
     */
    public static void importAttractions(JSONArray poisOfCategory, BindContext db, Diagnostics debug) throws Exception {

        for( int j=0; poisOfCategory !=null && j < poisOfCategory.length(); j++ )  {

            JSONObject poiJson = poisOfCategory.optJSONObject(j);
            // optInt yields 0 when the object has no usable id, so the children would then carry
            // 0.
            int attractionId = poiJson.optInt("id");

            JSONArray reviews= poiJson.optJSONArray("Review");
            if( debug != null ) {
                Integer length =reviews != null ? reviews.length() : -1;
            }
            for( int i=0; reviews!=null && i < reviews.length(); i++ )  {
                JSONObject review = reviews.optJSONObject(i);
                // Entries that are not JSON objects come back null from optJSONObject and are
                // skipped.
                if( review != null) {
                    review.put("Attraction", attractionId);
                    db.insertJson(review.toString(), Review.class);
                }
            }

            JSONObject description = poiJson.optJSONObject("Description");
            if( description != null) {
                description.put("Attraction", poiJson.optInt("id"));
                db.insertJson(description.toString(), Description.class);
            }

            JSONObject hotelDescription = poiJson.optJSONObject("HotelDescription");
            if( hotelDescription != null) {
                hotelDescription.put("Attraction", poiJson.optInt("id"));
                db.insertJson(hotelDescription.toString(), HotelDescription.class);
            }


            JSONArray hours = poiJson.optJSONArray("OperationHour");
            if( debug != null ) {
                Integer hoursLength = hours != null ? hours.length() : -1;
            }
            for( int i=0; hours !=null && i < hours.length(); i++ )  {

                JSONObject operationHour = hours.optJSONObject(i);
                if( operationHour == null) continue;

                // An hour's translation is linked to the hour's own id under OperationHour, not to
                // the place id; the hours themselves are not stored here.
                JSONObject translation = operationHour.optJSONObject("Translation");
                if( translation != null) {
                    translation.put("OperationHour", operationHour.optInt("id"));
                    db.insertJson(translation.toString(), Translation.class);
                }
            }

            // The place's own translation is linked under Attraction, like its reviews and
            // descriptions.
            JSONObject translation = poiJson.optJSONObject("Translation");
            if( translation != null) {
                translation.put("Attraction", poiJson.optInt("id"));
                db.insertJson(translation.toString(), Translation.class);
            }

            JSONObject priceCategory = poiJson.optJSONObject("PoiPriceCategory");
            if( priceCategory != null) {
                priceCategory.put("PoiPriceCategory", poiJson.optInt("id"));
                db.insertJson(priceCategory.toString(), Translation.class);
            }
        }
    }

    /**
     * Deletes one language's reviews, descriptions, hotel descriptions and translations for the
     * server-side places of one city and subject; a non-positive key or a blank locale returns
     * before any SQL runs.
     */
    public static void deleteLanguageRows(int cityKey, int subjectKey, String localeKey, BindContext db) throws Exception{
        if( cityKey <1 || subjectKey<1 || AppUtils.isBlank(localeKey)) return;
        // quotes are doubled so the key stays inside its SQL literal
        String safeLocaleKey = localeKey.replace("'", "''");
        // Shared subquery selecting rows with a positive ZIDMTRIP in the city and subject; for
        // cityKey 4 and subjectKey 9 it matches zcity=4 and zsubject=9. The keys are ints, so only
        // the locale needs quoting.
        String poisCityAndSubject="    in( select zidmtrip from zpoi    where zidmtrip>0   and zcity="+cityKey+" and zsubject="+subjectKey+") ";
        db.execSQL("delete from ZREVIEW  where zpoi "+poisCityAndSubject + " and ZLANGUAGE='" + safeLocaleKey + "' ");
        db.execSQL("delete from ZDESCRIPTION  where zpoi "+poisCityAndSubject + " and ZLANGUAGE='" + safeLocaleKey + "' ");
        db.execSQL("delete from ZHOTELDESCRIPTION  where zpoi "+poisCityAndSubject + " and ZLANGUAGE='" + safeLocaleKey + "' ");
        db.execSQL(" delete from ZTRANSLATION  where (ZMODELTYPE='operation_hour'  or ZMODELTYPE='poi_price_category' or ZMODELTYPE='poi')  and ZLANGUAGE='"+safeLocaleKey+"'  and zmodelid   "+ poisCityAndSubject);
        db.flush();
    }

    /**
     * Flags the city and subject's server-side places inactive and deletes their pictures, booking
     * info, hours, price categories, sources, tags and nearby rows. The ZPOI rows themselves stay,
     * so a later insert of the same place can still read favorite, visited and similar columns
     * back through insertSql's subqueries, and bind sets ZISACTIVE to 1 again.
     */
    public static void deactivatePois(int cityKey, int subjectKey , BindContext db) throws Exception{
        if( cityKey <1 || subjectKey<1 ) return;

        db.execSQL(" update zpoi set zisactive=0  where zidmtrip>0   and zcity="+cityKey+" and zsubject="+subjectKey);

        String poisCityAndSubject="    in( select zidmtrip from zpoi    where zidmtrip>0   and zcity="+cityKey+" and zsubject="+subjectKey+") ";
        db.execSQL(" delete from zpicture  where zpoi "+poisCityAndSubject);
        db.execSQL(" delete from ZBOOKINGINFO  where zpoi "+poisCityAndSubject);
        db.execSQL(" delete from ZOPERATIONHOURS  where zpoi "+poisCityAndSubject);
        db.execSQL(" delete from ZPOIPRICECATEGORY  where zpoi "+poisCityAndSubject);
        // Sources and tags are found by model type and model id rather than by a zpoi column.
        db.execSQL(" delete from ZSOURCE  where  ZMODELTYPE='poi'  and  zmodelid  "+poisCityAndSubject);
        db.execSQL(" delete from ZMODELTAG  where  ZMODELTYPE='poi'  and  zmodelid  "+poisCityAndSubject);

        db.execSQL(" delete from ZNEARBYPOI  where zpoi "+poisCityAndSubject);
        db.flush();
    }


    /**
     * Replaces the places of one city and subject: deactivatePois clears them first, then each
     * entry of every array under categories is deserialized and inserted with the given keys.
     * cancel is checked before every category and every entry; null means run to the end, and
     * stopping early leaves the places not yet reached inactive.
     */
    public static void importPois(int cityKey, int subjectKey, String json, BindContext db, CancelCheck cancel) throws Exception {

        if( AppUtils.isBlank(json)) return;

        JSONObject categories=new JSONObject(json).optJSONObject("categories");
        new StringBuilder("Poi.importDataPoi subject count= ").append(categories.length());
        new Diagnostics((char)0);

        Iterator<String> keysOfCategory = categories.keys();
        new StringBuilder("Poi.importDataPoi Poi.child.count ").append(categories.length());
        new Diagnostics((char)0);

        db.flush();
        Poi.deactivatePois(cityKey, subjectKey, db);

        while( keysOfCategory.hasNext() && (  cancel == null ||  cancel.isActive()  ) ) {
            String subject = keysOfCategory.next();
            JSONArray child=categories.optJSONArray(subject);
            new StringBuilder("CHILD ").append(child.length()).append(" cityKey: ").append(cityKey).append(" subjectKey: ").append(subjectKey);

            for(int i=0; i < child.length()   && (  cancel == null ||  cancel.isActive()  ) ; i++ )  {

                // optString gives the entry's JSON text, which the shared Jackson mapper reads
                // back into a Poi; blank entries are skipped.
                String s = child.optString(i);
                if (AppUtils.isBlank(s)) {
                    continue;
                }

                Poi p = JsonMapperHolder.getMapper().readValue(s, Poi.class);

                // The argument keys override any city and subject in the JSON, so the rows match
                // what deactivatePois cleared, and a positive subjectKey selects the
                // direct-subject form of insertSql.
                p.city = cityKey;
                p.subject = subjectKey;
                db.insert(p, -1);
            }
        }
    }


    /**
     * Refreshes places that have no city: rows with a positive ZIDMTRIP and a null or non-positive
     * ZCITY are flagged inactive, without deleting their child rows, then every entry of the Poi
     * array is inserted with the city and subject from its own JSON.
     */
    public static void importGuidePois(String json, BindContext db) throws Exception {

        if( AppUtils.isBlank(json)) return;

        JSONArray pois=new JSONObject(json).optJSONArray("Poi");
        new StringBuilder("Poi.importDataGuidePoi pois count= ").append(pois.length());
        new Diagnostics((char)0);

        db.flush();
        db.execSQL(" update zpoi set zisactive=0  where zidmtrip>0 and  (zcity is null or zcity < 1) ");

        db.flush();
        for(int i=0; i < pois.length(); i++ )  {
            String s = pois.optString(i);
            if( AppUtils.isBlank(s)) {
                continue;
            }

            Poi p= JsonMapperHolder.getMapper().readValue(s, Poi.class);
            db.insert(p, -1);
        }
    }


    /**
     * Joins the PreviewPoi ids with AppUtils.joinJsonIntArray and hands them, with the locale and
     * flag, to the database's updateHiddenPois; a blank json does nothing, and any failure is
     * printed and swallowed.
     */
    public static void importPreviewPois(String json, String localeKey, BindContext db, boolean assignToCitiesWithoutImages) {
        try {
            if (AppUtils.isBlank(json)) return;
            JSONObject root = new JSONObject(json);
            db.database.updateHiddenPois(localeKey, AppUtils.joinJsonIntArray(root.optJSONArray("PreviewPoi")), assignToCitiesWithoutImages);
        }
        catch( Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds 43 column values, most of them plain placeholders filled in bind's order, so adding a
     * column needs a matching bind call at the same position. The identity column is ZIDSHARE,
     * ZIDLOCAL or ZIDMTRIP, and ZSUBJECT is either a placeholder or a ZCATEGORY lookup;
     * getCacheKey has to change whenever these choices do.
     */
    @Override
    public final String insertSql() {
        boolean hasSubject = subject >0;
        boolean hasLocalId = !AppUtils.isBlank(localId);
        boolean isSharedAndNotLinked = shareId > 0;
        String idColumn = isSharedAndNotLinked ? "ZIDSHARE" : hasLocalId ? "ZIDLOCAL" : "ZIDMTRIP";

        // Because insert or replace removes a conflicting row, the per-user columns are read back
        // from the existing row by subqueries: ZALREADYSUGGESTED and ZFAVORITE keep a stored
        // non-null value and fall back to the incoming one, so stored favorite 1 and incoming
        // false give 1, while ZMANUALLYDELETEDFROMTRIP, ZUSERRATING and ZVISITED are null for a
        // new place. With subject 0 and categoryId 12, ZSUBJECT comes from the ZCATEGORY row whose
        // ZIDMTRIP is 12, or is null if there is none.
        return "insert or replace into ZPOI (" +
                " ZFEATURED,ZDURATION,ZNUMBEROFROOMS,ZLATITUDE,ZMUNICIPALITY,ZRATING,ZBOOKINGID,ZSTREET,ZPOPULARITYRANK,ZHOUSENO,"+
                idColumn+","+
                "ZEMAIL,ZLONGITUDE,ZZIP,ZCITYAREA,ZNUMBEROFVOTES,ZPHONE,ZNAME,ZPRICERANGE,ZCATEGORY,ZHOMEPAGE,ZSUBJECT,ZCITY,ZADDRESS,"+

                "ZALREADYSUGGESTED,"+
                "ZFAVORITE,"+
                "ZMANUALLYDELETEDFROMTRIP,"+

                "ZUSERRATING,"+
                "ZVISITED,"+
                "ZISACTIVE,"+
                "ZHIDDEN,"+
                "ZPICTURE,"+

                "ZSINLAT,ZSINLON ,ZCOSLAT ,ZCOSLON,"+
                 "ZNAME_NFD,ZREVIEWABLE ,ZISPRIVATE,ZUSERID,"+
                "ZISTRACKING,"+
                "ZISCRUISE "+

                ",ZSQUAREFOOTAGE "+
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,"+
                "?,?,?,?,"+
                "?,?,?,?"+
                (hasSubject ? ",?" : ",(SELECT ZSUBJECT FROM  ZCATEGORY WHERE ZIDMTRIP  = ?)")+
                ",?,?,"+

                "coalesce((SELECT ZALREADYSUGGESTED FROM ZPOI WHERE "+idColumn+"  = ?),?),"+
                "coalesce((SELECT ZFAVORITE FROM ZPOI WHERE "+idColumn+"  = ?),?),"+
                "(SELECT ZMANUALLYDELETEDFROMTRIP FROM ZPOI WHERE "+idColumn+"  = ?),"+
                "(SELECT ZUSERRATING FROM ZPOI WHERE "+idColumn+"  = ?),"+
                "(SELECT ZVISITED FROM ZPOI WHERE "+idColumn+"  = ?),"+
                "?,"+
                "?,"+

                "?,"+

                "?,?,?,?,"+
               "?,?,?,?,"+
               "?,?,"+
               "?)";

    }

    /**
     * Saves the child arrays with id as their owner before binding, then fills 45 placeholders:
     * one for each plain column, one identity value for each of the five subqueries and the two
     * coalesce fallbacks.
     */
    @Override
    final public void bind(StatementBinder s, int index, BindContext db) throws Exception {

        db.saveAll(poiBookingInfo, id);
        db.saveAll(modelSource, id);
        db.saveAll(tagModel, id);
        db.saveAll(operationHour, id);
        db.saveAll(nearbyPoi, id);

        // Picks the picture with the lowest position for ZPICTURE and sets each picture's poi to
        // id before saving. Ties keep the earlier picture, so positions 3, 1, 1 select the second
        // one, and no pictures leave -1.
        int firstPictureKeyId=-1;
        int firstPictureKeyPosition=-1;
        for( int j=0; pictures != null && j<pictures.length; j++) {
            PoiPicture pic=pictures[j];
            if( pic != null) {
                if( firstPictureKeyPosition == -1 || pic.position < firstPictureKeyPosition   ) {
                    firstPictureKeyId=pic.id;
                    firstPictureKeyPosition=pic.position;
                }
                pic.poi=id;
            }
        }
        db.saveAll(pictures, id);
        db.saveAll(poiPriceCategory, id);

        int j0=1;
        s.bindInt(j0++, featured ? 1 : 0);
        s.bindInt(j0++, visitDuration);
        s.bindInt(j0++, nbRooms);
        s.bindDouble(j0++, latitude);
        s.bindString(j0++, AppUtils.emptyIfNull(municipality));
        s.bindString(j0++, AppUtils.emptyIfNull(rating));
        s.bindString(j0++, AppUtils.emptyIfNull(reservationCode));
        s.bindString(j0++, AppUtils.emptyIfNull(street));
        s.bindInt(j0++, popularity);

        s.bindString(j0++, AppUtils.emptyIfNull(houseNo));
        // This bind and the five identity binds below use the same order: a positive id first,
        // then a positive shareId, then a non-blank localId.
        if( id >0 ) s.bindInt(j0++, id);
        else if( shareId >0 ) s.bindInt(j0++, shareId);
        else if( !AppUtils.isBlank(localId) ) s.bindString(j0++, localId);

        s.bindString(j0++, AppUtils.emptyIfNull(email));
        s.bindDouble(j0++, longitude);
        s.bindString(j0++, AppUtils.emptyIfNull(zip));

        s.bindInt(j0++, cityAreaId);
        s.bindInt(j0++, numberOfVotes);
        s.bindString(j0++, AppUtils.emptyIfNull(phone));
        s.bindString(j0++, AppUtils.emptyIfNull(name));
        s.bindString(j0++, "low".equalsIgnoreCase(priceRange) ? "1" :    "middle".equalsIgnoreCase(priceRange) ? "2" :    "high".equalsIgnoreCase(priceRange) ? "3" :   "very_high".equalsIgnoreCase(priceRange) ? "4" :   "luxury".equalsIgnoreCase(priceRange) ? "5" :     "0");
        s.bindInt(j0++, categoryId);

        s.bindString(j0++, AppUtils.emptyIfNull(homepage));
        // With subject 0 this is categoryId, which fills the ZCATEGORY lookup in insertSql.
        s.bindInt(j0++, subject >0 ? subject : categoryId);
        s.bindInt(j0++, city);

        // houseNo "12" and street "Main St" give "12 Main St"; a blank street gives an empty
        // address even when there is a house number.
        String adr = AppUtils.isBlank(street) ? "" :    AppUtils.isBlank(houseNo) ? street :    houseNo+" "+street;
        s.bindString(j0++, adr);

        // Each subquery gets the identity value, and the incoming alreadySuggested and favorite
        // follow theirs as the coalesce fallbacks.
        if( id >0 ) {
            s.bindInt(j0++, id);
            s.bindInt(j0++, alreadySuggested != null && alreadySuggested ? 1 : 0 );
            s.bindInt(j0++, id);
            s.bindInt(j0++, favorite  ? 1 : 0 );
            s.bindInt(j0++, id);
            s.bindInt(j0++, id);
            s.bindInt(j0++, id);
        }
        else if( shareId >0 ) {
            s.bindInt(j0++, shareId);
            s.bindInt(j0++, alreadySuggested != null && alreadySuggested ? 1 : 0);
            s.bindInt(j0++, shareId);
            s.bindInt(j0++, favorite  ? 1 : 0  );
            s.bindInt(j0++, shareId);
            s.bindInt(j0++, shareId);
            s.bindInt(j0++, shareId);
        }
        else if( !AppUtils.isBlank(localId) ) {
            s.bindString(j0++, localId);
            s.bindInt(j0++, alreadySuggested != null && alreadySuggested ? 1 : 0 );
            s.bindString(j0++, localId);
            s.bindInt(j0++, favorite  ? 1 : 0 );
            s.bindString(j0++, localId);
            s.bindString(j0++, localId);
            s.bindString(j0++, localId);

        }

        // ZISACTIVE is 1, which re-activates a place flagged by deactivatePois or importGuidePois,
        // and ZHIDDEN is 0.
        s.bindInt(j0++, 1);
        s.bindInt(j0++, 0);

        s.bindInt(j0++, firstPictureKeyId);

        // The sine and cosine of the radian coordinates are stored; latitude 60 gives sin 0.866
        // and cos 0.5.
        double lat= Math.toRadians(latitude);
        double lon= Math.toRadians(longitude);
        s.bindDouble(j0++,  Math.sin(lat));
        s.bindDouble(j0++,  Math.sin(lon));
        s.bindDouble(j0++,  Math.cos(lat));
        s.bindDouble(j0++,  Math.cos(lon));

        // ZNAME_NFD holds the name after AppUtils.removeDiacritics, lowercased.
        s.bindString(j0++, AppUtils.removeDiacritics(name).toLowerCase());
        s.bindInt(j0++,  reviewable ? 1 : 0);
        s.bindInt(j0++,  isPrivate != null && isPrivate ? 1 : 0);
        // A non-positive userId is stored as -1.
        s.bindInt(j0++,  userId>0 ? userId : -1);

        // The last three binds fill ZISTRACKING, ZISCRUISE and ZSQUAREFOOTAGE, in insertSql's
        // order.
        s.bindInt(j0++, is_tracking ? 1 : 0);
        s.bindInt(j0++, cruise ? 1 : 0);
        s.bindLong(j0++, square_footage);


    }
}
