package com.velbevik.model;

import android.database.Cursor;
import android.location.Location;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.dao.entity.PoiPicture;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mutable model of a point of interest, filled from the database, JSON, map markers, pictures or
 * places. bookingId, shareId, selectedIndex and itemOrder start at -1 rather than 0.
 */
public class PointOfInterest extends org.mapsforge.geo.GeoCoordinate {

    public String name;
    public String phone;
    public String fax;
    public String reservationCode;
    public String zip;
    public String address2;
    public String homepage;
    public String email;
    public String comments;
    public String ticketCode;
    public String description;
    public float rating = 1.0F;
    public double distance;
    public String distanceText;
    public double duration;
    public int sortIndex;
    public int count;
    public int numberOfVotes;
    public boolean showRating = true;

    public boolean hasYelp;
    public String hasYelp2;
    public int numberOfRooms;
    public int bookingId = -1;
    public String picture;
    public String categoryName;
    public String street;
    public String houseNo;
    public String bookingUrl;
    public boolean favorite;

    public boolean hasOffer;
    public int orderCode;
    public String orderRef;
    public boolean reviewable;
    public boolean deleted;
    public boolean pinned;

    public boolean manuallyDeleted;
    public boolean alreadySuggested;

    public int priceRange;
    public int tourId;
    public int tourIndex;
    public String tourLabel;
    public String cityName;
    public int subjectId;
    public String subjectType;
    public boolean hidden;
    private final HashMap<Date, Boolean> availabilityCache = new HashMap<>();
    private final HashMap<String, Boolean> availabilityCache2 = new HashMap<>();
    public boolean hasMoreThanOnePic;
    public String transportInfo;
    public String sourceUrl;
    public String municipality;
    public int cityAreaId;
    public int cityId3;
    public int visitId;
    public String visitStartTime;
    public int mtripId;
    public int cityId;
    public boolean selected;
    public String localId;
    public String localId2;
    public boolean bookable;

    public boolean published;
    public boolean isPrivate;
    public int shareId = -1;
    public int categoryId;

    public int creatorId;

    private String pendingName;

    public int userId;
    public boolean hasTourPass;
    public boolean booked;
    public boolean checkedIn;
    public Date updatedAt;
    public long createdAt;
    public int lastSync;

    private String openingTextCache;

    public int rowId;
    public int poiId;
    public int cityId2;
    public int color;
    public String symbol;
    public String roomType;
    public boolean hasValidPeriod;
    public boolean visited;
    public int selectedIndex = -1;
    public String title;
    public String code;
    public String subjectTranslation;
    public int itemOrder = -1;
    public boolean flagged;
    public String address;
    private boolean fromCruise;
    public boolean usedInTrip;
    private HashMap<String, ArrayList<String>> attributes = new HashMap<>();
    private ArrayList<OperationHour> operationHours = new ArrayList<>();
    private String distanceMeasure;
    public double endTime;
    public PoiPicture[] pictures;
    private ArrayList<PriceCategory> alerts = new ArrayList<>();

    public PointOfInterest() {
        super();
    }

    public PointOfInterest(int id) {
        super();
        poiId = id;
    }

    /**
     * A null marker leaves every field at its default. The marker's kind becomes poiId and its
     * sourceId the name.
     */
    public PointOfInterest(MapMarker mapMarker, Database database) {
        if (mapMarker != null) {
            this.poiId = mapMarker.kind;
            this.name = mapMarker.sourceId;
            setLatitude(mapMarker.getLatitude());
            setLongitude(mapMarker.getLongitude());
            this.subjectId = 900002;
            // Color and symbol come from the config of the same subject id written to subjectId,
            // so the two stay in step.
            FilterCriteria filter = GuideSubject.loadSubjectConfig(database, 900002);
            this.color = filter.color;
            this.symbol = filter.symbol;

        }
    }

    public PointOfInterest(int id, int mtripId) {
        this(id);
        this.mtripId = mtripId;
    }

    /**
     * Copies field values one by one; the pictures array is shared with the source, not copied.
     * Fields not listed here keep their initial values in the copy. These include attributes,
     * operation hours, alerts, the caches, sortIndex, itemOrder, selectedIndex, updatedAt and
     * endTime.
     */
    public PointOfInterest(PointOfInterest mCurrentHome) {
        super(mCurrentHome);
        rowId = mCurrentHome.rowId;
        poiId = mCurrentHome.poiId;
        name = mCurrentHome.name;
        visitStartTime = mCurrentHome.visitStartTime;
        comments = mCurrentHome.comments;
        ticketCode = mCurrentHome.ticketCode;
        reservationCode = mCurrentHome.reservationCode;
        roomType = mCurrentHome.roomType;
        phone = mCurrentHome.phone;
        address2 = mCurrentHome.address2;
        rating = mCurrentHome.rating;
        homepage = mCurrentHome.homepage;
        picture = mCurrentHome.picture;
        favorite = mCurrentHome.favorite;
        fax = mCurrentHome.fax;
        categoryName = mCurrentHome.categoryName;
        zip = mCurrentHome.zip;
        municipality = mCurrentHome.municipality;
        count = mCurrentHome.count;
        numberOfVotes = mCurrentHome.numberOfVotes;
        email = mCurrentHome.email;
        distance = mCurrentHome.distance;
        priceRange = mCurrentHome.priceRange;
        tourLabel = mCurrentHome.tourLabel;
        distanceText = mCurrentHome.distanceText;
        poiId = mCurrentHome.poiId;
        usedInTrip = mCurrentHome.usedInTrip;
        mtripId = mCurrentHome.mtripId;
        description = mCurrentHome.description;
        street = mCurrentHome.street;
        houseNo = mCurrentHome.houseNo;
        duration = mCurrentHome.duration;
        categoryId = mCurrentHome.categoryId;
        createdAt = mCurrentHome.createdAt;
        visited = mCurrentHome.visited;
        numberOfRooms = mCurrentHome.numberOfRooms;
        bookingId = mCurrentHome.bookingId;
        published = mCurrentHome.published;
        bookable = mCurrentHome.bookable;
        isPrivate = mCurrentHome.isPrivate;
        shareId = mCurrentHome.shareId;
        orderCode = mCurrentHome.orderCode;
        orderRef = mCurrentHome.orderRef;
        lastSync = mCurrentHome.lastSync;
        deleted = mCurrentHome.deleted;
        pinned = mCurrentHome.pinned;
        localId2 = mCurrentHome.localId2;
        alreadySuggested = mCurrentHome.alreadySuggested;
        manuallyDeleted = mCurrentHome.manuallyDeleted;
        localId = mCurrentHome.localId;
        cityId2 = mCurrentHome.cityId2;
        userId = mCurrentHome.userId;
        selected = mCurrentHome.selected;
        subjectId = mCurrentHome.subjectId;
        color = mCurrentHome.color;
        showRating = mCurrentHome.showRating;
        symbol = mCurrentHome.symbol;
        subjectType = mCurrentHome.subjectType;
        hidden = mCurrentHome.hidden;
        cityId = mCurrentHome.cityId;
        title = mCurrentHome.title;
        code = mCurrentHome.code;
        flagged = mCurrentHome.flagged;
        subjectTranslation = mCurrentHome.subjectTranslation;
        hasValidPeriod = mCurrentHome.hasValidPeriod;
        booked = mCurrentHome.booked;
        hasTourPass = mCurrentHome.hasTourPass;
        checkedIn = mCurrentHome.checkedIn;
        address =mCurrentHome.address;
        hasYelp=mCurrentHome.hasYelp;
        hasYelp2=mCurrentHome.hasYelp2;
        tourId = mCurrentHome.tourId;
        tourIndex = mCurrentHome.tourIndex;
        cityName = mCurrentHome.cityName;
        hasMoreThanOnePic = mCurrentHome.hasMoreThanOnePic;
        sourceUrl = mCurrentHome.sourceUrl;
        cityAreaId = mCurrentHome.cityAreaId;
        cityId3 = mCurrentHome.cityId3;
        transportInfo = mCurrentHome.transportInfo;
        pictures = mCurrentHome.pictures;
        reviewable = mCurrentHome.reviewable;
        bookingUrl = mCurrentHome.bookingUrl;
        hasOffer = mCurrentHome.hasOffer;
        fromCruise = mCurrentHome.fromCruise;
        visitId = mCurrentHome.visitId;
        creatorId = mCurrentHome.creatorId;
    }


    /**
     * Builds a POI from a JSON object. As the org.json opt methods return, missing strings become
     * "", missing ints 0 and missing booleans false.
     */
    public PointOfInterest(JSONObject jsonObject) {
        homepage = jsonObject.optString("website");
        email = jsonObject.optString("email");
        houseNo = jsonObject.optString("house_no");
        localId2 = jsonObject.optString("id_local");
        userId = (jsonObject.optInt("user_id"));
        // optDouble yields NaN for a missing key, so a POI without coordinates gets NaN latitude
        // and longitude rather than zero.
        double lat = jsonObject.optDouble("latitude");
        double lon = jsonObject.optDouble("longitude");
        setLatitude(lat);
        setLongitude(lon);
        name = jsonObject.optString("name");
        phone = jsonObject.optString("phone");
        mtripId = (jsonObject.optInt("poi_id"));
        street = jsonObject.optString("street");
        subjectId = (jsonObject.optInt("subject_id"));
        reviewable = (jsonObject.optBoolean("reviewable"));
        zip = AppUtils.emptyIfNull(jsonObject.optString("zip"));
        // Every POI built from JSON is marked as already suggested.
        alreadySuggested = true;
        fromCruise = jsonObject.optBoolean("from_cruise");

        JSONArray array = jsonObject.optJSONArray("pictures");
        // An absent or empty pictures array leaves pictures null instead of a zero-length array.
        if (array != null && array.length() > 0) {
            // The array keeps the JSON length, so indexes match the source entries even where an
            // entry stays null.
            pictures = new PoiPicture[array.length()];

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                PoiPicture poiPicture = new PoiPicture();
                poiPicture.id = (item.optInt("id"));
                poiPicture.poi = mtripId;
                // Each picture stores both the "poi_id" value and the outer object's "id"; the
                // latter is read only here and not kept on the POI itself.
                poiPicture.poiId = (jsonObject.optInt("id"));
                poiPicture.imageFileName = item.optString("image_file_name");
                poiPicture.latitude = item.optDouble("latitude");
                poiPicture.longitude = item.optDouble("longitude");
                poiPicture.uri = item.optString("image_path");
                // pictures without file name and path stay null in the array
                if (!AppUtils.isBlank(poiPicture.imageFileName) || !AppUtils.isBlank(poiPicture.uri)) {
                    pictures[i] = poiPicture;
                }
            }
        }
    }

    public PointOfInterest(PlaceInfo2 place) {
        super();
        // A null place leaves the fields at their defaults. A null latLng only skips the
        // coordinates, so name, address2 and phone are still set.
        if (place != null) {
            if (place.latLng != null) {
                setLatitude(place.latLng.getLatitude());
                setLongitude(place.latLng.getLongitude());
            }

            this.name = place.name;
            // The place address is stored in address2, not address.
            this.address2 = place.address;
            this.phone = place.phoneNumber;
        }
    }

    /**
     * Same pattern as the marker constructor: the picture's local id becomes poiId and its file
     * name the name.
     */
    public PointOfInterest(Picture picture, Database database) {
        if (picture != null) {
            this.poiId = picture.localId;
            this.name = picture.imageFileName;
            setLatitude(picture.getLatitude());
            setLongitude(picture.getLongitude());
            this.subjectId = 900002;
            FilterCriteria filter = GuideSubject.loadSubjectConfig(database, 900002);
            this.color = filter.color;
            this.symbol = filter.symbol;

        }
    }

    /**
     * Unlike the JSON constructor, this reads category, city, description and share id, and marks
     * the POI published and private. It ignores pictures, reviewable and from_cruise. A missing
     * "id" sets shareId to 0, not the field default of -1.
     */
    public static PointOfInterest fromJson(JSONObject args) {
        PointOfInterest poi = new PointOfInterest();
        poi.categoryId = (args.optInt("category_id"));
        poi.cityId2 = (args.optInt("city_id"));
        poi.email = args.optString("email");
        poi.published = (true);
        poi.isPrivate = (true);
        poi.houseNo = args.optString("house_no");
        poi.shareId = (args.optInt("id"));
        poi.localId2 = args.optString("id_local");
        double lat = args.optDouble("latitude");
        double lon = args.optDouble("longitude");
        poi.setLatitude(lat);
        poi.setLongitude(lon);
        poi.name = args.optString("name");
        poi.phone = args.optString("phone");
        poi.mtripId = (args.optInt("poi_id"));
        poi.street = args.optString("street");
        poi.subjectId = (args.optInt("subject_id"));
        poi.zip = (args.optString("zip"));
        poi.description = (args.optString("description"));
        poi.userId = (args.optInt("user_id"));
        poi.alreadySuggested = true;
        return poi;
    }

    /**
     * Returns POIs of the selected guide for one subject whose operation hours touch the date
     * range. The caller owns the returned cursor and must close it.
     */
    public static Cursor queryPoisInDateRange(String searchTerms, int subjectId, String orderBy, Date start, Date end, Location location, Database mDbApi) {
        try {
            // LANGUAGEDEFAULT is the language of the guide's default config item. When that item
            // has no language, it is the default language of the first guide of type 'app'.
            // LANGUAGE is the user language if its code is listed in the guide's language config,
            // otherwise that default language.
            String subjectItemJoin = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                    "left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
                    "left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip " +
                    " and zsubject.zidmtrip=zpoi.zsubject " +
                    "  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " or  ZLANGUAGECONFITEM.ZLANGUAGE is null " +
                    " and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                    " select ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " from ZLANGUAGECONFITEM " +
                    " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF " +
                    " from zguide " +
                    " where  zguide.zguidetype = 'app' " +
                    " limit 1 " +
                    " ) " +
                    " limit 1 ) " +
                    " left join ZLANGUAGE LANGUAGE on case when " +
                    " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE " +
                    " ul.ZUSERLANGUAGE = 1 " +
                    " AND ul. zcode == ( " +
                    " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                    " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
                    " ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1 " +
                    " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    SqlFragments.categoryJoin("ZPOI.ZCATEGORY") +
                    SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk" + " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " +
                    SqlFragments.poiJoin("ZPOI.ZIDMTRIP") +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
                    " LEFT JOIN ztrip ON ztrip.zismain=1 " +
                    " and zguide.zidmtrip=ztrip.zguide " +
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip " +
                    // visits are matched on the mtrip id first, then the share id, then the local id
                    " and case when ZPOI.zidmtrip>0 " +
                    " then ZPOI.zidmtrip=ZVISIT.ZPOI " +
                    " else case when ZPOI.zidshare>0 " +
                    " then ZPOI.zidshare=ZVISIT.zpoiidshare " +
                    " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

            String[] columns;
            // Without a location the distance columns are left out of the selection.
            if (location != null) {
                columns = TripQueries.withDistanceColumns(location.getLatitude(), location.getLongitude(), TripQueries.poiUsedInTripColumns);
            } else {
                columns = TripQueries.poiUsedInTripColumns;
            }

            // Both bounds are inlined into the SQL as Date.getTime() milliseconds, so the stored
            // start, end and on-date columns must use the same unit. A row passes in four cases:
            // it is all-year and not closed, its period overlaps the range, its single date falls
            // inside the range, or the left join found no operation hours row.
            long startTime = AppUtils.floorToDay(start).getTime();
            long endTime = AppUtils.ceilToDay(end).getTime();

            // only POIs whose operation hours overlap the requested date range
            Cursor cursor = mDbApi.query("zsubject", subjectItemJoin, columns,
                    "zguide.zisselected=1" +
                            SqlFragments.subjectCondition(subjectId, "ZPOI.zsubject") + Category.emptyClause(true) +
                            SqlFragments.userSubjectCondition(subjectId == 900001) +
                            (AppUtils.isBlank(searchTerms) ? "" : (" AND " + SqlFragments.searchCondition(searchTerms))) +
                            " and zcategory.ZISSELECTED=1 " +
                            " AND ZPOI.ZISACTIVE=1" +
                            " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                            " AND ( (ZOPERATIONHOURS.zrangetype = 'all_year' AND ZOPERATIONHOURS.zstate != 'close') OR" +
                            " ((ZOPERATIONHOURS.zstartDate <= " + endTime + " AND ZOPERATIONHOURS.zendDate " + ">=" + startTime + ")) OR" +
                            " ZOPERATIONHOURS.zidmtrip is null OR (ZOPERATIONHOURS.zondate between " + startTime + " AND " + endTime + ")) " +
                            TripQueries.orderClauseWithDistance(orderBy, null, false, mDbApi.context.getString(R.string.Others))
                    , new String[0], null);
            return cursor;


        } catch (Throwable error) {
            // Errors are reported without rethrowing, so callers see only a null result.
            AndroidUtils.reportException(error, false);
        }
        return null;
    }

    /**
     * Lists active, non-hidden POIs of one subject in selected categories; accenti is passed on to
     * the ordering clause. Returns null on any failure after reporting it.
     */
    public static Cursor queryPoisForSubject(String searchTerms, int subjectId, String orderBy, boolean accenti, Database mDbApi) {
        Cursor result = null;

        try {
            String[] columns = TripQueries.poiListColumns;
            // zguide is joined on its selected flag alone, not through the POI, so every selected
            // guide row combines with each POI row.
            String joinon = " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    " left join zguide on zguide.zisselected=1 " +
                    " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " or  ZLANGUAGECONFITEM.ZLANGUAGE is null " +
                    " and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                    " select ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " from ZLANGUAGECONFITEM " +
                    " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF " +
                    " from zguide " +
                    " where  zguide.zguidetype = 'app' " +
                    " limit 1 " +
                    " ) " +
                    " limit 1 ) " +
                    " left join ZLANGUAGE LANGUAGE on case when " +
                    " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE " +
                    " ul.ZUSERLANGUAGE = 1 " +
                    " AND ul. zcode == ( " +
                    " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                    " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
                    " ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1 " +
                    " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                    SqlFragments.categoryJoin("ZPOI.ZCATEGORY") +
                    SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +
                    SqlFragments.cityJoin("ZPOI.zcity") +
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk" + " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " +
                    SqlFragments.poiJoin("ZPOI.ZIDMTRIP") +
                    // pictures in the user language, falling back to the default language and then to the picture without language
                    " left join zpicture PICTUREMTRIP on PICTUREMTRIP.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI. zidmtrip=PICTUREMTRIP.zpoi " +
                    " left join zpicture PICTURELOCAL on PICTURELOCAL.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on PICTURESHARE.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDSHARE=PICTURESHARE.ZPOIIDSHARE " +
                    " LEFT JOIN zpicture DEFAULT_PICTUREMTRIP ON ( PICTUREMTRIP.z_pk is null or PICTUREMTRIP.z_pk <1) " +
                    " and (DEFAULT_PICTUREMTRIP.ZLANGUAGE is null or DEFAULT_PICTUREMTRIP.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE) and ZPOI.zidmtrip = DEFAULT_PICTUREMTRIP.zpoi " +
                    " LEFT JOIN zpicture DEFAULT_PICTURELOCAL ON ( PICTURELOCAL.z_pk is null or PICTURELOCAL.z_pk <1) " +
                    " and DEFAULT_PICTURELOCAL.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE " +
                    " and ZPOI.ZIDLOCAL = DEFAULT_PICTURELOCAL.ZPOIIDLOCAL " +
                    " LEFT JOIN zpicture DEFAULT_PICTURESHARE ON ( PICTURESHARE.z_pk is null or PICTURESHARE .z_pk <1) " +
                    " and DEFAULT_PICTURESHARE.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE " +
                    " and ZPOI.ZIDSHARE = DEFAULT_PICTURESHARE.ZPOIIDSHARE " +
                    " LEFT JOIN zpicture DEFAULTNOLANGUAGEPICTUREMTRIP ON ( DEFAULT_PICTURESHARE.z_pk is null or DEFAULT_PICTURESHARE.z_pk <1) " +
                    " and ZPOI.zpicture = DEFAULTNOLANGUAGEPICTUREMTRIP.zidmtrip " +
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ";

            // Compared against zendDate only; a null end date passes too, which includes a POI
            // with no operation hours row.
            long startTime = AppUtils.startOfDay(Calendar.getInstance().getTime()).getTime();

            // Only POIs with a non-empty ZA_ZPICTURE value are returned. With a city area filter
            // on the guide, only main or missing city areas pass. Otherwise, with a city filter,
            // only main or missing cities pass. Otherwise the city must belong to the selected
            // guide.
            result = mDbApi.query("ZPOI", joinon, columns,
                    " ifnull( ZA_ZPICTURE , '') != '' " +
                            " AND zsubject.zidmtrip=" + subjectId +
                            " AND ZPOI.ZISACTIVE=1" +

                            " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                            " AND (ZOPERATIONHOURS.zendDate >=" + startTime + " OR ZOPERATIONHOURS.zendDate is null) " +

                            " AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1) " +
                            " ELSE " +
                            " CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1) " +
                            " ELSE city.zguide=zguide.zidmtrip " +
                            " END " +
                            " END) " +

                            (AppUtils.isBlank(searchTerms) ? "" : (" AND " + SqlFragments.searchCondition(searchTerms))) +
                            " and zcategory.ZISSELECTED=1 " +
                            TripQueries.orderByWithDirection(orderBy, mDbApi.context.getString(R.string.Others), accenti)
                    , new String[0], null);


            return result;

        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }

        return null;
    }
}
