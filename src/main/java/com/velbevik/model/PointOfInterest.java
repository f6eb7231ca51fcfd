/*
 * Holds one place of a travel guide as a GeoCoordinate with many public fields, and gathers the
 * SQLite access for such places. Static methods build SQL text that starts from ZPOI, zsubject,
 * zguide or ztrip and left joins the selected guide's cities, the user or default language,
 * translations, pictures and the main trip's visits. They either hand the Cursor back to the
 * caller, who must close it, or read the rows into PointOfInterest objects and close the cursor
 * themselves. Instance methods work on state loaded lazily per object: operation hours through
 * loadTrips, price categories, facility attributes, and cached texts and availability answers. On
 * errors most methods report the exception through AndroidUtils.reportException and return null,
 * false, -1 or an empty result instead of throwing.
 */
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
import com.velbevik.tools.TripUtils;
import org.mapsforge.geo.GeoCoordinate;
import com.velbevik.net.ImageUrls;
import com.velbevik.osm.airport.BoundingBox;
import android.content.ContentValues;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMainMtripActivity;
import android.util.SparseArray;
import com.velbevik.tools.AppPreferences;
import android.content.Context;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import com.velbevik.view.ItemStore;
import com.velbevik.dao.TripDao;
import org.json.JSONException;
import com.velbevik.constants.ComparisonResult;
import com.velbevik.enums.PeriodType;
import java.util.Iterator;
import com.velbevik.constants.DayPart;
import com.velbevik.tools.OpeningHoursFormatter;
import com.velbevik.view.web.WebViewHelper;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Map;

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
    /**
     * Starts at 1.0 and is overwritten from ZA_ZRATING by the cursor readers; the JSON
     * constructors and fromJson leave it at 1.0.
     */
    public float rating = 1.0F;
    /**
     * Set together with distanceText by setDistance; the copy constructor copies both.
     */
    public double distance;
    public String distanceText;
    public double duration;
    public int sortIndex;
    public int count;
    public int numberOfVotes;
    /**
     * Defaults to true; loadPoi(int, int, Database), loadPoi(int, Database) and loadForCurrentDay
     * replace it with whether ZSUBJECTCONFITEM.ZSHOW_RATING equals 1.
     */
    public boolean showRating = true;

    /**
     * hasYelp2 below keeps the URL text of the ZA_HAS_YELP subquery, a visible yelp source row for
     * this POI, as read by several loaders; hasYelp is derived from it, as non-empty, only in
     * loadPoi(int, int, Database).
     */
    public boolean hasYelp;
    public String hasYelp2;
    public int numberOfRooms;
    /**
     * Stays -1 until a loader reads ZA_ZBOOKINGID; fillFromCursor treats any positive value as a
     * booking and then takes DESCRIPTION_HOTEL as the description.
     */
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
    /**
     * Answers of isAvailableOn keyed by the Date passed in; isAvailableInRange reads and writes
     * the same map keyed by its first day, so both methods share answers for equal Date keys. Date
     * equality compares milliseconds, so only the same instant hits. clearDateCache empties it.
     */
    private final HashMap<Date, Boolean> availabilityCache = new HashMap<>();
    /**
     * Answers of isOpenAt keyed by the date's milliseconds and the day part id joined with an
     * underscore; clearDateCache does not empty this map.
     */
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
    /** True while the place's content is still being downloaded; its page then shows the progress. */
    public boolean pendingDownload;

    public final boolean hasPendingDownload() {
        return pendingDownload;
    }

    public boolean published;
    public boolean isPrivate;
    /**
     * Stays -1 until known; save, toJson and equals use it only when positive. The JSON
     * constructor leaves it at -1, while fromJson sets it from "id".
     */
    public int shareId = -1;
    public int categoryId;

    public int creatorId;

    /**
     * Caches the text getSubtitle builds; once it is non-null getSubtitle returns it without
     * recomputing.
     */
    private String pendingName;

    public int userId;
    public boolean hasTourPass;
    public boolean booked;
    public boolean checkedIn;
    public Date updatedAt;
    public long createdAt;
    public int lastSync;

    /**
     * Result of getOpeningText, built once per object; clear() sets it back to null.
     */
    private String openingTextCache;

    public int rowId;
    /**
     * Most loaders fill this with ZPOI.z_pk through the int constructor; getId returns it and
     * equals matches on it when positive. The MapMarker and Picture constructors store other ids
     * here.
     */
    public int poiId;
    public int periodType;
    public int dayNumber;
    public int orderInView;
    public int orderInPeriod;
    public int pictureId;
    public String tags;
    public String cityAreaName;
    public boolean hasPoiItem;
    public boolean isSeparatorView;
    public boolean isStartingPoint;
    public boolean isLocked;
    public boolean showPicture;
    public boolean featured;
    public int visitTripId;
    public int usedInPeriod;
    public double distance2;
    public Date availableDate;
    public int number;
    public String sharedPictureUrl;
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
    /**
     * Read from "from_cruise" by the JSON constructor, copied by the copy constructor, and written
     * to the entity's cruise field by save.
     */
    private boolean fromCruise;
    public boolean usedInTrip;
    /**
     * Facilities grouped by type, loaded by getDetailsHtml from tripDao.getFacilitiesByType the
     * first time it finds the map empty.
     */
    private HashMap<String, ArrayList<String>> attributes = new HashMap<>();
    /**
     * Filled only by loadTrips and only while empty; isAvailableOn, isAvailableInRange, isOpenAt
     * and getOpeningText all read this one list.
     */
    private ArrayList<OperationHour> operationHours = new ArrayList<>();
    private String distanceMeasure;
    public double endTime;
    /**
     * Filled by the JSON constructor, where entries without file name and path stay null; save
     * hands the array to the entity as it is when it is not null.
     */
    public PoiPicture[] pictures;
    /**
     * Price categories for mtripId, loaded by getPriceText the first time it finds the list empty.
     */
    private ArrayList<PriceCategory> alerts = new ArrayList<>();

    public PointOfInterest() {
        super();
    }

    /**
     * Only sets poiId; the cursor readers use this with the row's _id and then fill the other
     * fields themselves.
     */
    public PointOfInterest(int id) {
        super();
        poiId = id;
    }

    /**
     * Builds a POI from a map marker: kind becomes poiId and sourceId the name. The subject is
     * fixed to 900002, and color and symbol come from GuideSubject.loadSubjectConfig for that same
     * subject id. A null marker leaves a default POI.
     */
    public PointOfInterest(MapMarker mapMarker, Database database) {
        if (mapMarker != null) {
            this.poiId = mapMarker.kind;
            this.name = mapMarker.sourceId;
            setLatitude(mapMarker.getLatitude());
            setLongitude(mapMarker.getLongitude());
            this.subjectId = 900002;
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
     * Copies identity, address, rating, flags and display fields from mCurrentHome, with the
     * coordinates going through the GeoCoordinate constructor. pictures is assigned by reference,
     * so both objects share one array. Not copied: houseNumber, pendingDownload, tags,
     * cityAreaName and the lazily loaded hours, price categories, attributes and text caches,
     * which start empty or null in the copy.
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
     * Reads a POI from JSON with org.json's opt getters, so an absent key gives "" for strings, 0
     * for ints, false for booleans and NaN for latitude and longitude instead of throwing. mtripId
     * comes from "poi_id", shareId stays -1, and alreadySuggested is always set to true.
     */
    public PointOfInterest(JSONObject jsonObject) {
        homepage = jsonObject.optString("website");
        email = jsonObject.optString("email");
        houseNo = jsonObject.optString("house_no");
        localId2 = jsonObject.optString("id_local");
        userId = (jsonObject.optInt("user_id"));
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
        alreadySuggested = true;
        fromCruise = jsonObject.optBoolean("from_cruise");

        // pictures keeps the JSON array's length even when entries are skipped; each picture
        // records this POI's poi_id as poi and the outer object's "id" as poiId.
        JSONArray array = jsonObject.optJSONArray("pictures");
        if (array != null && array.length() > 0) {
            pictures = new PoiPicture[array.length()];

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                PoiPicture poiPicture = new PoiPicture();
                poiPicture.id = (item.optInt("id"));
                poiPicture.poi = mtripId;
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

    /**
     * Takes coordinates only when latLng is set; the place's address goes into address2 and its
     * phone number into phone.
     */
    public PointOfInterest(PlaceInfo2 place) {
        super();
        if (place != null) {
            if (place.latLng != null) {
                setLatitude(place.latLng.getLatitude());
                setLongitude(place.latLng.getLongitude());
            }

            this.name = place.name;
            this.address2 = place.address;
            this.phone = place.phoneNumber;
        }
    }

    /**
     * Same pattern as the MapMarker constructor: the picture's localId becomes poiId, its image
     * file name the name, and subject 900002 supplies color and symbol.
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
     * Unlike the JSON constructor, fromJson takes shareId from "id", also reads category_id,
     * city_id and description, marks the POI published and private, reads no pictures, and stores
     * zip as optString returns it without emptyIfNull.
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
     * Returns a cursor over active, visible POIs of the selected guide whose category is selected
     * and whose operation hours touch the range from start to end, or null after a reported error.
     * subjectId is applied through SqlFragments.idFilter and, when it equals 900001, also switches
     * pseudoSubjectFilter on. searchTerms adds SqlFragments.searchFilter only when not blank.
     * Sorting comes from TripQueries.orderClauseWithDistance with a null reference point and the
     * localized Others text.
     */
    public static Cursor queryPoisInDateRange(String searchTerms, int subjectId, String orderBy, Date start, Date end, Location location, Database mDbApi) {
        try {
            // The FROM side starts at zsubject and reaches ZPOI through the guide's subject
            // configuration and cities, so a POI appears only under a subject configured for its
            // guide. LANGUAGE resolves to the user language when the guide's language
            // configuration contains it, else to LANGUAGEDEFAULT, the guide's default language,
            // which itself falls back to the default language of the guide of type 'app'. The
            // joins to ZOPERATIONHOURS, pictures and visits can yield several rows for one POI.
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
                    SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") +
                    SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk" + " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " +
                    SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP") +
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

            // With a location, TripQueries.withDistanceColumns adds columns computed from its
            // latitude and longitude to poiUsedInTripColumns; without one the plain column set is
            // used, so the distance columns exist only when location is not null.
            String[] columns;
            if (location != null) {
                columns = TripQueries.withDistanceColumns(location.getLatitude(), location.getLongitude(), TripQueries.poiUsedInTripColumns);
            } else {
                columns = TripQueries.poiUsedInTripColumns;
            }

            // Both bounds are epoch milliseconds, the scale the ZOPERATIONHOURS date columns are
            // compared on below. start goes through AppUtils.floorToDay and end through
            // AppUtils.ceilToDay, so the test uses the day bounds those helpers return rather than
            // the raw instants.
            long startTime = AppUtils.floorToDay(start).getTime();
            // A POI passes the hours test when any joined entry is 'all_year' and not 'close',
            // when an entry's zstartDate is not after endTime and its zendDate is not before
            // startTime, when it has no hours row at all, or when an entry's zondate lies in the
            // range. Example: range 10 to 12 June and entry 1 to 11 June passes, since 1 June is
            // not after 12 June and 11 June is not before 10 June; an entry 1 to 9 June fails that
            // test.
            long endTime = AppUtils.ceilToDay(end).getTime();

            // only POIs whose operation hours overlap the requested date range
            Cursor cursor = mDbApi.query("zsubject", subjectItemJoin, columns,
                    "zguide.zisselected=1" +
                            SqlFragments.idFilter(subjectId, "ZPOI.zsubject") + TripClauses.emptyClause(true) +
                            SqlFragments.pseudoSubjectFilter(subjectId == 900001) +
                            (AppUtils.isBlank(searchTerms) ? "" : (" AND " + SqlFragments.searchFilter(searchTerms))) +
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
            // Any failure, SQL errors included, is reported without rethrowing and the method
            // falls through to return null.
            AndroidUtils.reportException(error, false);
        }
        return null;
    }

    /**
     * Returns a cursor over active, visible POIs of one subject that have a picture, a selected
     * category and operation hours not ended before today, and that pass the guide's city or
     * city-area filter; sorting goes through TripQueries.orderByWithDirection with the accenti
     * flag. Unlike most queries here it starts from ZPOI and joins zguide only on zisselected=1.
     * Null after a reported error.
     */
    public static Cursor queryPoisForSubject(String searchTerms, int subjectId, String orderBy, boolean accenti, Database mDbApi) {
        Cursor result = null;

        try {
            String[] columns = TripQueries.poiListColumns;
            // Each DEFAULT_ picture join only takes effect when the preceding language-specific
            // join found nothing, tested as z_pk null or below 1; DEFAULTNOLANGUAGEPICTUREMTRIP,
            // the POI's own zpicture id, is gated on DEFAULT_PICTURESHARE being empty.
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
                    SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") +
                    SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +
                    SqlFragments.cityJoin("ZPOI.zcity") +
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk" + " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " +
                    SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP") +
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

            // Start of the current day in epoch milliseconds; an hours entry whose zendDate is at
            // or after it passes, and so does a null zendDate, which includes a POI with no hours
            // row at all through the left join.
            long startTime = AppUtils.startOfDay(Calendar.getInstance().getTime()).getTime();

            // The first condition tests the ZA_ZPICTURE alias from the selected columns, so
            // TripQueries.poiListColumns must keep that alias. The CASE block applies the guide's
            // filter: with ZHASCITYAREAFILTER only POIs in a main city area or without one, else
            // with ZHASCITYFILTER only POIs in a main city or without one, else only POIs whose
            // city belongs to the selected guide.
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

                            (AppUtils.isBlank(searchTerms) ? "" : (" AND " + SqlFragments.searchFilter(searchTerms))) +
                            " and zcategory.ZISSELECTED=1 " +
                            TripQueries.orderByWithDirection(orderBy, mDbApi.context.getString(R.string.Others), accenti)
                    , new String[0], null);


            return result;

        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }

        return null;
    }


  
	/**
	 * Tracked POIs, ordered by the expression built from the given location
	 * @param location
	 * @param db
	 * @return Cursor
	 */
	public static Cursor queryNearbyPois(GeoCoordinate location, Database db) {
		
		// Returns up to 99 tracked POIs (ZISTRACKING=1, active, visible, geofence not yet
		// notified) with only _id, latitude and longitude, ordered by TripUtils.buildPoiExpression
		// for the location descending and then by the subject's position in the guide
		// configuration. A null location throws inside the try and yields null after reporting.
		try {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		// Not a bind value but the SQL column text zsubject.zidmtrip; the WHERE compares
		// ZPOI.ZSUBJECT with it, tying each POI to its own subject row in the join.
		final String subjectType = " zsubject.zidmtrip ";		
		final String[] SUBJECT_FIELDS = {
		    " ZPOI.Z_PK AS _id",		    
		    "ZPOI.zlatitude AS ZA_ZLATITUDE",
        " ZPOI.zlongitude AS ZA_ZLONGITUDE"
		};
		String orderBy = TripUtils.buildPoiExpression(latitude, longitude) + " DESC , ";
		
		/** Table */
		StringBuilder tables = new StringBuilder();
		tables.append(" left join ZSUBJECTCONFITEM");
		tables.append(" on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject");
		tables.append(" left join zguide");
		tables.append(" on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf");
		tables.append(" left join ZCITY CITY");
	    tables.append(" on zguide.zidmtrip=CITY.zguide");      			    
		tables.append(" LEFT JOIN ZPOI ON zpoi.zcity=city.zidmtrip ");		
		tables.append(" left join ZBOUNDINGBOX ON ZBOUNDINGBOX.zmodeltype='guide' AND ZBOUNDINGBOX.zmodelid=zguide.zidmtrip ");
		
		// The ORDER BY and LIMIT are appended to the end of the WHERE text after an explicit "
		// order by ", so no separate ordering argument is passed to db.query; its last argument is
		// null.
		String order = new StringBuilder().append(orderBy)
		    	.append(" ZSUBJECTCONFITEM.zposition LIMIT 99")
		    	.toString();

		/**
		 * WHERE
		 */
		String where = new StringBuilder()
		            .append("    ZPOI.ZISTRACKING=1 ")
		            .append(" AND ZPOI.ZSUBJECT ="+subjectType+" ")
		            .append(" AND (ZPOI.ZGEOFENCE_NOTIFIED!=1 OR ZPOI.ZGEOFENCE_NOTIFIED is null ) ")		            		           		            
		            .append(" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 order by ")
		            .append(order)
		            .toString();

		return db.query("ZSUBJECT", tables.toString(), SUBJECT_FIELDS, where, null, null);
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
			return null;
		}
	}
  
	/**
	 * POI section
	 * @param keyword
	 * @param subjectType
	 * @param sortBy
	 * @param multiCategory
	 * @param displayCategory
	 * @param db
   * @return Cursor
	 */
	public static Cursor queryPoiSection(String keyword, int subjectType, String sortBy, boolean multiCategory, boolean displayCategory, Database db) {
		
		// Returns a cursor for a sectioned POI list of the selected guide: either aggregated
		// header counts for the "_header" sort keys, or one row per POI with display columns and,
		// for "cityArea.name" and "municipality", a SECTION_COUNT subquery. subjectType 900001
		// switches the pseudo-subject filter on. A non-blank keyword adds the search filter and
		// turns every section feature off, so sortBy then only drives the order clause. Errors are
		// reported and give null.
		try {
		// Header label: the translated city-area name when present, else the untranslated name or
		// an empty string.
		final String a_zHeaderName = TripQueries.coalesceTwo("CITYAREATRANSLATION.zname", " ifnull(CITYAREA.ZNAME,'') ") + " AS ZCITYAREA_ZNAME";
		
    boolean subjectAll = subjectType == 900001;
		String subjectTypes = SqlFragments.idFilter(subjectType, "zsubject.zidmtrip");

		// True only when a keyword is given; it turns the search filter on and the section counts
		// and header branch off.
		boolean multiCategorySearch = !AppUtils.isBlank(keyword);
		String where; 
		Cursor sqlQuery;
		String tables;
		String queryBegin = "";
		String[] fields;

		/** Language of the selected guide, falling back to the default language */
		String languageJoin = new StringBuilder()
				.append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ")
				.append(" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE ")
				.append(" or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( ")
				.append(" select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ")
				.append(" and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) ")
				.append(" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 ")
				.append(" AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM ")
				.append(" LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE ")
				.append(" WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 ")
				.append(" then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
				.toString();
		
		// Main FROM clause, also embedded in the SECTION_COUNT subqueries so those counts see the
		// same rows as the list. Unlike the header join list, it also joins the city translation
		// and the main trip's visits restricted to its current day and period.
		tables = new StringBuilder()
        .append(" left join ZSUBJECTCONFITEM") 
        .append(" on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject") 
        .append(" left join zguide")
        .append(" on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf") 
        .append(" left join ZCITY CITY") 
        .append(" on zguide.zidmtrip=CITY.zguide")        
				.append(" left join zpoi") 
				.append(" on zpoi.zcity=city.zidmtrip and zsubject.zidmtrip=zpoi.zsubject ") 
				.append(languageJoin)
				.append(" LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY ")
				.append(SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY")) 				
				.append(SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP"))
				.append(" left join ZTRANSLATION CITYTRANSLATION on CITYTRANSLATION.ZMODELTYPE='city' and CITYTRANSLATION.zlanguage=LANGUAGE.ZCODE and CITY.zidmtrip=CITYTRANSLATION.ZMODELID ")
				.append(SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")) 
				.append(" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ")
				// Visits of the main trip in its current day and period
				.append(" LEFT JOIN ztrip ON ztrip.zismain=1 ")
				.append(" LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip ")
				.append(" and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI ")
				.append(" else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare ")
				.append(" else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ")
				.append(" AND ztrip.zcurrentdaynumber=zvisit.zdaynumber ")
				.append(" AND ztrip.zcurrentperiod=zvisit.zperiodtype ")
				.append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ")
				.append(" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ")
				.append(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ")
				.toString();			
		
    
		/**
		 * WHERE
		 */
		StringBuilder whereSb = new StringBuilder()
		            .append("  zguide.zisselected=1")
		            .append(subjectTypes).append(" AND ZPOI.zsubject=zsubject.zidmtrip ")
		            .append(" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "+SqlFragments.pseudoSubjectFilter(subjectAll)+" ")
		            .append(!multiCategorySearch ? "" : " AND " + SqlFragments.searchFilter(keyword));
		// TripClauses.emptyClause(true) is added before the category or tag test, so it applies in
		// both modes.
		whereSb.append(TripClauses.emptyClause(true));
		// Tag mode replaces the selected-category test, so a POI in an unselected category still
		// shows when it carries a selected tag.
		if (multiCategory == true) {
			// POIs carrying at least one selected tag
			whereSb.append("  AND   (     select ZMODELTAG.zmodelid from ZMODELTAG ")
				.append(" left join ztag on ztag.zidmtrip=zmodeltag.ztag ")
				.append(" where   ztag.zisselected = 1 ")
				.append("    and  (CASE WHEN zpoi.zidshare  > 0 THEN ZMODELTAG.ZMODELIDSHARE = zpoi.zidshare ELSE ZMODELTAG.zmodelid = zpoi.zidmtrip END)")
				.append(" AND ZMODELTAG.zmodeltype ='poi'  limit 1     )>0 ");
		} else {
			// Without tag mode the POI's category itself must be selected.
			whereSb.append(" and zcategory.ZISSELECTED=1 ");
		}
		// The order clause is glued to the end of the WHERE text, and therefore also travels
		// inside the SECTION_COUNT subqueries that embed where.
		whereSb.append(TripQueries.orderClause(sortBy, db.context.getString(R.string.Others)));
		where = whereSb.toString();


		/**
		 * Section
		 */
		StringBuilder aSectionSb = new StringBuilder();
		// Example: sortBy "cityArea.name" with no keyword gives a SECTION_COUNT column holding the
		// number of distinct city-area names, translated first, over the whole filtered list,
		// repeated on every row.
		if (!multiCategorySearch && "cityArea.name".equalsIgnoreCase(sortBy)) { 
			aSectionSb				
				.append(" (SELECT count(distinct( ")
				.append(TripQueries.coalesceTwo("CITYAREATRANSLATION.ZNAME", "CITYAREA.zname"))
				.append(" ")
				.append(")) FROM ZSUBJECT ")
				.append(tables)
				.append(" WHERE ")				
				.append(where)
				.append(" ) AS SECTION_COUNT");
		} else if (!multiCategorySearch && "municipality".equalsIgnoreCase(sortBy)) { 
			// Same count keyed on the raw ZMUNICIPALITY text; count(distinct ...) skips null
			// municipalities.
			aSectionSb				
				.append(" (SELECT count(distinct(ZPOI.ZMUNICIPALITY)) FROM ZSUBJECT ")
				.append(tables)
				.append(" WHERE ")				
				.append(where)
				.append(" ) AS SECTION_COUNT");
		} else if (!multiCategorySearch && "cityArea.name_header".equalsIgnoreCase(sortBy)) { 
			// Header mode: ITEM_NUMBER_OF_SECTION counts every row, since the coalesce with the
			// localized Others text is never null, and ITEM_NUMBER_OF_SECTION_EMPTY counts rows
			// whose POI has no city area; any grouping comes from the order clause built for
			// sortBy.
			aSectionSb
				.append(" count( coalesce( CITYAREATRANSLATION.zname,CITYAREA.ZNAME,'")
				.append(db.context.getString(R.string.Others))
				.append("')) AS ITEM_NUMBER_OF_SECTION , sum(( CASE WHEN ZPOI.ZCITYAREA is null THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY");
		} else if (!multiCategorySearch && "municipality_header".equalsIgnoreCase(sortBy)) { 
			// Same pair for municipalities: all POI rows, and rows whose municipality is null or
			// empty.
			aSectionSb
				.append(" count(ZPOI.z_pk) AS ITEM_NUMBER_OF_SECTION , sum(( CASE WHEN ifnull( ZPOI.zmunicipality , '') = '' THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY");				
		} 
		// Empty for every other sort key and whenever a keyword is set.
		String aSection  = aSectionSb.toString();
		
		
		// TRIP VISIT
		StringBuilder tripVisitSb = new StringBuilder();
		// 1 when the main trip has a visit for this POI in its current day and period, because the
		// ZVISIT join in tables is restricted that way.
		tripVisitSb				
		 .append(" CASE WHEN zvisit.z_pk>0 THEN 1 ELSE 0 END AS ZA_ZUSEDINTRIP");
		String aWithTripVisit = tripVisitSb.toString();		

		
		/**
		 *  Section headers: item counts per city area or municipality
		 */		
		if (!multiCategorySearch && "cityArea.name_header".equalsIgnoreCase(sortBy)
				|| !multiCategorySearch && "municipality_header".equalsIgnoreCase(sortBy)) {

		  // Header mode uses its own join list without the city translation, trip and visit joins,
		  // so where and the order text must not need those aliases here; zpoipricecategory is
		  // joined only for subject 900001.
		  StringBuilder fieldsSb = new StringBuilder();
              
              fieldsSb 
                .append(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ")
                .append(" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf ")
                .append(" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ")
                .append(" left join zpoi on zpoi.zcity=city.zidmtrip ")
                .append(languageJoin)
                .append(" LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY ")
                .append(SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY"))
                .append(SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA"))
                .append(SqlFragments.poiTranslationJoin("zpoi.zidmtrip"))
                .append(" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ")
                .append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ")
                .append(" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ")
                
                .append(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ");              
              
            
            if (subjectAll) {
              fieldsSb.append(" LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=ZPOI.zidmtrip ");
            }          
            queryBegin = fieldsSb.toString();
      
            // Three columns: the counts, the header label, and the municipality with the localized
            // Others text for nulls.
            fields = new String[] {
              aSection,
              a_zHeaderName,
              " coalesce( ZPOI.ZMUNICIPALITY ,'" + db.context.getString(R.string.Others) + "')  AS ZA_ZMUNICIPALITY"
            };
            
            // Query
            sqlQuery = db.query("ZSUBJECT", queryBegin, fields, where, new String[0], null);
            return sqlQuery;
            
        } else {
              
          /* Main */
          fields = new String[] {
            "ZPOI.Z_PK AS _id",
            "ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP",
            aWithTripVisit,
            "ZPOI.ZLATITUDE AS ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
            "ZPOI.ZRATING AS ZA_ZRATING",
            "ZPOI.ZPOPULARITYRANK AS ZA_ZPOPULARITYRANK",
            TripQueries.coalesceTwo("POITRANSLATION.ZNAME", "ZPOI.zname") + " AS ZA_ZNAME",
            SqlFragments.pictureColumn() + " AS ZA_ZPICTURE",
            "ZPOI.ZCITYAREA AS ZA_ZCITYAREA",
            "ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZNAME",
            " CASE WHEN ZCATEGORY.zname like 'not classified' THEN '' ELSE ( "
                + TripQueries.coalesceTwo("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname")
                + " ) END AS ZCATEGORY_ZNAME",
            "ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES",
            "ZPOI.ZPRICERANGE AS ZA_ZPRICERANGE",
            "ZPOI.ZFAVORITE AS ZA_ZFAVORITE",
            "ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP",
            "ZPOIVISIT.ZVISITED AS ZPOIVISIT_ZVISITED",
            "ZPOIVISIT.ZTRIP AS ZPOIVISIT_ZTRIP",
            "ZPOI.ZFEATURED AS ZA_ZFEATURED",
            "coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) "
                + " AS ZSYMBOL",
            "ZSUBJECTCONFITEM.ZSHOW_PICTURE AS ZSHOW_PICTURE",
            "ZSUBJECT.ZTYPE AS ZTYPE",
            "PICTUREMTRIP.zidmtrip AS ZA_ZPICTURE_IDMTRIP",
            "ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID",
            " CASE WHEN zvisit.z_pk>0 " +
                " AND zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER " +
                " AND zvisit.zperiodType=ztrip.ZCURRENTPERIOD THEN 1 ELSE 0 " +
            		" END AS ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
      			" (select zsource.zurl "
      			    + "FROM zsource  "
      			    + "LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.zidmtrip "
      			    + " where  ZSOURCETYPE.zname='yelp' AND ZSOURCETYPE.zvisible=1 "
    				    + " AND ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip "
    				    + " LIMIT 1"
    				    + ") AS ZA_HAS_YELP",
   				/** Cityarea Name */
    			TripQueries.coalesceTwo("CITYAREATRANSLATION.zname","CITYAREA.zname") + " AS ZCITYAREA_ZNAME",
    			" ifnull( ZPOI.zmunicipality , '') AS ZA_ZMUNICIPALITY",
    			"ZVISIT.ZCREATORID AS ZVISIT_ZCREATORID",
    			aSection
          };
            
    			// Query
    			sqlQuery = db.query("ZSUBJECT",tables, fields, where, new String[0], null);
    			
    			// Main rows blank the category label of the category named 'not classified', fall
    			// back from the category symbol to the subject symbol when the former is empty,
    			// carry a visible yelp source URL as ZA_HAS_YELP, and repeat the day and period
    			// test of the ZVISIT join in ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD.
    			return sqlQuery;
    	}
    	
    	
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return null;
		}
	}

	/**
	 * Whether a selected guide has an active accommodation POI
	 * @param db
	 * @return
	 */
	public static boolean hasAccommodationPoi(Database db) {
		// True when at least one active, visible POI of a subject of type 'accommodation' exists
		// in a city of the selected guide and passes pseudoSubjectFilter(false); false when there
		// is no row, the key is not positive, or an error is reported. The finally block closes
		// the cursor on every path.
		Cursor cursor = null;
		try {
			// SQL Request
			String sqlQuery = " SELECT ZPOI.z_pk " + 

							" FROM zsubject  " + 
							" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " + 
							" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " + 
							" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  " +
							" left join zpoi on zpoi.zcity=city.zidmtrip "+SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")+" "+
							" WHERE  zsubject.ztype='accommodation' " + 
							" AND zguide.zisselected=1 " + " AND zpoi.zsubject=zsubject.zidmtrip "
							+ " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "+SqlFragments.pseudoSubjectFilter(false)+" " + " LIMIT 1";

			cursor = db.rawQuery(sqlQuery, (String[]) null);
			if (cursor != null) {
				boolean hasOnly = cursor.moveToFirst();
				if (hasOnly && cursor.getInt(0) > 0)
					return hasOnly;
			}
			return false;

		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return false;
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
	}

	/**
	 * Whether a selected guide has an active favorite POI
	 * @param db
	 * @return
	 */
	public static boolean hasFavoritePoi(Database db) {
		// Same pattern as hasAccommodationPoi, but any subject counts and the POI must be a
		// favorite (zfavorite=1).
		Cursor cursor = null;
		try {
			// SQL Request
			String sqlQuery = " SELECT ZPOI.z_pk " +
							" FROM zguide  " +
							" left join zcity city on city.zguide=zguide.zidmtrip  " +
							" left join zpoi on zpoi.zcity=city.zidmtrip  " +
							" WHERE  zguide.zisselected=1 " +
							" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 and ZPOI.zfavorite=1 LIMIT 1";

			cursor = db.rawQuery(sqlQuery, (String[]) null);
			if (cursor != null) {
				boolean hasOnly = cursor.moveToFirst();
				if (hasOnly && cursor.getInt(0) > 0)
					return hasOnly;
			}
			return false;

		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return false;
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
	}

	/**
	 * POIs of the selected guides matching the keyword
	 * @param keyword
	 * @param location
	 * @param db
	 * @return Cursor
	 */
	public static Cursor queryPoisByKeyword(String keyword, GeoCoordinate location, Database db) {
		// Searches all active subjects of the selected guide except the advertising, coupon,
		// free_text and activity types. keyword always goes through SqlFragments.searchFilter, and
		// GROUP BY _id at the end of the WHERE text keeps one row per POI despite the picture and
		// visit joins. The distance column comes from TripQueries.withDistanceColumn for location.
		try {
			/** Table */
			String tables = new StringBuilder()
				.append(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject")
				.append(" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf")
				.append(" left join zcity city on zguide.zidmtrip=city.zguide ")
				.append(" left join zpoi on zpoi.zcity=city.zidmtrip and zpoi.zsubject=zsubject.zidmtrip ")
				// Language of the selected guide, falling back to the default language
				.append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ")
				.append(" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE ")
				.append(" or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( ")
				.append(" select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ")
				.append(" and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) ")
				.append(" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 ")
				.append(" AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM ")
				.append(" LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE ")
				.append(" WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 ")
				.append(" then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
				.append(SqlFragments.poiTranslationJoin("ZPOI.zidmtrip"))
				.append(" LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ")
				.append(SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY"))
				.append(SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA"))
				.append(" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ")
				.append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ")
				.append(" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ")
				.append(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ")
				.toString();

			/**
			 * WHERE
			 */
			String where = new StringBuilder()
				.append(" zguide.zisselected=1 ")
				.append(" AND  zsubject.ZISACTIVE=1 ")
				.append(" AND zsubject.ztype != 'advertising' ")
				.append(" AND zsubject.ztype != 'coupon' ")
				.append(" AND zsubject.ztype != 'free_text' AND zsubject.ztype != 'activity' ")
				.append(" AND ZPOI.ZISACTIVE=1 ")
				.append(" AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
				.append(" AND " + SqlFragments.searchFilter(keyword))
				.append(" GROUP BY _id")
				.toString();

			return db.query("zsubject", tables, TripQueries.withDistanceColumn(location, TripQueries.poiListColumns), where, new String[0], null);
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return null;
		}
	}
    /**
     * Separate from houseNo: fillJsonArray, loadVisit and both loadPoi methods fill houseNumber
     * and toJson and toIphoneJson send it, while the JSON constructors fill houseNo, which save
     * writes to the database.
     */
    public String houseNumber;


	/**
	 * Appends one JSON object per user-created POI (zidmtrip 0) in the selected guide's cities
	 * that has a subject and is either unshared (zidShare null or below 1) or shared with
	 * zupdatedAt later than zsharedAt; rows are grouped by ZPOI.z_pk. The objects come from
	 * toJson, so their keys are the ones it writes. Failures are reported and leave the array with
	 * whatever was appended before.
	 */
	public static void fillJsonArray(JSONArray pois, final Database db) {
        Cursor csr = null;
        try {
            csr = db.query(
                    "ZPOI",
                    //joins, picture
                    " left join zguide on zguide.zisselected=1 "
                            + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFragments.cityAreaJoin("ZPOI.zcityarea")
                            + SqlFragments.cityJoin("ZPOI.ZCITY")
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                            + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + " left join ztrip on ztrip.zismain=1 "
                            + " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
                            + " and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                            + " left join ZDESCRIPTION on ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL and zdescription.zlanguage=LANGUAGE.ZCODE "
                            + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                            + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                            + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ",
                    //columns
                    TripQueries.poiFullColumns,
                    //where condition
					"ZPOI.zidmtrip=0 and CITY.zguide=zguide.zidmtrip AND ZSUBJECT.ZIDMTRIP>0 AND ((ZPOI.zidShare is null OR ZPOI.zidShare <1) OR (ZPOI.zidShare >0 AND ZPOI.zupdatedAt >0 AND ZPOI.zupdatedAt > ZPOI.zsharedAt))",
                    new String[] {},
                    //grouping
                    "ZPOI.z_pk");
            // The aliases read below must be in TripQueries.poiFullColumns; getColumnIndex returns
            // -1 for an alias that is missing.
            while (csr != null && csr.moveToNext()) {
				
				PointOfInterest poi = new PointOfInterest(csr.getInt(csr.getColumnIndex("_id")));
				poi.mtripId = csr.getInt(csr.getColumnIndex("ZA_ZIDMTRIP"));
				poi.setLatitude(csr.getDouble(csr.getColumnIndex("ZA_ZLATITUDE")));
				poi.setLongitude(csr.getDouble(csr.getColumnIndex("ZA_ZLONGITUDE")));
				poi.zip = csr.getString(csr.getColumnIndex("ZA_ZZIP"));
				poi.street = csr.getString(csr.getColumnIndex("ZA_ZSTREET"));
				poi.houseNumber = csr.getString(csr.getColumnIndex("ZA_ZHOUSE_NUMBER"));
				poi.phone = csr.getString(csr.getColumnIndex("ZA_ZPHONE"));
				poi.rating = csr.getFloat(csr.getColumnIndex("ZA_ZRATING"));
				poi.name = csr.getString(csr.getColumnIndex("ZA_ZNAME"));

				poi.picture = csr.getString(csr.getColumnIndex("ZA_ZPICTURE"));
				poi.favorite = csr.getInt(csr.getColumnIndex("ZA_ZFAVORITE")) == 1;
				poi.fax = csr.getString(csr.getColumnIndex("ZA_ZFAX"));
				poi.categoryId = csr.getInt(csr.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
				poi.subjectId = csr.getInt(csr.getColumnIndex("ZSUBJECT_ZIDMTRIP"));



				poi.zip = csr.getString(csr.getColumnIndex("ZA_ZZIP"));
				poi.municipality = csr.getString(csr.getColumnIndex("ZA_ZMUNICIPALITY"));

				poi.categoryName = csr.getString(csr.getColumnIndex("ZCATEGORY_ZNAME"));
				poi.cityAreaId = csr.getInt(csr.getColumnIndex("ZA_ZCITYAREA"));
				poi.cityId2 = csr.getInt(csr.getColumnIndex("ZA_ZCITY"));



				poi.email = csr.getString(csr.getColumnIndex("ZA_ZEMAIL"));
				poi.usedInTrip = csr.getInt(csr.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
				poi.homepage = csr.getString(csr.getColumnIndex("ZA_ZHOMEPAGE"));
				poi.numberOfVotes = csr.getInt(csr.getColumnIndex("ZA_ZNUMBEROFVOTES"));

				poi.description = csr.getString(csr.getColumnIndex("ZDESCRIPTION_ZTEXTHTML"));


				// A POI without a city gets cityId3 from the selected bounding box's city, or 1
				// when no box is selected; toJson writes cityId3 as "city_id".
				if (poi.cityId2 <= 0) {
                    BoundingBox bBox = BoundingBox.loadSelected( db);
					if (bBox != null) {
						poi.cityId3 = bBox.cityId;
					} else {
						poi.cityId3 = 1;
					}
				}


				poi.localId = csr.getString(csr.getColumnIndex("ZA_ZIDLOCAL"));
				poi.manuallyDeleted = csr.getInt(csr.getColumnIndex("ZA_ZMANUALLYDELETEDFROMTRIP")) == 1;
				poi.isPrivate = csr.getInt(csr.getColumnIndex("ZA_ZISPRIVATE")) == 1;
				poi.shareId = csr.getInt(csr.getColumnIndex("ZA_ZIDSHARE"));
				poi.alreadySuggested = csr.getInt(csr.getColumnIndex("ZA_ZALREADYSUGGESTED")) == 1;
				// This second read overwrites the value taken from ZA_ZCATEGORY_ZIDMTRIP above, so
				// ZCATEGORY_ZIDMTRIP decides the category sent in the JSON.
				poi.categoryId = csr.getInt(csr.getColumnIndex("ZCATEGORY_ZIDMTRIP"));

				pois.put(poi.toJson());
				
			}

        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(csr);
        }
    }

    public static Cursor queryPoisBySku(String sku, final Database db) {
        // Cursor over user-created POIs (zidmtrip 0 or null) that are neither already suggested
        // nor private and whose city has no SKU, SKU 0, or exactly sku, which is bound as the
        // single ? argument rather than concatenated. The subject column comes through the
        // category's zsubject, while ZPOI.ZSUBJECT is returned separately as ZA_ZSUBJECT. Null
        // after a reported error.
        try {

			return db.query("ZPOI", " left join zguide on zguide.zisselected=1 "
							+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
							+ " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
							+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
							+ " LEFT JOIN zsubject ON ZCATEGORY.zsubject=zsubject.zidmtrip"
							+ " left join ZDESCRIPTION on ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL and zdescription.zlanguage=LANGUAGE.ZCODE "
							+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
							+ " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
							+ " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
							+SqlFragments.cityJoin("zpoi.zcity")
							,  new String[] {
							"distinct(ZPOI.Z_PK) AS _id",
					    	"ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER",
					    	"ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL",
					    	"ZPOI.ZLATITUDE AS ZA_ZLATITUDE",
							"ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
							"ZPOI.ZEMAIL AS ZA_ZEMAIL",
							"ZPOI.ZSTREET AS ZA_ZSTREET",
							"ZPOI.ZNAME AS ZA_ZNAME",
							 SqlFragments.pictureColumn()
									+ " AS ZA_ZPICTURE",
							"ZPOI.ZZIP AS ZA_ZZIP",
							"ZDESCRIPTION.ZTEXTHTML AS ZDESCRIPTION_ZTEXTHTML",
							"ZPOI.ZPHONE AS ZA_ZPHONE",
							"ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP",
							"ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP",
							"ZPOI.ZSUBJECT AS ZA_ZSUBJECT",
							"ZPOI.ZFAX AS ZA_ZFAX"
					    },
                      "(city.ZSKU is null OR city.ZSKU=0 OR city.ZSKU = ?) AND (ZPOI.zalreadysuggested=0 OR ZPOI.zalreadysuggested is null) AND (ZPOI.zidmtrip=0 OR ZPOI.zidmtrip is null) AND (ZPOI.zisprivate=0 OR ZPOI.zisprivate is null)", new String[] { String.valueOf(sku) } , null);

        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return null;
    }


	/**
	 * Distinct municipality names of active, visible POIs in the selected guide, optionally
	 * limited by SqlFragments.idFilter on the subject, with null names shown as the localized
	 * _none_ text. SQLite sorts NULL first in ascending order, so that entry leads when present.
	 * There is no try block here, so query errors reach the caller.
	 */
	public static Cursor queryMunicipalities( final Database db, int subjectId) {
		return  db.query(
				"zguide",
				//joins
				" left join zcity city on city.zguide=zguide.zidmtrip left join zpoi on zpoi.zcity=city.zidmtrip "
						+ " left join zsubject on zsubject.zidmtrip=zpoi.zsubject ",
				//columns
				new String[]{
						" distinct( ifnull( ZPOI.zmunicipality , '" + db.context.getString(R.string._none_) + "')  ) AS ZA_ZMUNICIPALITY"
				},
				//where
				" zguide.zisselected=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "+ SqlFragments.idFilter(subjectId, "ZPOI.zsubject"), new String[0],
				//order by
				" ZPOI.ZMUNICIPALITY asc ",
				false
		);
	}

	/**
	 * Returns {zsubject, z_pk} of the active POI whose zidmtrip equals poiId, or null when poiId
	 * is negative, no row matches, or the query fails; poiId 0 is still queried.
	 */
	public static Integer[] findSubjectIds(final Database db, int poiId) {
		if (poiId < 0) {
			return null;
		}
		Cursor c = null;
		try {
			c = db.rawQuery(
					" SELECT zpoi.zsubject, ZPOI.z_pk FROM ZPOI "
							+ " WHERE ZPOI.zisactive=1 AND ZPOI.zidmtrip="+poiId+" LIMIT 1", (String[]) null);

			if (c == null || !c.moveToFirst()) {
				return null;
			}
			return new Integer[]{c.getInt(0), c.getInt(1)};
		}catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		}
		finally {
			AndroidUtils.closeCursor(c);
		}
		return null;
	}

	/**
	 * Returns the picture reference built from the POI's picture id and image file name, or null.
	 */
	public static String findPictureFileName(final Database db, int poiId) {
		// poiId is matched against ZPOI.zidmtrip, and the first row's picture id and file name go
		// to ImageUrls.buildImageUrl; only a negative poiId is rejected before querying.
		if (poiId < 0) {
			return null;
		}
		Cursor c = null;
		try {
			c = db.rawQuery(" SELECT  ZPICTURE.ZIDMTRIP, zpicture.zimagefilename FROM ZPOI "
					+ " LEFT JOIN zpicture ON zpicture.zidmtrip=zpoi.zpicture"
					+ " WHERE  ZPOI.zidmtrip=" + poiId, (String[]) null);
			if (c == null || !c.moveToFirst()) {
				return null;
			}
            return ImageUrls.buildImageUrl(
                    c.getInt(0), c.getString(1)
            );

		}catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		}
		finally {
			AndroidUtils.closeCursor(c);
		}
		return null;
	}
    /**
     * True only when the POI whose zidmtrip equals poiId belongs to a subject of type 'coupon';
     * poiId 0 or below returns false without a query.
     */
    public static boolean isCouponSubject(final Database db, int poiId) {
        Cursor c = null;
        if (poiId <= 0) {
            AndroidUtils.closeCursor(c);
            return false;
        }
        try {
            c = db.rawQuery(
                    "SELECT zsubject.ztype FROM ZPOI"
                            + " LEFT JOIN zsubject ON zsubject.zidmtrip=ZPOI.zsubject"
                            + " WHERE ZPOI.zidmtrip=" + poiId
                            + " AND zsubject.ztype = 'coupon' ", (String[]) null
                    );
            if (c == null) {
                return false;
            }
            boolean hasResult = c.moveToFirst();
            if (!hasResult){
                return false;
            }
            return hasResult;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
        return false;
    }

    /**
     * Up to four POIs that ZPOIRELATION links from poiId (zfrompoi is poiId, ztopoi the
     * candidate), in the selected guide's cities, grouped per POI and ordered by zpopularityrank
     * descending. Candidates carrying tag 202, or the tag the zancillary subquery picks, are left
     * out by the NOT IN subquery. Null for poiId 0 or below and after a reported error.
     */
    public static Cursor getTopPopularPois(Database db, int poiId) {
        if (poiId <= 0) return null;

        try {
            String joins = " left join zcity city on city.zguide=zguide.zidmtrip "
                    + " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=" + poiId
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                    + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'";

            // related POIs, excluding the ones carrying the contextual tags
            return db.rawQuery(" SELECT " + TripQueries.joinColumns(TripQueries.poiListColumns)
                    + " FROM zguide " + joins
                    + " WHERE zguide.zisselected=1 "
                    + " AND zpoi.zcity=city.zidmtrip "
                    + " AND ZPOIRELATION.ztopoi =ZPOI.zidmtrip"
                    + " AND ZPOI.zidmtrip not in( select ZPOI.zidmtrip FROM ZPOI "
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"
                    + " WHERE (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE "
                    + " (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                    + " OR zmodeltag.ztag=202) )"
                    + " GROUP BY ZPOI.z_pk"
                    + " order by ZPOI.zpopularityrank"
                    + " DESC LIMIT 4", null);
        }  catch (Throwable throwable) {
            AndroidUtils.reportException(throwable, false);
        }
        return null;
    }

    /**
     * Reviews of the POI with key z_pk poiId, each with its source type, excluding reviews whose
     * name equals the localized R.string.me text. The sort key is 0 for a review in LANGUAGE and 1
     * otherwise, taken descending, so reviews in other languages come first, then newest
     * zupdatedat first within each group. Null after a reported error.
     */
    static public Cursor getPoiReviews(Database database, int poiId)
    {
        Cursor poiReviews = null;
        try
        {
            String sql =
                    " SELECT ZREVIEW.Z_PK AS _id "
                            + ",ZREVIEW.ZNAME AS ZREVIEW_ZNAME "
                            + ",ZREVIEW.ZIDMTRIP AS ZREVIEW_ZIDMTRIP"
                            + ",ZREVIEW.ZTEXT AS ZREVIEW_ZTEXT"
                            + ",ZREVIEW.ZIDSHARE AS ZIDSHARE"
                            + ",ZREVIEW.ZCREATEDAT AS ZCREATEDAT"
                            + ",zsource.zsourcetype AS ZSOURCETYPE_ZIDMTRIP"
                    + " FROM zpoi "
                    + " LEFT JOIN ZREVIEW ON zpoi.zidmtrip=zreview.zpoi "
                    + " LEFT JOIN zsource ON (ZSOURCE.ZMODELTYPE='review' AND ZSOURCE.ZMODELID=ZREVIEW.zidmtrip) "
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                    + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " WHERE zpoi.z_pk=" +poiId
                    + " AND ZREVIEW.zname!='"+ database.context.getString(R.string.me) + "'"
                    + " order by (CASE WHEN ZREVIEW.ZLANGUAGE= LANGUAGE.ZCODE THEN 0 else 1 END) DESC "
                            + ",ZREVIEW.zupdatedat DESC ";

            poiReviews =  database.rawQuery(sql,null);
        }
        catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return poiReviews;
    }

    /**
     * Sets zalreadysuggested to 1 on the ZPOI row with z_pk poiId and, when poiPictureName is not
     * blank, on every zpicture row with that file name, single quotes doubled for SQL. Only the
     * ZPOI update decides the result: true when at least one POI row changed.
     */
    static public boolean markPoiSuggested(Database database, int poiId, String poiPictureName){
        int rowsUpdated = 0;
        try {
            ContentValues poiValues = new ContentValues();
            poiValues.put("zalreadysuggested", "1");
            if(!AppUtils.isBlank(poiPictureName))
                database.update("zpicture", "ZIMAGEFILENAME = '" + poiPictureName.replace("'", "''") + "'", poiValues);

            rowsUpdated = database.update("ZPOI", "z_pk=" + poiId, poiValues);
        }
        catch (Throwable t){
            AndroidUtils.reportException(t, false);
        }
        return rowsUpdated > 0;
    }

    /**
     * Looks up the selected guide's name and the subject, category and POI names for the POI key;
     * when a row exists and the activity is not finishing, it calls checkMtripPackage(false, true)
     * and then checkMtripPackage(true, false). A poiId of 0 or below returns at once.
     */
    public static void trackPoiView(Database database, int  poiId, BaseMainMtripActivity activity) {
        database.getClass().getName();
        new Diagnostics();
        if (poiId <=0 ) { AndroidUtils.closeCursor(null); return;}

        Cursor c = null;
        try{
            String poiSql = " SELECT " +
                    " zguide.zname" +
                    " ,zsubject.zname" +
                    " ,zcategory.zname" +
                    " ,zpoi.zname " +
                    " FROM zpoi " +
                    " left join zguide on zguide.zisselected=1 " +
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " LEFT JOIN zcategory ON zcategory.zidmtrip=zpoi.zcategory " +
                    " WHERE " +
                    " zguide.zisselected=1" +
                    " AND zpoi.z_pk=" + poiId;
            c = database.rawQuery(poiSql,null);

            if (c != null && c.moveToFirst() && activity!= null && !activity.isFinishing()) {
                final int GUIDE_COLUMN = 0;
                final int SUBJECT_COLUMN = 1;
                final int CATEGORY_COLUMN = 2;
                final int POI_COLUMN = 3;

                String guide = c.getString(GUIDE_COLUMN);
                String subject = c.getString(SUBJECT_COLUMN);
                String category = c.getString(CATEGORY_COLUMN);
                String poi = c.getString(POI_COLUMN);

                String url = guide + "/Poi_View/" + subject + "/" + category + "/" + poi;

                activity.checkMtripPackage(false, true);
                String analyticsUrl = "/Poi_View/" + subject;
                activity.checkMtripPackage(true, false);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(c);
        }
    }

    /**
     * Looks up z_pk by exact zname with single quotes doubled; returns -1 for an empty or null
     * cursor and after a reported error, and closes the cursor in every case.
     */
    public static int findPoiIdByName(Database database, String poiName) {
        Cursor result = null;
        try {
            result = database.query("ZPOI", new String[]{
                "z_pk"
            }, "zname = '"+poiName.replaceAll("'","''")+"'" , null);
            if (result!=null && result.getCount()>0)
                return result.getInt(0);
        }
        catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        finally {
            AndroidUtils.closeCursor(result);
        }
        return -1;
    }

    /**
     * Same lookup keyed on zidlocal.
     */
    public static int findPoiIdByLocalId(Database database, String localPoiId) {
        Cursor result = null;
        try {
            result = database.query("ZPOI", new String[]{
                    "z_pk"
            }, " zidlocal = '"+localPoiId.replace("'", "''")+"'" , null);
            if (result!=null && result.getCount()>0)
                return result.getInt(0);
        }
        catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        finally {
            AndroidUtils.closeCursor(result);
        }
        return -1;
    }

    /**
     * POIs of the selected guide inside the box MapUtils.boundingBoxAround builds from location
     * and the zoomLevel setting, excluding excludePoiId when positive and limited to subjectId
     * when positive. Null for a null location or box and after a reported error.
     */
    public static Cursor getNearbyPois(Database database, int subjectId, GeoCoordinate location, int excludePoiId) {
        if (location == null) {
            return null;
        }
        try {
            BoundingBox boundingBox = MapUtils.boundingBoxAround(location, SettingsManager.fromContext(database.context).zoomLevel);
            if (boundingBox == null) {
                return null;
            }
            String[] columns = TripQueries.withDistanceColumn(location, TripQueries.poiListColumns);
            // The last argument orders by the distance alias ZA_ZDISTANCE descending only when
            // MapUtils.isValidPoint accepts location; otherwise an empty order is passed.
            return database.query("ZGUIDE",
                    " LEFT JOIN ZCITY CITY ON CITY.zguide=zguide.zidmtrip "
                    + " LEFT JOIN ZPOI on ZPOI.ZCITY=CITY.zidmtrip "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                    + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                    + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip") + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ",
                    columns,
                    new StringBuilder(" zguide.zisselected=1")
                            .append(excludePoiId > 0 ? " AND ZPOI.z_pk!=" + excludePoiId : "")
                            .append(" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
                            .append(subjectId > 0 ? " AND zpoi.zsubject = " + subjectId : "")
                            .append(" AND (  (ZPOI.ZLATITUDE BETWEEN ").append(boundingBox.minLatitude)
                            .append(" AND ").append(boundingBox.maxLatitude)
                            .append(" AND ZPOI.zlongitude BETWEEN ").append(boundingBox.minLongitude)
                            .append(" AND ").append(boundingBox.maxLongitude).append(") ) ")
                            .toString(),
                    new String[0],
                    MapUtils.isValidPoint(location) ? "ZA_ZDISTANCE DESC " : "");
        } catch (Throwable throwable) {
            AndroidUtils.reportException(throwable, false);
            return null;
        }
    }

        /**
         * True when another active, visible POI of the selected guide lies in the zoom-level box
         * around point; point's own poiId is excluded when positive. A null point, or coordinates
         * MapUtils.isValidCoordinate rejects, give false.
         */
        public static boolean hasPoiNearLocation(Database database, PointOfInterest point) {
        try {
            if(point != null && MapUtils.isValidCoordinate(point.getLatitude(), point.getLongitude())){
                if(hasOtherPoiNear(database, new GeoCoordinate(point.getLatitude(), point.getLongitude()), point.poiId))
                    return true;
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
        return false;
    }

    /**
     * Builds the same box as getNearbyPois and only asks whether one matching row exists (LIMIT
     * 1).
     */
    private static boolean hasOtherPoiNear(Database database, GeoCoordinate coordinates, int excludePoiId) {
        Cursor c = null;
        try {
            int zoom = SettingsManager.fromContext(database.context).zoomLevel;
            BoundingBox boundingBox = MapUtils.boundingBoxAround(coordinates, zoom);
            if(boundingBox == null) return false;

            String condition = " AND ((ZPOI.ZLATITUDE BETWEEN " + boundingBox.minLatitude + " AND " + boundingBox.maxLatitude
                    + " AND ZPOI.zlongitude BETWEEN " + boundingBox.minLongitude + " AND " + boundingBox.maxLongitude + ")) ";
            String string = " SELECT ZPOI.z_pk FROM ZGUIDE "
                    + " LEFT JOIN ZCITY CITY ON CITY.zguide=zguide.zidmtrip "
                    + " LEFT JOIN ZPOI on ZPOI.ZCITY=CITY.zidmtrip "
                    + " WHERE  zguide.zisselected=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + (excludePoiId > 0 ? " AND ZPOI.z_pk!=" + excludePoiId : "")
                    + condition
                    + " LIMIT 1 ";

            c = database.rawQuery(string, null);

            if(c != null && c.getCount() > 0) return true;
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }finally {
            AndroidUtils.closeCursor(c);
        }
        return false;
    }
	public String c;

	/**
	 * Loads up to four coupon POIs related to the given POI and creates model objects.
	 */
	public static ArrayList<PointOfInterest> loadCouponPois(final Database database, final int poiId)
	{
		// List to return.
		ArrayList<PointOfInterest> result = new ArrayList<PointOfInterest>();

		// Load cursor and convert.
		Cursor cursor = null;

		try
		{
			// Candidates are coupon POIs whose ZPOIRELATION row points to poiId (ztopoi is poiId),
			// the reverse direction of getTopPopularPois, whose hours end today or later or have
			// no end, and that carry neither tag 202 nor the zancillary-chosen tag in the same
			// city. Each object gets only the key, name, picture and subjectTranslation; the list
			// is empty, not null, after errors.
			Date date = Calendar.getInstance().getTime();
			String query = "";

			query = query + " SELECT distinct (ZPOI.Z_PK) AS _id, " + SqlFragments.pictureColumn() + " AS ZA_ZPICTURE,"

					+ TripQueries.poiNameColumn()

					+ "," + TripQueries.subjectNameColumn()

					+ " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "

					+ SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")

					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
					+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
					+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
					+ SqlFragments.subjectTranslationJoin("zsubject.zidmtrip")

					+ " LEFT JOIN zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' WHERE  zsubject.ztype='coupon' AND zguide.zisselected=1 AND zpoi.zsubject=zsubject.zidmtrip AND ZPOIRELATION.ztopoi = "
					+ poiId + " AND (ZOPERATIONHOURS.zendDate >=" + AppUtils.floorToDay(date).getTime()

					// Exclude POIs carrying excluded tags
					+ " OR ZOPERATIONHOURS.zendDate is null) AND ZPOI.zidmtrip not in(select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity=city.zidmtrip  AND (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) ) GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";

			cursor = database.rawQuery(query, (String[]) null);

			while (cursor != null && cursor.moveToNext())
			{
				// Column 0 is the distinct ZPOI.Z_PK aliased _id.
				PointOfInterest poi = new PointOfInterest(cursor.getInt(0));
				poi.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
				poi.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
				poi.subjectTranslation = cursor.getString(cursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
				result.add(poi);
			}
		}
		catch(Throwable t)
		{
			AndroidUtils.reportException(t, false);
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * Loads a cursor over up to four tour POIs with a description related to the given POI.
	 */
	public static Cursor loadTourPoiDetails(final Database database, final int poiId)
	{
		// Cursor, not a list, over up to four active tour POIs that point to poiId through
		// ZPOIRELATION and have a non-empty description in LANGUAGE, without the excluded tags,
		// most popular first. Unlike loadCouponPois, the tag exclusion here is not limited to the
		// current city. Null for poiId 0 or below and after a reported error.
		String query = "";
		if(poiId <= 0)
			return null;

		try
		{
			query = query + " SELECT " + TripQueries.joinColumns(TripQueries.poiBasicColumns)

					+ " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "

					+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")

					+ " left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  WHERE zsubject.zisactive=1 AND zsubject.ztype='tour' AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != '' AND ZPOIRELATION.ztopoi ="
					+ poiId

					// Exclude POIs carrying excluded tags
					+ " AND ZPOI.zidmtrip not in ( select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202)) GROUP BY ZPOI.z_pk  order by ZPOI.zpopularityrank DESC  LIMIT 4";

			return database.rawQuery(query, (String[]) null);
		}
		catch(Throwable t)
		{
			AndroidUtils.reportException(t, false);
		}
		return null;
	}

	/**
	 * Queries up to four current coupon POIs related to the given POI.
	 */
	public static Cursor queryCoupons(final Database database, final int poiId)
	{
		// Cursor counterpart of loadCouponPois with TripQueries.poiBasicColumns; its WHERE does
		// not test zguide.zisselected. Null for poiId 0 or below and after a reported error.
		if(poiId <= 0)
			return null;

		try
		{
			Date date = Calendar.getInstance().getTime();
			String query = "";
			query = query + " SELECT " + TripQueries.joinColumns(TripQueries.poiBasicColumns) + " FROM zsubject "

			+ " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "

					+ SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
					+ SqlFragments.poiTranslationJoin("zpoi.zidmtrip")
					+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
					+ SqlFragments.subjectConfItemJoin("zpoi.zsubject")
					+ " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"

					+ " WHERE  zsubject.ztype='coupon' AND zpoi.zsubject=zsubject.zidmtrip AND ZPOIRELATION.ztopoi ="
					+ poiId + " AND (ZOPERATIONHOURS.zendDate >=" + AppUtils.floorToDay(date).getTime()

					// Exclude POIs carrying excluded tags
					+ " OR ZOPERATIONHOURS.zendDate is null) AND ZPOI.zidmtrip not in ( select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity=city.zidmtrip  AND ( zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) ) GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";
			return database.rawQuery(query, (String[]) null);
		}
		catch(Throwable t)
		{
			AndroidUtils.reportException(t, false);
		}
		return null;
	}

	/**
	 * Loads up to four tour POIs with a description related to the given POI and returns them as a list.
	 */
	public static ArrayList<PointOfInterest> loadTourPois(final Database db, final int poiId)
	{
		// List counterpart of loadTourPoiDetails, with the tag exclusion limited to the current
		// city; each object gets the key, name, picture, mtripId and subjectId. Empty list after
		// errors.
		ArrayList<PointOfInterest> models = new ArrayList<PointOfInterest>();

		Cursor cursor = null;

		try
		{
			String query = "";
			query = query + " SELECT distinct (ZPOI.Z_PK) AS _id, " + SqlFragments.pictureColumn() + " AS ZA_ZPICTURE," +

					TripQueries.poiNameColumn()

					+ ",zpoi.zidmtrip ,zpoi.zsubject  FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "

					+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")

					+ " left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' WHERE  zguide.zisselected=1  AND zsubject.zisactive=1  AND zsubject.ztype='tour' AND city.zidmtrip=zpoi.zcity  AND zpoi.zsubject=zsubject.zidmtrip AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != '' AND ZPOIRELATION.ztopoi ="
					+ poiId

					// Exclude POIs carrying excluded tags
					+ " AND ZPOI.zidmtrip not in(select POIMTRIP.zidmtrip FROM zmodeltag  left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity=city.zidmtrip  AND (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) )  GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";

			cursor = db.rawQuery(query, (String[]) null);

			while(cursor != null && cursor.moveToNext())
			{
				PointOfInterest model = new PointOfInterest(cursor.getInt(0));
				// The positions 3 and 4 read below rely on TripQueries.poiNameColumn() adding
				// exactly one column after _id and the picture.
				model.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
				model.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
				// zpoi.zidmtrip
				model.mtripId = cursor.getInt(3);
				// zpoi.zsubject
				model.subjectId = cursor.getInt(4);
				models.add(model);

			}
		}
		catch(Throwable t)
		{
			AndroidUtils.reportException(t, false);
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		return models;
	}

	/**
	 * Clears zfavorite on the ZPOI row whose z_pk equals cityLocalId, through updateFavorite with
	 * false, and returns whether a row changed.
	 */
	public static boolean loadByCity(Database database, int cityLocalId)
	{
		return updateFavorite(database, false, cityLocalId);
	}

	public String remark;

	/**
	 * Writes zfavorite 1 or 0 on the row with z_pk poiPk; false for poiPk 0 or below, when no row
	 * matched, or after a reported error.
	 */
	public static boolean updateFavorite(Database db, boolean favorite, int poiPk) {
		if (poiPk <= 0) return false;
		boolean ok = false;
		try {
			ContentValues values = new ContentValues();
			values.put("zfavorite", favorite ? 1 : 0);
			ok = db.update("ZPOI", "z_pk="
					+ String.valueOf(poiPk),
					values) > 0;
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		}
		return ok;
	}

	/**
	 * Queries the active POIs of a subject that lie around the visits just before and just after
	 * the current period of the main trip.
	 */
	public static Cursor queryPois(Database db, String filter, int subjectPk,
			String sortField, boolean sortAscending, GeoCoordinate blueDot, boolean onlyPreferred) {
		// Both reference points come from findVisitPoint; if either side of the current period has
		// no visit, queryPoisInBounds returns null without querying.
		GeoCoordinate startPosition = findVisitPoint(db, true);
		GeoCoordinate endPosition = findVisitPoint(db, false);
		return queryPoisInBounds(db, filter, subjectPk, startPosition, endPosition, sortField, sortAscending, blueDot);
	}

	/**
	 * Cursor over POIs of subjectPk in the selected guide with a selected category that are not
	 * yet in the main trip (ZA_ZUSEDINTRIP, an alias of poiUsedInTripColumns, not 1) and lie in
	 * one of two boxes built with MapUtils.boundingBoxAround(point, 500.0), the same overload
	 * queryPoiDetailsInBounds feeds with its radius. Sorting uses orderClauseWithDistance with
	 * blueDot and sortAscending. Null when a point is missing or after a reported error.
	 */
	private static Cursor queryPoisInBounds(Database db, String filter, int subjectPk, GeoCoordinate referencePoint1,
			GeoCoordinate referencePoint2, String sortField, boolean sortAscending, GeoCoordinate blueDot) {
		Cursor cursor = null;
		if (referencePoint1 == null || referencePoint2 == null) return cursor;
		try {
			BoundingBox boundingBox1 = MapUtils.boundingBoxAround(referencePoint1, 500.0);
			BoundingBox boundingBox2 = MapUtils.boundingBoxAround(referencePoint2, 500.0);
			String[] columns = TripQueries.poiUsedInTripColumns;
			String tables = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
						+ " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
						+ " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
						+ " left join zpoi on zpoi.zcity=city.zidmtrip "
						+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
						+ " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
						+ " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
						+ " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
						+ " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
						+ " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
						+ " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
						+ " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
						+ " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
						+ " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
						+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
						+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
						+ SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY")
						+ SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
						+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
						+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
						+ " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
						+ " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
						+ " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
						+ " and case when ZPOI.zidmtrip>0 "
						+ " then ZPOI.zidmtrip=ZVISIT.ZPOI "
						+ " else case when ZPOI.zidshare>0 "
						+ " then ZPOI.zidshare=ZVISIT.zpoiidshare "
						+ " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
			StringBuilder selection = new StringBuilder();
			selection.append(" zguide.zisselected=1 ").append(" AND zsubject.zidmtrip =").append(subjectPk)
			.append(" AND zpoi.zsubject=zsubject.zidmtrip ")
			.append(" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
			.append(" AND  ZA_ZUSEDINTRIP!=1 ")
			.append(TripClauses.emptyClause(true)).append(AppUtils.isBlank(filter) ? "" : " AND " + SqlFragments.searchFilter(filter))
			.append(" and zcategory.ZISSELECTED=1 ")
			.append(" AND ( ");
			// The two boxes are ORed, so a POI near either the visit before or the visit after the
			// current period qualifies.
			selection.append(" (ZPOI.ZLATITUDE BETWEEN ").append(boundingBox1.minLatitude).append(" AND ").append(boundingBox1.maxLatitude)
			.append(" AND ZPOI.zlongitude BETWEEN ").append(boundingBox1.minLongitude).append(" AND ").append(boundingBox1.maxLongitude).append(")");
			selection.append(" OR ");
			selection.append("  ( ZPOI.ZLATITUDE BETWEEN ").append(boundingBox2.minLatitude).append(" AND ").append(boundingBox2.maxLatitude)
			.append(" AND ZPOI.zlongitude BETWEEN ").append(boundingBox2.minLongitude).append(" AND ").append(boundingBox2.maxLongitude).append(")");
			selection.append(" ) ");
			selection.append(TripQueries.orderClauseWithDistance(sortField, blueDot, sortAscending, db.context.getString(R.string.Others)));
			cursor = db.query("zsubject", tables,
					columns, selection.toString(), new String[0], null);
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		}
		return cursor;
	}

	// Position of the closest visit of the current day of the main trip that lies before
	// (firstPoint) or after the current period.
	private static GeoCoordinate findVisitPoint(Database db, boolean firstPoint) {
		GeoCoordinate position = null;
		Cursor c = null;
		try {
			// Works on the main non-template trip's current day: each visit's period position in
			// the guide's period configuration is compared with the position of
			// ztrip.ZCURRENTPERIOD, keeping strictly lower positions for firstPoint and strictly
			// higher ones otherwise, and the first row of the ORDER BY is taken. The POI is
			// matched by mtrip, share or local id in that order, and the guide falls back to the
			// 'app' guide when the city has none.
			String sql = new StringBuilder("")
					.append("SELECT   ZPOI.zlatitude,        ")
					.append("ZPOI.zlongitude   ")
					.append("FROM ztrip        ")
					.append("LEFT JOIN        ZVISIT ON ztrip.z_pk = zvisit.ztrip       ")
					.append("LEFT JOIN        ZPERIODTYPE ON ZPERIODTYPE.zidmtrip = zvisit.ZPERIODTYPE       ")
					.append("LEFT JOIN        ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE = ZPERIODTYPE.zidmtrip        ")
					.append("LEFT JOIN        ZPOI ON CASE WHEN ZVISIT.ZPOI > 0 THEN ZPOI.zidmtrip = ZVISIT.ZPOI")
					.append(" ELSE CASE WHEN ZVISIT.zpoiidshare > 0 THEN ZPOI.zidshare = ZVISIT.zpoiidshare")
					.append(" ELSE ZPOI.zidlocal = ZVISIT.zpoiidlocal END END        ")
					.append("LEFT JOIN        zcity city ON city.zidmtrip = zpoi.zcity         ")
					.append("LEFT JOIN        zguide ON city.zguide > 0 AND                   ")
					.append("city.zguide = zguide.zidmtrip OR                   ")
					.append("( (city.zguide IS NULL OR                      ")
					.append("city.zguide < 1) AND                     ")
					.append("zguide.zguidetype = 'app')   ")
					.append("WHERE ztrip.zismain = 1 AND ztrip.zcurrentdaynumber=zvisit.zdaynumber and        ")
					.append("ZTRIP.ZISTEMPLATE!= 1 AND         ")
					.append("zguide.ZPERIODTYPECONF = ZPERIODTYPECONFITEM.ZPERIODTYPECONF   ")
					.append("AND ZPERIODTYPECONFITEM.zposition ")
					.append(firstPoint ? "<" : ">")
					.append("(                                            ")
					.append("SELECT ZPERIODTYPECONFITEM.zposition                                              ")
					.append("FROM ZPERIODTYPECONFITEM                                             ")
					.append("WHERE ZPERIODTYPECONFITEM.ZPERIODTYPE  = ztrip.ZCURRENTPERIOD                                             ")
					.append("LIMIT 1                                        ")
					.append(")  ORDER BY ZPERIODTYPECONFITEM.zposition,zvisit.zorderinperiod ")
					.append(firstPoint ? "desc" : "asc")
					.append("  limit 1    ").toString();
			// Stays null when no visit qualifies or an error is reported; queryPoisInBounds then
			// returns null.
			if ((c = db.rawQuery(sql, (String[]) null)) != null && c.moveToFirst()) {
				position = new GeoCoordinate(c.getDouble(0), c.getDouble(1));
			}
		} catch (Exception t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(c);
		}
		return position;
	}

	/**
	 * POIs around the current day's accommodation found by findCurrentPoi, in the zoom-level box,
	 * excluding that accommodation, limited to subjectPk when positive and to filter when not
	 * blank, sorted by distance from the accommodation ascending. Null when there is no
	 * accommodation or box, and after a reported error.
	 */
	public static Cursor queryNearbyPois(Database db, String filter, int subjectPk, String sortField) {
		try {
			String tables;
			String[] columns;
			String selection;
			PointOfInterest startPoint = findCurrentPoi(db);
			if (startPoint == null) return null;
			BoundingBox boundingBox = MapUtils.boundingBoxAround(startPoint,
					SettingsManager.fromContext(db.context).zoomLevel);
			if (boundingBox == null) return null;
			columns = TripQueries.withDistanceColumn(startPoint, TripQueries.poiUsedInTripColumns);
			tables =  " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
						+ " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
						+ " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
						+ " left join zpoi on zpoi.zcity=city.zidmtrip "
						+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
						+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
						+ " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
						+ " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
						+ " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
						+ " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
						+ " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
						+ " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
						+ " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
						+ " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
						+ " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
						+ SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
						+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
						+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
						+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
						+ " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
						+ " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
						+ " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
						+ " and case when ZPOI.zidmtrip>0 "
						+ " then ZPOI.zidmtrip=ZVISIT.ZPOI "
						+ " else case when ZPOI.zidshare>0 "
						+ " then ZPOI.zidshare=ZVISIT.zpoiidshare "
						+ " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
			StringBuilder selectionBuilder = new StringBuilder();
			selectionBuilder.append(" zguide.zisselected=1")
					.append(" AND zpoi.zsubject=zsubject.zidmtrip ")
					.append(" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
					.append(AppUtils.isBlank(filter) ? "" : " AND " + SqlFragments.searchFilter(filter))
					.append(startPoint.poiId > 0 ? " AND ZPOI.z_pk!=" + startPoint.poiId  : "")
					.append(" and zcategory.ZISSELECTED=1 ")
					.append(TripClauses.emptyClause(true))
					.append(subjectPk > 0 ? " AND zsubject.zidmtrip = " + subjectPk : "")
					.append(" AND ( ")
					.append(" (ZPOI.ZLATITUDE BETWEEN ").append(boundingBox.minLatitude).append(" AND ").append(boundingBox.maxLatitude)
					.append(" AND ZPOI.zlongitude BETWEEN ").append(boundingBox.minLongitude).append(" AND ").append(boundingBox.maxLongitude).append(")")
					.append(" ) ");
			selectionBuilder.append(TripQueries.orderClauseWithDistance(sortField, startPoint, true, db.context.getString(R.string.Others)));
			selection = selectionBuilder.toString();
			return db.query("zsubject", tables, columns, selection, new String[0], null);
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
			return null;
		}
	}

	// POI of the accommodation visit on the current day of the main trip.
	private static PointOfInterest findCurrentPoi(Database db) {
		// Only _id and coordinates are read; the POI join requires an active, visible POI, and the
		// query takes the first accommodation visit on the main non-template trip's current day.
		PointOfInterest poi = null;
		Cursor c = null;
		try {
			String sql = new StringBuilder("")
					.append(" SELECT  ZPOI.Z_PK AS _id,ZPOI.ZLATITUDE AS ZA_ZLATITUDE,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE")
					.append(" FROM ztrip ")
					.append(" left join zguide on zguide.zisselected=1 ")
					.append(" LEFT JOIN zvisit ON ztrip.z_pk=zvisit.ztrip ")
					.append(" LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype ")
					.append(" LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk   ")
					.append(" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
					.append(" and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ")
					.append(" else  case when ZVISIT.zpoiidshare>0 ")
					.append(" then ZPOI.zidshare=ZVISIT.zpoiidshare ")
					.append(" else ZPOI.zidlocal=ZVISIT.zpoiidlocal ")
					.append(" end  end ")
					.append(" WHERE ztrip.ZISTEMPLATE!=1 AND ztrip.zismain=1 AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER")
					.append(" AND zperiodtype.ZISACCOMMODATION=1 ORDER BY zvisit.zdaynumber LIMIT 1 ").toString();
			if ((c = db.rawQuery(sql, (String[]) null)) != null && c.moveToNext()) {
				poi = new PointOfInterest(c.getInt(c.getColumnIndex("_id")));
				poi.setLatitude(c.getDouble(c.getColumnIndex("ZA_ZLATITUDE")));
				poi.setLongitude(c.getDouble(c.getColumnIndex("ZA_ZLONGITUDE")));
			}
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(c);
		}
		return poi;
	}

	/**
	 * Cursor over active, visible POIs of active tour subjects in the selected guide that carry
	 * the zancillary-chosen tag and are related through ZPOIRELATION to an active POI of subject
	 * subjectId in the same city, with the columns of TripQueries.poiPriceColumns. Both branches
	 * build the same conditions in a different order. whereClause, when not empty, goes through
	 * searchFilter, and ordering uses orderClauseWithDistance with no reference point.
	 */
	public static Cursor querySubjects(Database database, String whereClause,
									   int subjectId, ArrayList<Integer> subjectIds, String sortBy) {
		try {
			String tables = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
					+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
					+ " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  left join zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0  THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare  ELSE zmodeltag.zmodelid=zpoi.zidmtrip  END  )  AND zmodeltag.zmodeltype='poi' ";

			// the ids themselves are not used, only whether any are given
			if (subjectIds != null && !subjectIds.isEmpty()) {
				String where = new StringBuilder(" zguide.zisselected=1 AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject=")
						.append(subjectId).append(" AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 ) ")
						.append(SqlFragments.pseudoSubjectFilter(false))
						.append(!AppUtils.isEmpty(whereClause) ? " AND " + SqlFragments.searchFilter(whereClause) : "").toString();
				return database.query("zsubject", tables, TripQueries.poiPriceColumns,
						where + TripQueries.orderClauseWithDistance(sortBy, null, true, database.context.getString(R.string.Others)),
						new String[0], null);
			}

			String where = new StringBuilder(" zguide.zisselected=1 AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject=")
					.append(subjectId)
					.append(" AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 )  AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) ")
					.append(SqlFragments.pseudoSubjectFilter(false))
					.append(!AppUtils.isEmpty(whereClause) ? " AND " + SqlFragments.searchFilter(whereClause) : "").toString();
			return database.query("zsubject", tables, TripQueries.poiPriceColumns,
					where + TripQueries.orderClauseWithDistance(sortBy, null, true, database.context.getString(R.string.Others)),
					new String[0], null);
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
			return null;
		}
	}

	/**
	 * Cursor over active, visible POIs of the selected guide tagged through ZMODELTRAVELTAG, by
	 * mtrip id or share id, with tagId when positive or else with the tag the zancillary subquery
	 * picks. subType 900011 adds ZGEOFENCE_POSITION>0 and a subject selected by the user; subType
	 * 900001 switches the pseudo-subject filter on. Null after a reported error.
	 */
	public static Cursor queryPoisByLocation(Database database, String whereClause, int subType, int tagId,
											 String sortById, Location mapCenterLocation, boolean getAll) {
		Cursor returnCursor;
		try {
			String[] columns;
			String orderBy;
			// With a map center the columns gain a distance alias and the order measures from that
			// center ascending; without one the plain sort clause is used.
			if (mapCenterLocation != null) {
				GeoCoordinate currentLocation = new GeoCoordinate(mapCenterLocation);
				columns = TripQueries.concatColumns(TripQueries
						.withDistanceColumn(currentLocation, TripQueries.poiMinPriceColumns), new String[0]);
				orderBy = TripQueries.orderClauseWithDistance(sortById, currentLocation, true,
						database.context.getString(R.string.Others));
			} else {
				columns = TripQueries.poiMinPriceColumns;
				orderBy = TripQueries.orderClause(sortById, database.context.getString(R.string.Others));
			}

			// GROUP BY _id is put before the order text unless that text already groups, so the
			// price and tag joins collapse to one row per POI. Example: if orderBy were " order by
			// ZA_ZNAME" it would become " GROUP BY _id  order by ZA_ZNAME".
			String groupedOrderBy = !orderBy.contains("group by") ? " GROUP BY _id " + orderBy : orderBy;

			returnCursor = database.query("zsubject",
					" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ztrip ON ztrip.zismain=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
							+ SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
							+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
							+ " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  left join ZMODELTRAVELTAG modeltagTravelpoimtrip on modeltagTravelpoimtrip.zmodelid=zpoi.zidmtrip and modeltagTravelpoimtrip.zmodeltype='poi'  left join ZMODELTRAVELTAG modeltagTravelpoishare on modeltagTravelpoishare.ZMODELIDSHARE=zpoi.zidshare and modeltagTravelpoishare.zmodeltype='poi' ",
					columns,
					new StringBuilder(" zguide.zisselected=1 AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ( modeltagTravelpoimtrip.ztag=")
							.append(tagId > 0 ? (Object) Integer.valueOf(tagId)
									: " ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) ")
							.append(" OR modeltagTravelpoishare.ztag=")
							.append(tagId > 0 ? (Object) Integer.valueOf(tagId)
									: " ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) ")
							.append(" )")
							.append(subType == 900011 ? " AND (ZPOI.ZGEOFENCE_POSITION>0 AND zsubject.ZISSELECTEDBYUSER=1) " : "")
							.append(TripClauses.emptyClause(true)).append(SqlFragments.pseudoSubjectFilter(subType == 900001))
							.append(!AppUtils.isEmpty(whereClause) ? " AND " + SqlFragments.searchFilter(whereClause) : "")
							.append(groupedOrderBy).toString(),
					new String[0], null);
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
			returnCursor = null;
		}
		return returnCursor;
	}

	/**
	 * Up to 10 POIs of active tour subjects in the selected guide with their lowest price category
	 * price as ZA_ZPRICECAT and their booking id, sorted by the key TripDao.getSortKeyInfo
	 * returns. Null after a reported error.
	 */
	public static Cursor queryBookingPrices(TripDao database) {
		try {
			String[] projection = TripQueries.concatColumns(TripQueries.poiUsedInTripColumns,
					"min(zpoipricecategory.zprice) AS ZA_ZPRICECAT",
					"ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID", "ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP");
			String tables = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP") + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
					+ SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  LEFT JOIN ZMODELTRAVELTAG ON  ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' ";

			// Element 0 is the sort key passed to orderClause; element 1 must parse as an integer,
			// or the exception path returns null.
			Object[] sortByTypeAndId = database.getSortKeyInfo();
			String sortById = sortByTypeAndId[0].toString();
			String others = database.context.getString(R.string.Others);
			// the sort type is parsed but not used here
			Integer.valueOf(sortByTypeAndId[1].toString()).intValue();

			String orderBy = TripQueries.orderClause(sortById, others).trim();
			// Example: if the trimmed clause were "order by zpopularityrank" it would become
			// "group by _id order by zpopularityrank", so min() aggregates per POI; LIMIT 10
			// follows it.
			String groupedOrderBy = !orderBy.startsWith("group by") ? "group by _id " + orderBy : orderBy;

			return database.query("zsubject", tables, projection,
					" zguide.zisselected=1 AND ZPOI.zsubject=zsubject.zidmtrip  AND zsubject.zisactive=1 AND zsubject.ztype = 'tour' "
							+ SqlFragments.pseudoSubjectFilter(false) + " AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 " + groupedOrderBy
							+ " LIMIT 10", new String[0], null);
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return null;
		}
	}

    /**
     * Cursor over active, visible POIs of one subject in the selected guide with a selected
     * category, optionally filtered by searchFilter, always ordered by the "distance" sort key
     * from refGC ascending. Null after a reported error.
     */
    public static Cursor queryPois(Database db, int subjectId, GeoCoordinate refGC, String searchFilter) {
        db.getClass().getName();
        new Diagnostics();
        try {
            String[] targetProjection = TripQueries.withDistanceColumn(refGC, TripQueries.poiUsedInTripColumns);
            String[] whereArgs = new String[0];

            StringBuilder whereClause = new StringBuilder();
            String defaultLanguageJoinClause =
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  "
                            + "LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join "
                            + "ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY")
                            + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                            + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                            + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
                            + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                            + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                            + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

            whereClause

                    .append(" zguide.zisselected=1 AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zsubject.zidmtrip= ")
                    .append(subjectId)
                    .append(TripClauses.emptyClause(true))
                    .append(SqlFragments.pseudoSubjectFilter(false));

            if (AppUtils.isBlank(searchFilter) == false) {
                whereClause.append(" AND " + SqlFragments.searchFilter(searchFilter));
            }
            whereClause.append(" and zcategory.ZISSELECTED=1 ");

            String mainTableAlias = "zsubject";
            String ORDER_BY = TripQueries.orderClauseWithDistance("distance", refGC, true, db.context.getString(R.string.Others));


            // The order text ends the WHERE string, so nothing may be appended after it.
            whereClause.append(ORDER_BY);
            Cursor result = db.query(mainTableAlias, defaultLanguageJoinClause, targetProjection,
                    whereClause.toString(), whereArgs, null);
            return result;
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }
        return null;

    }

    /**
     * Sets zfavorite 1 on every row whose zidmtrip equals poiId; markFavoriteShare below does the
     * same on zidshare. Both return false for poiId 0 or below, when no row matched, or after a
     * reported error.
     */
    public static boolean markFavorite(Database db, int poiId) {
        boolean successful = false;

        if (poiId <= 0) {
            return successful;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("zfavorite", Integer.valueOf(1));
            int update = db.update("ZPOI", "zidmtrip=" + poiId, values);
            if (update > 0) {
                successful = true;
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }

        return successful;
    }

    public static boolean markFavoriteShare(Database db, int poiId) {
        boolean successful = false;

        if (poiId <= 0) {
            return successful;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("zfavorite", Integer.valueOf(1));
            int update = db.update("ZPOI", "zidshare=" + poiId, values);
            if (update > 0) {
                successful = true;
            }
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }

        return successful;
    }


    /**
     * Cursor over active, visible POIs with a selected category in the selected guide, excluding
     * free_text subjects, limited by subjectId through idFilter, with the pseudo-subject filter on
     * for 900001, and by searchFilter when not blank. filter is the sort key handed to
     * orderClauseWithDistance together with refGC. onlyApp adds a ZMODELTRAVELTAG join keyed on
     * the main trip's share id.
     */
    public static Cursor queryPoisFiltered(int subjectId, String filter, GeoCoordinate refGC,
                                           String searchFilter, boolean onlyApp, Database db) {
        Cursor result = null;
        try {
            String filterQuery;
            String subjectJoin;

            subjectJoin = SqlFragments.idFilter(subjectId, "zsubject.zidmtrip");
            String[] dbProjection = TripQueries.withDistanceColumn(refGC, TripQueries.poiUsedInTripColumns);
            dbProjection = TripQueries.concatColumns(dbProjection, new String[0]);

            StringBuilder filterClauseBuilder = new StringBuilder();
            StringBuilder leftJoinBuilder = new StringBuilder();

            leftJoinBuilder
                    .append(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ")
                    .append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ")
                    .append(" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE ")
                    .append(" or  ZLANGUAGECONFITEM.ZLANGUAGE is null ")
                    .append(" and  LANGUAGEDEFAULT.ZIDMTRIP = ( ")
                    .append(" select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ")
                    .append(") ")
                    .append(" left join ZLANGUAGE LANGUAGE")
                    .append(" on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 ")
                    .append(" then LANGUAGE.ZUSERLANGUAGE =1 ")
                    .append(" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP ")
                    .append("end ")
                    .append(SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY"))
                    .append(SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA"))
                    .append(" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ")
                    .append(SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP"))
                    .append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ")
                    .append(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ")
                    .append(" LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ");
            if (onlyApp) {
                leftJoinBuilder.append(" LEFT JOIN ZMODELTRAVELTAG ON ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare")
                        .append(" AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare")
                        .append(" ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip")
                        .append(" END )")
                        .append(" AND ZMODELTRAVELTAG.zmodeltype='poi' ");
            }
            filterClauseBuilder
                    .append(" zguide.zisselected=1 and zcategory.ZISSELECTED=1  AND ZPOI.zsubject=zsubject.zidmtrip ")
                    .append(subjectJoin)
                    .append(SqlFragments.pseudoSubjectFilter(subjectId == 900001))
                    .append(" AND zsubject.ztype != 'free_text' ");
            if (!AppUtils.isBlank(searchFilter)) {
                filterClauseBuilder.append(" AND ").append(SqlFragments.searchFilter(searchFilter));
            }

            filterClauseBuilder
                    .append(" AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 ");

            // emptyClause is appended after the active and hidden tests and before the order text.
            filterQuery = filterClauseBuilder.toString() + TripClauses.emptyClause(true);

            String orderByClause;
            orderByClause = TripQueries.orderClauseWithDistance(filter, refGC, true, db.context.getString(R.string.Others));

            String queryString = filterQuery + orderByClause;

            String tableFrom = "zsubject";
            String[] args1 = {};
            result = db.query(tableFrom, leftJoinBuilder.toString(), dbProjection, queryString, args1, null);
        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }

        return result;
    }

    /**
     * Cursor over POIs of the selected guide whose mtrip or share tag is in the guide's tag
     * configuration and is a selected tag, with the lowest price category price as ZA_ZPRICECAT
     * and the booking id. Subject and search work as in queryPoisFiltered; the order clause comes
     * from orderClause without distance and gets a leading "group by _id" unless it already starts
     * with one.
     */
    public static Cursor queryTaggedPois(String filter, int subjectId, String sortBy,
                                         boolean onlyApp, Database db) {
        Cursor result = null;
        try {
            String[] projection = TripQueries.concatColumns(
                    TripQueries.poiUsedInTripColumns,
                    "min(zpoipricecategory.zprice) AS ZA_ZPRICECAT",
                    "ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID");
            StringBuilder leftJoinBuilder = new StringBuilder();

            leftJoinBuilder

                    .append(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY")
                            + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
                            + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                            + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
                            + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                            + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                            + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ")
                    // joins the model tags of the POI, aliased modeltagpoimtrip and modeltagpoishare
                    .append(SqlFragments.modelTagPoiMtripJoin("zpoi.zidmtrip"))
                    .append(SqlFragments.modelTagPoiShareJoin("zpoi.zidshare"));

            // TAGTO matches the tag from either the mtrip-id or the share-id tag join; the WHERE
            // keeps only rows where ZTAGCONFITEM.ztag is positive and TAGTO is selected.
            leftJoinBuilder
                    .append(" LEFT JOIN  ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                         (ZTAGCONFITEM.ztag = modeltagpoimtrip.ztag OR                          ZTAGCONFITEM.ztag = modeltagpoishare.ztag) ")
                    .append("  LEFT JOIN ztag TAGTO ON ")
                    .append(" modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip ")
                    .append(" OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip ");


            String orderByClause = TripQueries.orderClause(sortBy, db.context.getString(R.string.Others));

            if (!orderByClause.startsWith("group by")) {
                orderByClause = "group by _id " + orderByClause;
            }
            StringBuilder whereClause = new StringBuilder();

            String subjectJoin = SqlFragments.idFilter(subjectId, "zsubject.zidmtrip");
            whereClause
                    .append(" zguide.zisselected=1 ")
                    .append(" AND ZTAGCONFITEM.ztag > 0 ")
                    .append(" ")
                    .append(" and TAGTO.ZISSELECTED=1 ")
                    .append(subjectJoin)
                    .append(" AND ZPOI.zsubject=zsubject.zidmtrip ")
                    .append(" AND ZPOI.ZISACTIVE=1")
                    .append(" AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
                    .append(TripClauses.emptyClause(true))
                    .append(SqlFragments.pseudoSubjectFilter(subjectId == 900001))
                    .append((AppUtils.isBlank(filter) ? "" : " AND " + SqlFragments.searchFilter(filter)))
                    .append(orderByClause);
            String tableFrom = "zsubject";
            String queryString = whereClause.toString();
            String[] args1 = {};
            result = db.query(tableFrom, leftJoinBuilder.toString(), projection, queryString, args1, null);

        } catch (Throwable t) {

            AndroidUtils.reportException(t, false);
        }

        return result;
    }

	/**
	 * Cursor over active, visible POIs of subjectId in the selected guide inside the box
	 * MapUtils.boundingBoxAround builds for center and the radius, with columns for map display:
	 * subject color and symbol, a yelp source URL, hotel and POI descriptions in LANGUAGE falling
	 * back to the default language, and the main trip's visit comment. The zpicture join can match
	 * several pictures, so one POI may appear on several rows. Null after a reported error.
	 */
	public static Cursor queryPoiDetailsInBounds(int subjectId, GeoCoordinate center, double radiusAroundCenterMeters, Database db) {
		Cursor cursorUtility = null;

		try {

            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN zpicture ON (zpoi.zpicture>0 and zpoi.zpicture=zpicture.zpoi  or zpoi.zidshare>0  and zpoi.zidshare=zpicture.zpoiidshare  or ifnull(zpoi.zidlocal,'')!='' and zpoi.zidlocal=zpicture.zpoiidlocal)  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.zcityarea") + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP") + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP AND zhoteldescription.zlanguage=LANGUAGE.ZCODE  left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare  and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE  left join ZDESCRIPTION ZDESCRIPTION_POILOCAL on ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal  and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE ";
			String where = "";

			BoundingBox boundingBox = MapUtils.boundingBoxAround(center, radiusAroundCenterMeters);

			where += " zsubject.zidmtrip=" + subjectId;
			where += " AND ZPOI.zsubject=zsubject.zidmtrip";
            where += " AND zguide.zisselected=1 ";
            where += " AND ZPOI.ZISACTIVE=1 ";
			where += " AND ifnull(zpoi.ZHIDDEN,0) !=1 ";
            where += " AND ZPOI.ZLATITUDE BETWEEN " + boundingBox.minLatitude + " AND " + boundingBox.maxLatitude;
			where += " AND ZPOI.zlongitude BETWEEN " + boundingBox.minLongitude + " AND " + boundingBox.maxLongitude;

            String[] projection = new String[]{"ZPOI.Z_PK as _id",
                    "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
                    "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
                    "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
                    "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
                    "ZPOI.ZRATING as ZA_ZRATING",
                    TripQueries.poiNameColumn(),
                    "ZPOI.ZDURATION as ZA_ZDURATION",
                    "zpicture.zimagefilename as ZA_ZPICTURE",
                    "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
                    "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
                    TripQueries.categoryNameColumn(),
                    "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
                    "CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY",
                    "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
                    "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
                    "ZSUBJECT.ZSYMBOL as ZSYMBOL",
                    "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
                    "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",

                    "(select ZSOURCE.zurl from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP where ZSOURCETYPE.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP",

                    " coalesce(zhoteldescription.ZBODY, (select zhoteldescription.ZBODY  FROM zhoteldescription  WHERE zhoteldescription.zlanguage=LANGUAGEDEFAULT.ZCODE  AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI)  ) AS DESCRIPTION_HOTEL ",
                    "zvisit.zcomments as visit_comment ",


                    " coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POI_ZTEXTHTML " ,
                    " coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML " ,
                    " coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ifnull(ZPOI.zidlocal,'')!='' and  ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML ",

                    " zpoi.zidmtrip as ZA_ZIDMTRIP" ,
                    " zpoi.ZIDSHARE as ZA_ZIDSHARE" ,
                    " zpoi.ZIDLOCAL as ZA_ZIDLOCAL"};


            cursorUtility = db.query("zsubject", joins, projection, where, new String[]{}, null);
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		}

        return cursorUtility;
	}


    /**
     * Cursor over active tour POIs of the selected guide whose ZPOIRELATION points to poiId,
     * tagged 202 in zmodeltag and carrying a configured, selected tag, with lowest price and
     * booking id. selection, when not blank, goes through searchFilter; orderBy is replaced by the
     * orderClause result with "group by _id" added in front when missing. Null after a reported
     * error.
     */
    public static Cursor queryTourPois(String selection, int airportSubtype, String orderBy, boolean byPrice, int poiId, Database db) {

        Cursor cursorUtility = null;

        try {
            String where = "";
        where+= " zguide.zisselected=1 ";
            where+= " AND ZTAGCONFITEM.ztag > 0   and TAGTO.ZISSELECTED=1 ";
            where+= " AND zsubject.zisactive=1";
            where+= " AND zsubject.ztype='tour'";
            where+= " AND ZPOIRELATION.ztopoi =" + poiId;

            //poi in tour
            where+= " AND zmodeltag.ztag=202";
            where+= " AND ZPOI.zsubject=zsubject.zidmtrip ";
            where+=" AND ZPOI.ZISACTIVE=1";

            where+= " AND ifnull(zpoi.ZHIDDEN,0) !=1 ";

            where+=TripClauses.emptyClause(true);

            // 900001 selects the airport-only subtype
            where+= SqlFragments.pseudoSubjectFilter( airportSubtype == 900001);

            if (!AppUtils.isBlank(selection)){


                where+=" AND "+ SqlFragments.searchFilter( selection);
            }

            String joins =  " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP") + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " +
                    " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip " +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +


                    " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " + SqlFragments.modelTagPoiMtripJoin("zpoi.zidmtrip") + SqlFragments.modelTagPoiShareJoin("zpoi.zidshare") +

                    " LEFT JOIN  ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                         (ZTAGCONFITEM.ztag = modeltagpoimtrip.ztag OR                          ZTAGCONFITEM.ztag = modeltagpoishare.ztag) " +
                    "  LEFT JOIN ztag TAGTO ON  modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip" +
                    "  OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip ";


            orderBy=TripQueries.orderClause(orderBy,db.context.getString(R.string.Others));

            if (!orderBy.startsWith("group by")) orderBy="group by _id "+ orderBy;

            // grouping and ordering go at the end of the where clause
            where+=orderBy;

            String[] projection = TripQueries.concatColumns(TripQueries.poiUsedInTripColumns,  "min(zpoipricecategory.zprice) AS ZA_ZPRICECAT",
                    "ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID");


            cursorUtility = db.query("zsubject", joins, projection, where, new String[]{}, null);

        } catch (Throwable t) {
            AndroidUtils.reportException(t, false);
        }

        return cursorUtility;

    }








    /**
     * Builds a SparseArray keyed by category id with one TripClauses holder per category of the
     * selected guide's subject configuration flagged ZIS_IN_GENIUS that has at least one active,
     * visible POI in a guide city. The array is never null; errors leave it with the categories
     * read so far.
     */
    public static SparseArray<TripClauses> loadCategoryStats(Database db){
		SparseArray<TripClauses> array = new SparseArray<TripClauses>();

		Cursor cursorUtility = null;

		try {

            // SUM_DO_REGENERATE totals ZDURATION of the favorite, not manually deleted, active,
            // visible POIs of the category in the city; SUM_DO_NOT_REGENERATE totals the same set
            // restricted to POIs that no visit references, with no trip condition on the visit
            // join.
            String query=" SELECT  zcategory.zname,zcategory.zidmtrip,ZSUBJECTCONFCATEGORYITEM.ZMAX_NUM_GENIUS,ZSUBJECTCONFCATEGORYITEM.ZDURATION,ZSUBJECTCONFCATEGORYITEM.ZINTENSITY_WEIGHT,(select sum(ZPOI.ZDURATION) from ZPOI " +
                    " WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " AND zpoi.ZCATEGORY=zcategory.zidmtrip AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0 " +
                    " OR ZPOI.zmanuallydeletedfromtrip is Null)) as SUM_DO_REGENERATE, (select sum(ZPOI.ZDURATION) from " +
                    "ZPOI  LEFT JOIN ZVISIT ON case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when " +
                    "ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end end " +
                    " where zpoi.zcity=city.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zfavorite=1 " +
                    " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)  AND " +
                    "ZPOI.ZCATEGORY=zcategory.zidmtrip  AND zvisit.z_pk is null ) as SUM_DO_NOT_REGENERATE " +
                    " FROM zcategory  LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.zcategory=zcategory.zidmtrip " +
                    "LEFT JOIN zguide ON zguide.zsubjectconf=ZSUBJECTCONFCATEGORYITEM.zsubjectconf" +
                    "  left join zcity city on city.zguide=zguide.zidmtrip"+
                    "  WHERE zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 " +
                    "  AND " +
                    "        (" +
                    "            SELECT ZPOI.z_pk " +
                    "              FROM ZPOI" +
                    "             WHERE zpoi.zcity = city.zidmtrip AND" +
                    "                   ZPOI.ZCATEGORY = ZCATEGORY.ZIDMTRIP AND" +
                    "                   ZPOI.zisactive = 1 AND" +
                    "                   ifnull(zpoi.ZHIDDEN, 0) != 1" +
                    "             LIMIT 1" +
                    "        ) >" +
                    "      0 ";


            cursorUtility = db.rawQuery(query, (String[]) null);

			while (cursorUtility != null && cursorUtility.moveToNext()) {
				TripClauses category = new TripClauses();

				category.name = cursorUtility.getString(0);
				category.id = cursorUtility.getInt(1);

                // distance is filled from AppPreferences.getIntensity for this category id.
                category.distance = AppPreferences.getIntensity(db.context,category.id);


                // The remaining fields take columns by position, each with getInt: limit from
                // ZMAX_NUM_GENIUS, radius from ZDURATION, scale from ZINTENSITY_WEIGHT, latitude
                // from SUM_DO_REGENERATE and longitude from SUM_DO_NOT_REGENERATE.
                category.limit= cursorUtility.getInt(2);
                category.radius= cursorUtility.getInt(3);
                category.scale= cursorUtility.getInt(4);

                category.latitude= cursorUtility.getInt(5);
                category.longitude= cursorUtility.getInt(6);
				
				
				array.put(category.id, category);
			}
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(cursorUtility);
		}

		return array;
	}

    /**
     * Returns the sum of ZNUMBEROFVOTES, the POI count and a per-subject vote subquery over
     * active, visible POIs of the selected guide whose configuration category item is in genius.
     * The default {0, 0} is kept after an error or an empty cursor, so the array has 2 elements on
     * that path and 3 after a successful read.
     */
    public static int[] loadVoteTotals(Database db){

        int[] sumVotes={0,0};

		Cursor cursorUtility = null;

		try {

            String query=" select sum( ZPOI.ZNUMBEROFVOTES ) ,count(ZPOI.z_pk) " +
                ",(  select sum( ZPOI.ZNUMBEROFVOTES ) from zpoi poi  where  poi.zcity=city.zidmtrip AND poi.zsubject=ZSUBJECTCONFITEM.zsubject AND poi.ZISACTIVE=1 AND ifnull(poi.ZHIDDEN,0) !=1 AND poi.ZNUMBEROFVOTES>0 ) " +
                "from zguide  LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF " +
                " left join ZSUBJECTCONFITEM on ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONFITEM=ZSUBJECTCONFITEM.zidmtrip " +
                " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip AND ZPOI.zsubject=ZSUBJECTCONFITEM.zsubject  where  zguide.zisselected=1 " +
                " AND ZPOI.ZISACTIVE=1 " +
                " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                " AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 ";


            cursorUtility = db.rawQuery( query, (String[]) null);

			if (cursorUtility != null && cursorUtility.moveToFirst()) {

                sumVotes=new int[]{cursorUtility.getInt(0),
                        cursorUtility.getInt(1),
                        cursorUtility.getInt(2)};
			}

		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(cursorUtility);
		}

		return sumVotes;
	}


    /**
     * ZPOI.zsubject for the row with z_pk poiId, or -1 for a negative id, no row, or a reported
     * error; poiId 0 is still queried.
     */
    public static int getPoiSubjectId(int poiId, Database db) {

        if (poiId<0){
            return -1;
        }

        Cursor cursorUtility = null;

        try {
            String query = "select  ZPOI.zsubject  from ZPOI  where  ZPOI.z_pk=" + poiId + " LIMIT 1";

            cursorUtility = db.rawQuery(query, (String[]) null);


            return cursorUtility != null && cursorUtility.moveToFirst()?cursorUtility.getInt(0):-1;


                } catch (Throwable t) {
                    AndroidUtils.reportException(t, false);
                } finally {
                    AndroidUtils.closeCursor(cursorUtility);
                }

        return -1;
    }

    /**
     * Display name from poiNameColumn, which uses the translation join, of the active POI with
     * z_pk poiId; "" when there is none or after an error, whereas loadName2 keys on zidmtrip and
     * returns null.
     */
    public static String loadName(int poiId, com.velbevik.dao.Database database) {
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "ZPOI",
                    " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP"),
                    new String[]{
                            TripQueries.poiNameColumn()
                    },
                    "ZPOI.z_pk=" + poiId + " AND ZPOI.ZISACTIVE=1 ", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable e) {
            com.velbevik.tools.AndroidUtils.reportException(e, false);
        } finally {
            com.velbevik.tools.AndroidUtils.closeCursor(cursor);
        }
        return "";
    }

    /**
     * Appelle save de la classe statique ainsi que la persistence des photos
     */
    public static boolean saveWithNotify(PointOfInterest poi, boolean persistPhotos, ItemStore iStore, boolean sync, com.velbevik.dao.Database dataBase) {
        // saveOk is combined with &=, so every step still runs after a failure and the result is
        // true only when all of them succeeded.
        boolean saveOk = true;
        try {
            // A POI without a city is placed through the bounding box at its coordinates: a
            // city-area box gives cityAreaId and its parent region as city, another box gives the
            // city directly, and no box leaves cityId2 as it was.
            if (poi.cityId2 <= 0) {
                BoundingBox bbox = BoundingBox.loadAtLocation(poi, dataBase);
                if (bbox != null) {
                    if (bbox.isCityArea) {
                        poi.cityAreaId = bbox.cityId;
                        poi.cityId2 = bbox.parentRegion;
                    } else {
                        poi.cityId2 = bbox.cityId;
                    }
                }
            }
            // save runs with updateImageStatus true and sync as sendNotification; the description
            // is then stored under localId2 through ArticleDescription.saveDescription.
            saveOk &= save(poi, true, sync, dataBase.context);
            saveOk &= ArticleDescription.saveDescription(poi.description, poi.localId2, dataBase);
            // Picture
            String imageFileName = poi.picture;
            // Only a non-empty file name becomes a Picture at position 0 with the POI's
            // coordinates and localId2; blank is always false inside this branch, so Picture.save
            // receives false.
            if (persistPhotos && imageFileName != null) {
                boolean blank = imageFileName.equalsIgnoreCase("");
                if (!blank) {
                    Picture picture = new Picture(poi);
                    picture.poiLocalId = poi.localId2;
                    picture.imageFileName = imageFileName;
                    picture.setLatitude(poi.getLatitude());
                    picture.setLongitude(poi.getLongitude());
                    picture.position = 0;
                    saveOk &= Picture.save(picture, blank, dataBase);
                }
            }
            // Analytics and sync only follow a fully successful save: the event uses the category
            // name, create_private_place or create_public_place, and the POI name, and a store
            // that is a FragmentActivity also triggers SyncLauncher.requestSyncAction10.
            if (saveOk && iStore != null) {
                String name = TripClauses.getCategoryName(poi.categoryId, dataBase);
                String action = poi.isPrivate ? "create_private_place" : "create_public_place";
                iStore.sendAnalyticsEvent(name, action, poi.name);
                if (iStore instanceof FragmentActivity) {
                    com.velbevik.dao.services.SyncLauncher.requestSyncAction10((FragmentActivity) iStore);
                }
            }
        } catch (Throwable e) {
            com.velbevik.tools.AndroidUtils.reportException(e, false);
        }
        return saveOk;
    }

    /**
     * Maps this POI onto a dao entity Poi and hands it to DatabaseManager.save; true when that
     * call returns without an exception.
     */
    public static boolean save(PointOfInterest poi, boolean updateImageStatus, boolean sendNotification, Context context) {
        try {
            com.velbevik.dao.entity.Poi aPoi = new com.velbevik.dao.entity.Poi();

            aPoi.reviewable = poi.reviewable;
            aPoi.cruise = poi.fromCruise;

            // Id precedence: mtripId overrides poiId when both are positive; shareId is copied
            // separately when positive.
            if (poi.poiId > 0) {
                aPoi.id = poi.poiId;
            }
            if (poi.mtripId > 0) {
                aPoi.id = poi.mtripId;
            }
            if (poi.shareId > 0) {
                aPoi.shareId = poi.shareId;
            }

            aPoi.isPrivate = poi.isPrivate;
            // Example: poiId, mtripId and shareId all 0 with localId2 "abc" give a fresh
            // AppUtils.randomUuid() as localId; any positive id, or an empty localId2, passes
            // localId2 through unchanged.
            boolean poiNeedsPersistence = poi.poiId <= 0 && poi.mtripId <= 0 && poi.shareId <= 0 && !com.velbevik.tools.AndroidUtils.isEmptyText(poi.localId2);
            aPoi.localId = poiNeedsPersistence ? com.velbevik.tools.AppUtils.randomUuid() : poi.localId2;
            if (poi.userId > 0) {
                aPoi.userId = poi.userId;
            }

            double lat = poi.getLatitude();
            double lon = poi.getLongitude();
            aPoi.name = poi.name;
            // priceRange 1 to 5 maps to low, middle, high, very_high and luxury; any other value,
            // 0 included, gives an empty string. Example: 3 becomes "high".
            aPoi.priceRange = poi.priceRange == 1 ? "low" :
                    poi.priceRange == 2 ? "middle" :
                            poi.priceRange == 3 ? "high" :
                                    poi.priceRange == 4 ? "very_high" :
                                            poi.priceRange == 5 ? "luxury" :
                                                    "";
            aPoi.numberOfVotes = poi.numberOfVotes;
            aPoi.categoryId = poi.categoryId;
            aPoi.latitude = lat;
            aPoi.longitude = lon;
            aPoi.phone = poi.phone;
            aPoi.municipality = poi.municipality;
            aPoi.zip = poi.zip;
            // An existing pictures array wins, null entries included; otherwise a single picture
            // entry is built from picture when it is not blank, carrying mtripId, localId2 and
            // shareId.
            if (poi.pictures != null) {
                aPoi.pictures = poi.pictures;
            } else {
                boolean blank = com.velbevik.tools.AppUtils.isBlank(poi.picture);
                if (!blank) {
                    com.velbevik.dao.entity.PoiPicture pic = new com.velbevik.dao.entity.PoiPicture();
                    pic.imageFileName = poi.picture;
                    pic.poi = poi.mtripId;
                    pic.poiLocalId = poi.localId2;
                    pic.poiShareId = poi.shareId;
                    aPoi.pictures = new com.velbevik.dao.entity.PoiPicture[]{pic};
                }
            }
            aPoi.street = poi.street;
            aPoi.email = poi.email;
            aPoi.houseNo = poi.houseNo;
            aPoi.updateImageStatus = updateImageStatus;
            aPoi.isPrivate = poi.isPrivate;
            aPoi.bookable = poi.bookable;
            aPoi.alreadySuggested = poi.alreadySuggested;
            aPoi.subject = poi.subjectId;
            // subjectId 900000, the value resolveSubjectId can return, is stored as subject 0.
            if (aPoi.subject == 900000) {
                aPoi.subject = 0;
            }
            aPoi.categoryId = poi.categoryId;

            aPoi.city = poi.cityId2;
            aPoi.cityAreaId = poi.cityAreaId;
            aPoi.street = poi.street;
            aPoi.homepage = poi.homepage;

            com.velbevik.dao.DatabaseManager.getInstance(context).save(aPoi, sendNotification);
            return true;
        } catch (Throwable e) {
            com.velbevik.tools.AndroidUtils.reportException(e, false);
            return false;
        }
    }

    /**
     * Favorite, not manually deleted, active, visible POIs of the selected guide that no main-trip
     * visit references and whose subject is flagged ZIS_IN_GENIUS_FAV or whose configuration has a
     * genius category; rows are read with fromCursor2. Empty list after errors.
     */
    public static ArrayList<PointOfInterest> loadGeniusFavorites(com.velbevik.dao.Database database) {
        ArrayList<PointOfInterest> favoris = new ArrayList<PointOfInterest>();
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "zguide",
                    " left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                            + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY"),
                    TripQueries.poiFavoriteColumns,
                    "zguide.zisselected=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) AND ( ( ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 ) OR ( zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1  ))  AND zvisit.z_pk is null ",
                    new String[]{}, null);
            while (cursor != null && cursor.moveToNext()) {
                favoris.add(PointOfInterest.fromCursor2(cursor));
            }
        } catch (Throwable e) {
            com.velbevik.tools.AndroidUtils.reportException(e, false);
        } finally {
            com.velbevik.tools.AndroidUtils.closeCursor(cursor);
        }
        return favoris;
    }

    // Builds a summary item from a row selected with TripQueries.poiFavoriteColumns
    private static PointOfInterest fromCursor2(Cursor cursor) {
        // Reads only coordinates, duration, rating, category name and id, the trip and favorite
        // flags and votes; name, picture and subject stay unset.
        PointOfInterest item = new PointOfInterest(
                cursor.getInt(cursor
                        .getColumnIndex(BaseColumns._ID)));
        // These aliases must exist in TripQueries.poiFavoriteColumns, which every caller here selects.
        item.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
        item.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
        item.duration = cursor.getDouble(cursor.getColumnIndex("ZA_ZDURATION"));
        item.rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
        item.categoryName = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
        item.usedInTrip = cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP")) == 1 ? true
                : false;
        item.favorite = cursor.getInt(cursor.getColumnIndex("ZA_ZFAVORITE")) == 1 ? true
                : false;
        item.numberOfVotes = cursor.getInt(cursor
                .getColumnIndex("ZA_ZNUMBEROFVOTES"));
        item.categoryId = cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
        return item;
	}


    /**
     * Like loadGeniusFavorites, but keeps POIs already in the trip, does not test ZHIDDEN, and
     * requires the subject configuration item to belong to the selected guide's configuration.
     */
    public static ArrayList<PointOfInterest> loadGeniusSubjectFavorites(com.velbevik.dao.Database database) {
        ArrayList<PointOfInterest> poiGenius = new ArrayList<PointOfInterest>();
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "zguide",
                    " left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY")
                            + " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF ",
                    TripQueries.poiFavoriteColumns,
                    "zguide.zisselected=1  AND zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  AND ZPOI.ZISACTIVE=1  AND ( ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1  OR ( zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1  )) AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)",
                    new String[]{}, null);
            while (cursor != null && cursor.moveToNext()) {
                poiGenius.add(PointOfInterest.fromCursor2(cursor));
            }
        } catch (Throwable e) {
            com.velbevik.tools.AndroidUtils.reportException(e, false);
        } finally {
            com.velbevik.tools.AndroidUtils.closeCursor(cursor);
        }
        return poiGenius;
    }


    /**
     * POIs of the given categories in the selected guide that are not in the main trip, not
     * favorite, not manually deleted, rated 3 or more, with votes between mean and mean2
     * inclusive, best rated first. Empty list after errors.
     */
    public static ArrayList<PointOfInterest> loadTopRatedInCategories(ArrayList<Integer> categoryIds, double mean, double mean2,com.velbevik.dao.Database database) {
        PointOfInterest.class.getName();
        new com.velbevik.tools.Diagnostics();
        ArrayList<PointOfInterest> poiList = new ArrayList<PointOfInterest>();
        Cursor cursor = null;
        try{
            String selection = " zguide.zisselected=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ( ";
            // Each id adds one ZCATEGORY.zidmtrip term followed by OR; for ids 3 and 7 the group
            // reads zidmtrip = 3 OR zidmtrip = 7 once the trailing OR is cut.
            for (int catId : categoryIds) {
                selection += " ZCATEGORY.zidmtrip = " + catId + " OR ";
            }
            if (categoryIds.size() > 0) {
                // drop the trailing " OR "
                selection = selection.substring(0, selection.lastIndexOf(" OR "));
            }
            // These conditions use the ZA_ aliases of TripQueries.poiFavoriteColumns, so those
            // aliases must stay in that column set.
            selection += ") AND zvisit.z_pk is null AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL)  AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) AND ZA_ZRATING >= 3 AND ZA_ZNUMBEROFVOTES>= " + mean + " AND ZA_ZNUMBEROFVOTES <= " + mean2;
            cursor = database.query(
                    "zguide",
                    " left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY")
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ",
                    TripQueries.poiFavoriteColumns, selection,
                    new String[]{}, " ZPOI.ZRATING DESC");
            while (cursor != null && cursor.moveToNext()) {
                poiList.add(PointOfInterest.fromCursor2(cursor));
            }
        }catch (Throwable e) {
            com.velbevik.tools.AndroidUtils.reportException(e, false);
        } finally {
            com.velbevik.tools.AndroidUtils.closeCursor(cursor);
        }
        return poiList;
    }

	/**
	 * Reads visit and address data of the POI with z_pk id from the main trip: with neverBeenHere
	 * the earliest visit day is used, otherwise only a visit on the trip's current day. Null text
	 * becomes "". Returns null for a negative id, no row, or a reported error.
	 */
	public static PointOfInterest loadVisit(int id, boolean neverBeenHere, Database db) {

		if (id < 0) {
			return null;
		}
		PointOfInterest result = null;
		Cursor cursor = null;
		try {
			// With neverBeenHere the POI is returned even without any visit, since the left join
			// still yields a row whose visit fields are null.
			StringBuilder getDetails = new StringBuilder()
					.append(" SELECT")
					.append(" ZVISIT.zreservation_code as ZVISIT_ZRESERVATION_CODE,")
					.append(" ZVISIT.ztype_of_room as ZVISIT_ZTYPE_OF_ROOM,")
					.append(" ZVISIT.ZCOMMENTS as ZVISIT_ZCOMMENTS," + " ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER ,"
							+ " ZPOI.ZLATITUDE AS ZA_ZLATITUDE ," + " ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE ,"
							+ " ZPOI.ZPHONE AS ZA_ZPHONE ," + " ZPOI.ZSTREET AS ZA_ZSTREET ,")
					.append(TripQueries.poiNameColumn()).append(" ,")
					.append(" ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP ,").append(" ZPOI.ZIDSHARE AS ZA_ZIDSHARE")
					.append(" FROM ZPOI")
					.append(" left join ztrip on ztrip.zismain=1 "
							+ " left join zguide on zguide.zisselected=1 "
							+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
							+ " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
							+ " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
							+ " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
							+ " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
							+ " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ")
					.append(SqlFragments.poiTranslationJoin("Zpoi.zidmtrip"))
					.append(" WHERE ZPOI.z_pk=" + id)

					.append((neverBeenHere ? " order by ZVISIT.ZDAYNUMBER asc LIMIT 1"
							: " AND ZVISIT.ZDAYNUMBER=ztrip.ZCURRENTDAYNUMBER "));
			cursor = db.rawQuery(getDetails.toString(), (String[]) null);
			while (cursor != null && cursor.moveToNext()) {
				result = new PointOfInterest(id);
				result.reservationCode = AppUtils.emptyIfNull(cursor.getString(cursor
						.getColumnIndex("ZVISIT_ZRESERVATION_CODE")));
				result.roomType = AppUtils.emptyIfNull(cursor.getString(cursor
						.getColumnIndex("ZVISIT_ZTYPE_OF_ROOM")));
				result.comments = AppUtils.emptyIfNull(cursor.getString(cursor
						.getColumnIndex("ZVISIT_ZCOMMENTS")));
				result.houseNumber = AppUtils.emptyIfNull(cursor.getString(cursor
						.getColumnIndex("ZA_ZHOUSE_NUMBER")));
				result.street = AppUtils.emptyIfNull(cursor.getString(cursor
						.getColumnIndex("ZA_ZSTREET")));
				result.name = AppUtils.emptyIfNull(cursor.getString(cursor
						.getColumnIndex("ZA_ZNAME")));
				result.phone = AppUtils.emptyIfNull(cursor.getString(cursor
						.getColumnIndex("ZA_ZPHONE")));
				// Example: houseNumber "12" and street "Main St" give "12 Main St"; a blank house
				// number or street leaves address2 equal to street.
				if (AppUtils.isBlank(result.houseNumber) || AppUtils.isBlank(result.street)) {
					result.address2 = result.street;
				} else {
					result.address2 = result.houseNumber + " " + result.street;
				}
				double latitude = cursor
						.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
				double longitude = cursor.getDouble(cursor
						.getColumnIndex("ZA_ZLONGITUDE"));
				result.setLatitude(latitude);
				result.setLongitude(longitude);
				result.mtripId = cursor.getInt(cursor
						.getColumnIndex("ZA_ZIDMTRIP"));
				result.shareId = cursor.getInt(cursor
						.getColumnIndex("ZA_ZIDSHARE"));
				// Only the first row is used.
				break;
			}
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
			// a partly read row is not returned
			result = null;
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return result;
	}

	/**
	 * Same filters as loadTopRatedInCategories except for votes: strictly between min and max, or
	 * strictly above sqPointOfInterest; sorted by popularity rank descending.
	 */
	public static ArrayList<PointOfInterest> findPopularAttractions(ArrayList<Integer> categories,
			double min, double max, double sqPointOfInterest, Database db) {
		Cursor cursor = null;
		ArrayList<PointOfInterest> result = new ArrayList<PointOfInterest>();
		try {
			String categoryFilter = " zguide.zisselected=1 "
					+ " AND ZPOI.ZISACTIVE=1 "
					+ " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+ " AND ( ";
			for (int i : categories) {
				categoryFilter += " ZCATEGORY.zidmtrip = " + i + " OR ";
			}

			if (categories.size() > 0) {
				categoryFilter = categoryFilter.substring(0,
						categoryFilter.lastIndexOf(" OR "));
			}
			String fromCond = " left join zcity city on city.zguide=zguide.zidmtrip "
					+ " left join zpoi on zpoi.zcity=city.zidmtrip "
					+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
					+ " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
					+ " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
					+ " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
					+ " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
					+ " left join ztrip on ztrip.zismain=1 "
					+ " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
					+ SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY");

			cursor = db
					.query("zguide",
							fromCond,
							TripQueries.poiFavoriteColumns,
							categoryFilter
									+ ") AND zvisit.z_pk is null "
									+ "AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL) "
									+ " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)"
									+ " AND ZA_ZRATING >= 3"
									+ " AND ((ZA_ZNUMBEROFVOTES> "
									+ min
									+ " AND ZA_ZNUMBEROFVOTES < "
									+ max
									+ ") OR ZA_ZNUMBEROFVOTES > "
									+ sqPointOfInterest
									+ ")",
							new String[0], " ZPOI.ZPOPULARITYRANK DESC");
			while (cursor != null && cursor.moveToNext()) {
				PointOfInterest poi = PointOfInterest
						.fromCursor2(cursor);
				result.add(poi);
			}
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return result;
	}

	/**
	 * Finds all points of interests that are in the guide but not part of the
	 * trip
	 * 
	 * @return the new points of interest.
	 */
	public static ArrayList<PointOfInterest> findAttractionsForCategories(
			ArrayList<Integer> arrayList, Database db) {
		// An empty category list drops the category test instead of producing an empty OR group,
		// so every category qualifies; otherwise the ids form one OR group. There is no vote test,
		// only rating 3 or more, sorted by popularity rank descending.
		ArrayList<PointOfInterest> result = new ArrayList<PointOfInterest>();
		Cursor cursor = null;

		try {
			String categoryFilter = " zguide.zisselected=1 "
					+ " AND ZPOI.ZISACTIVE=1 "
					+ " AND ifnull(zpoi.ZHIDDEN,0) !=1 "

					+ " AND ";

			String categoryFilter2 = "";

			for (int i : arrayList) {
				categoryFilter2 += "ZCATEGORY.zidmtrip =" + i + " OR ";
			}

			if (arrayList.size() > 0) {
				categoryFilter2 = categoryFilter2.substring(0,
						categoryFilter2.lastIndexOf(" OR "));
				categoryFilter2 = " ( " + categoryFilter2 + " ) AND ";
				categoryFilter += categoryFilter2;
			}

			String fromCond = " left join zcity city on city.zguide=zguide.zidmtrip "
					+ " left join zpoi on zpoi.zcity=city.zidmtrip "
					+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
					+ " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
					+ " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
					+ " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
					+ " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
					+ SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY")
					+ " left join ztrip on ztrip.zismain=1 "
					+ " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

			cursor = db
					.query("zguide",
							fromCond,
							TripQueries.poiFavoriteColumns,
							categoryFilter
									+ " zvisit.z_pk is null "
									+ " AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL) "
									+ " AND (ZPOI.zmanuallydeletedfromtrip=0 "
									+ " OR ZPOI.zmanuallydeletedfromtrip is Null) "
									+ " AND ZA_ZRATING >= 3", new String[0],
							" ZPOI.ZPOPULARITYRANK DESC");

			while (cursor != null && cursor.moveToNext()) {
				PointOfInterest poi = PointOfInterest
						.fromCursor2(cursor);
				result.add(poi);
			}
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return result;
	}

	/**
	 * Maps a row to a POI; the cursor must hold _id, the ZA_ aliases read here, ZA_MAINCOLOR,
	 * ZSYMBOL, ZCATEGORY_ZNAME, ZSUBJECT_ZIDMTRIP and ZA_HAS_YELP, plus the description column
	 * fillFromCursor picks. bookingId and subjectType are not set here, so fillFromCursor chooses
	 * the description by mtrip, share or local id.
	 */
	public static PointOfInterest fromCursor(Cursor cursor) {
		PointOfInterest poi = new PointOfInterest(cursor.getInt(cursor.getColumnIndex("_id")));
		poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
		poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
		poi.duration = cursor.getDouble(cursor.getColumnIndex("ZA_ZDURATION"));
		poi.rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
		poi.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
		poi.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
		poi.categoryId = cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
		poi.subjectId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
		poi.color = AndroidUtils.parseColor(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
		poi.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
		poi.categoryName = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
		poi.usedInTrip = cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP")) == 1;
		poi.numberOfVotes = cursor.getInt(cursor.getColumnIndex("ZA_ZNUMBEROFVOTES"));
		poi.priceRange = cursor.getInt(cursor.getColumnIndex("ZA_ZPRICERANGE"));
		poi.hasYelp2 = cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
		poi.mtripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
		poi.shareId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDSHARE"));
		poi.localId2 = cursor.getString(cursor.getColumnIndex("ZA_ZIDLOCAL"));
		poi.fillFromCursor(cursor);
		return poi;
	}
	public int position;
	public int sortOrder;

	/**
	 * Loads the full detail record of the POI with z_pk poiId in one query with many correlated
	 * subqueries, or null when no row exists or an error is reported; the cursor is closed in
	 * finally. activePeriod above 0 selects that period type for the visit comment and booking
	 * URL, otherwise the trip's current period is used.
	 */
	public static PointOfInterest loadPoi(int poiId , int activePeriod , Database database)
		{
			PointOfInterest.class.getName();
			new Diagnostics((byte) 0);
			Cursor localCursor = null;
			try
			{
				// ZA_TRANSPORT_INFO joins the translated or raw names of the POI's nearby POIs in
				// the same city, sorted, with GROUP_CONCAT and a comma separator; it is used only
				// when there is no metro description.
				String transportInfo = " ( "
				+ " SELECT GROUP_CONCAT( ZA_ZNAME"
				+ ",',')"
				+ " FROM ( "
				+ " SELECT " + TripQueries.coalesceTwo("NBPOI.ZNAME", "NBPOI.zname") + " AS ZA_ZNAME"
				+ " FROM znearbypoi " + SqlFragments.poiTranslationJoin("znearbypoi.ZNEARBYZPOI" ) 
				+ " LEFT JOIN ZPOI NBPOI ON NBPOI.ZIDMTRIP=znearbypoi.ZNEARBYZPOI"
				+ " WHERE NBPOI.zcity=city.zidmtrip "
				+ " AND znearbypoi.ZPOI=ZPOI.zidmtrip "
				+ " AND ifnull(ZA_ZNAME,'')!='' "
				+ " ORDER BY ZA_ZNAME ) ) AS ZA_TRANSPORT_INFO ";
				
				
				// The zoom level setting is scaled by 1e-5 into the offset used for the nearby
				// test: zoom level 15 gives 0.00015 on each side of the POI's latitude and
				// longitude.
				SettingsManager sm = SettingsManager.fromContext(database.context);
				
				// search radius around the poi, in degrees
				double distance = sm.zoomLevel * 1e-5;

				
				// ZA_ZADDRESS_PATERN puts the street before the house number for the pt and nl
				// LANGUAGE codes and the number first otherwise, skipping blank or 'null' parts:
				// house "12" and street "Rua Alta" give "Rua Alta 12" in pt and "12 Rua Alta"
				// elsewhere. ZA_ZPICTURE_RANDOM uses LIMIT 5,1, the sixth matching picture of
				// another POI in the city. ZA_ZUSEDINTRIP here holds a visit key, and
				// ZA_HAS_MORE_THAN_ONE_PIC a picture count.
				String sql = " SELECT  POITRANSLATION.ZNAME AS ZA_ZNAME_TRADUCTION , "
				+ " (select ZTEXTHTML FROM ZDESCRIPTION  WHERE ZDESCRIPTION.ZPOI=ZPOI.zidmtrip  AND ZDESCRIPTION.zsubject = 'transport_metro')  AS TRANSPORT_METRO " +
						", " + transportInfo
						+ ", " + SqlFragments.pictureIdColumn() + " AS ZA_ZPICTURE_IDMTRIP"
						+ ", ZPOI.Z_PK AS _id "
						+ ",ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP "
						+ ",ZPOI.ZLATITUDE AS ZA_ZLATITUDE "
						+ ",ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE "
						+ ",ZPOI.ZRATING AS ZA_ZRATING "
						+ ",ZPOI.ZNAME AS ZA_ZNAME "
						+"," + SqlFragments.pictureColumn() + " AS ZA_ZPICTURE"
						+ ",ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP "
						+ ",ZPOI.ZSTREET AS ZA_ZSTREET "
						+ ",ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER "
						+ ", " + TripClauses.categoryNameColumn()
						+ ", (CASE WHEN LANGUAGE.ZCODE='pt'"
						+ "  or LANGUAGE.ZCODE='nl' then GROUP_CONCAT( case when ifnull(ZPOI.ZSTREET,'')!='' and trim(ZPOI.ZSTREET) != 'null'"
						+ " then ZPOI.ZSTREET else '' end "
						+ " ||' '||"
						+ " case when ifnull(ZPOI.ZHOUSENO,'')!='' and trim(ZPOI.ZHOUSENO) != 'null'"
						+ " then ZPOI.ZHOUSENO else '' end"
						+ " ,'' )"
						+ " ELSE GROUP_CONCAT( case when ifnull(ZPOI.ZHOUSENO,'')!='' and trim(ZPOI.ZHOUSENO) != 'null'"
						+ " then ZPOI.ZHOUSENO else '' end "
						+ " ||' '||"
						+ " case when ifnull(ZPOI.ZSTREET,'')!='' and trim(ZPOI.ZSTREET) != 'null'"
						+ " then ZPOI.ZSTREET else '' end,'' ) END)  AS ZA_ZADDRESS_PATERN"
						+ ",ZPOI.ZFAVORITE AS ZA_ZFAVORITE "
						+ ",ZPOI.ZPHONE AS ZA_ZPHONE "
						+ ",ZPOI.ZADDRESS AS ZA_ZADDRESS "
						+ ",ZPOI.ZHOMEPAGE AS ZA_ZHOMEPAGE "
						+ ",ZPOI.ZMUNICIPALITY AS ZA_ZMUNICIPALITY "
						+ ",ZPOI.ZEMAIL AS ZA_ZEMAIL "
						+ ",ZSUBJECT.ZIDMTRIP AS  ZSUBJECT_ZIDMTRIP"
						+ ",ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES "
						+ ",ZPOI.ZNUMBEROFROOMS AS ZA_ZNUMBEROFROOMS "
						+ ",ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID "
						+ ",ZPOI.ZPRICERANGE AS ZA_ZPRICERANGE "
						+ ",ZSUBJECT.ZSYMBOL AS ZSYMBOL "
						+ ", zsubject.zcolor AS ZA_MAINCOLOR "
						+ ",ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING "
						+ ",ZSUBJECT.ZTYPE AS ZTYPE"
						+ ",ZPOI.ZIDSHARE AS ZA_ZIDSHARE "
						+ ",ZPOI.ZDURATION AS ZA_ZDURATION "
						+ ", coalesce( zhoteldescription.ZBODY ,"
						+ "(select zhoteldescription.ZBODY  FROM zhoteldescription  WHERE zhoteldescription.zlanguage=LANGUAGEDEFAULT.ZCODE  AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI ) "
						+ " ) AS DESCRIPTION_HOTEL "
						+ ", (select zvisit.zcomments"
						+ " FROM zvisit"
						+ " WHERE  zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER"
						+ " AND "
						+ (activePeriod > 0 ? " zvisit.ZPERIODTYPE= "  +  activePeriod :  " zvisit.ZPERIODTYPE=ztrip.ZCURRENTPERIOD ")
						+ " AND ZTRIP.zisactive=1"
						+ " AND  case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI"
						+ " ELSE "
						+ " case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare "
						+ " ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal "
						+ " END "
						+ " END "
						+ " LIMIT 1 ) AS visit_comment " 

						+ ", (select zvisit.ZBOOKING_URL"
						+ " FROM zvisit"
						+ " WHERE  zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER "
						+ " and zvisit.ZISOPTIONEL=1 "
						+ " and ifnull(zvisit.ZBOOKING_URL,'')!='' "
						+ ( activePeriod >0 ? " AND zvisit.ZPERIODTYPE= "  +  activePeriod :  " AND zvisit.ZPERIODTYPE=ztrip.ZCURRENTPERIOD ")
						+ " AND ZTRIP.zisactive=1"
						+ " AND  case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI"
						+ " ELSE "
						+ " case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare "
						+ " ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal "
						+ " END "
						+ " END "
						+ " LIMIT 1 ) AS visit_booking_url "
						
						
						
						+ ", coalesce(ZDESCRIPTION_POI.ZTEXTHTML ,(select ZDESCRIPTION.ZTEXTHTML "
						+ " FROM ZDESCRIPTION "
						+ " WHERE  ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI "
						+ " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 "
						+ " ) )"
						+ " AS ZDESCRIPTION_POI_ZTEXTHTML "
						+ ", coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML "
						+ " FROM ZDESCRIPTION "
						+ " WHERE  ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE "
						+ " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 "
						+ " ) )"
						+ " AS ZDESCRIPTION_POISHARE_ZTEXTHTML "
						+ ", coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML "
						+ " FROM ZDESCRIPTION "
						+ " WHERE  ifnull(ZPOI.zidlocal,'')!='' and ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL "
						+ " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 "
						+ " ) )"
						+ " AS ZDESCRIPTION_POILOCAL_ZTEXTHTML"
						+ " , (select ZREVIEW.Z_PK"
						+ " FROM ZREVIEW"
						+ " WHERE  ZREVIEW.ZPOI=ZPOI.ZIDMTRIP"
						+ " AND ZREVIEW.zname!='me' LIMIT 1 ) AS ZA_HAS_REVIEW"
						+ " , (SELECT count(Z_PK ) FROM zpicture"
						+ " WHERE  (ZPOI.zidmtrip>0 AND ZPOI=ZPOI.zidmtrip) "
						+ " OR (ZPOI.zidshare>0 AND zpoiidshare=ZPOI.zidshare) "
						+ " OR (ifnull(ZPOI.zidlocal,'')!='' AND zpoiidlocal=ZPOI.zidlocal) "
						+ " ) as ZA_HAS_MORE_THAN_ONE_PIC "   

			
						+ ", (select ZPICTURE.ZIMAGEFILENAME FROM ZPOI POI_I"
						+ " LEFT JOIN zpicture ON zpicture.ZPOI=POI_I.ZIDMTRIP"
						+ " WHERE  POI_I.zcity=city.zidmtrip "
						+ " AND ifnull( zpicture.ZIMAGEFILENAME , '') != ''"
						+ " AND POI_I.ZIDMTRIP !=ZPOI.ZIDMTRIP"  
						+ " LIMIT 5,1) AS ZA_ZPICTURE_RANDOM "
						
						+ ", (select zperiodtype.zidmtrip FROM ZPERIODTYPESUBJECT"
						+ " LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype"
						+ " WHERE  zsubject.zidmtrip=ZPERIODTYPESUBJECT.zsubject LIMIT 1) AS ZA_HAS_VALID_PERIOD"
						+ ", (select ZVISIT.ZCREATORID FROM zvisit"
						+ " LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip "
						+ " WHERE  zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER "
						+ " AND zvisit.zperiodType=ztrip.ZCURRENTPERIOD "
						+ " AND ZTRIP.zisactive=1"
						+ " AND ZTRIP.ZISTEMPLATE!=1"
						+ " AND  case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI"
						+ " ELSE "
						+ " case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare "
						+ " ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal "
						+ " END "
						+ " END "
						+ " order by ztrip.zismain DESC "
						+ " LIMIT 1 ) AS  ZVISIT_ZCREATORID"
						
						
						+ ", (select zvisit.Z_PK FROM zvisit"
						+ " LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip "
						+ " WHERE  zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER "
						+ " AND zvisit.zperiodType=ztrip.ZCURRENTPERIOD "
						+ " AND ZTRIP.zisactive=1"
						+ " AND ZTRIP.ZISTEMPLATE!=1"
						+ " AND  case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI"
						+ " ELSE "
						+ " case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare "
						+ " ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal "
						+ " END "                                                 
						+ " END "
						                                                 
						+ " order by ztrip.zismain DESC "
						+ " LIMIT 1 ) AS ZA_ZUSEDINTRIP"
				
						+ " ,(select ZPOIVISIT.z_pk FROM ZPOIVISIT"
						+ " LEFT JOIN ztrip ON ztrip.z_pk=ZPOIVISIT.ztrip "
						+ " WHERE  ztrip.ZISACTIVE=1 AND ZPOIVISIT.ZPOI=ZPOI.z_pk "
						+ " AND ZPOIVISIT.zvisited=1 order by ztrip.zismain DESC "
						+ " LIMIT 1 ) AS ZPOIVISIT_ZVISITED"
						+ " ,(select ZSOURCE.zurl FROM zsource"
						+ " LEFT JOIN ZSOURCECONFITEM ON zsource.ZSOURCETYPE=ZSOURCECONFITEM.ZSOURCETYPE"
						+ " LEFT JOIN ZSOURCETYPE ON ZSOURCECONFITEM.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP"
						+ " WHERE  ZSOURCECONFITEM.zsourceconf=zguide.zsourceconf"
						+ " AND ZSOURCETYPE.zvisible=1"
						+ " AND ZSOURCETYPE.zname='yelp'"
						+ " AND (ZSOURCE.ZMODELTYPE='poi'"
						+ " AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) LIMIT 1 ) AS ZA_HAS_YELP"  
						+ " , (select POI_I.z_pk"
						+ " FROM Zsubject "
						+ " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
						+ " LEFT JOIN Zpoi POI_I ON POI_I.zsubject=Zsubject.zidmtrip"
						+ " WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
						+ " AND Zsubject.zisactive=1 AND Zsubject.ztype != 'advertising'"
						+ " AND Zsubject.ztype != 'free_text'"
						+ " AND POI_I.z_pk!=ZPOI.z_pk"
						+ " AND POI_I.Zsubject=Zsubject.zidmtrip"
						+ " AND POI_I.ZISACTIVE=1"
						+ " AND POI_I.zcity=city.zidmtrip "
						+ " AND (POI_I.ZHIDDEN=0 OR POI_I.zhidden is null)"
						+ " AND (POI_I.ZLATITUDE BETWEEN ZPOI.zlatitude-" + distance + " AND ZPOI.zlatitude+" + distance
						+ " AND POI_I.zlongitude BETWEEN ZPOI.zlongitude-" + distance + " AND ZPOI.zlongitude+" + distance
						+ ") "
						+ " LIMIT 1 ) AS ZA_HAS_NEAR_BY"
						
						+ " , (select POI_I.z_pk"
						+ " FROM zsubject "
						+ " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
						+ " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " 
						+ " left join zpoi POI_I on POI_I.zcity=city.zidmtrip " 
						+ " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=POI_I.zidmtrip"
						+ SqlFragments.modelTagPoiMtripJoin("POI_I.zidmtrip" )
				+ SqlFragments.modelTagPoiShareJoin("POI_I.zidmtrip" )

						+ " WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
						+ " AND zsubject.ztype='tour'"
						+ " AND zsubject.zisactive=1"
						+ " AND POI_I.zsubject=zsubject.zidmtrip"
						+ " AND POI_I.zcity=city.zidmtrip "
						+ " AND ZPOIRELATION.ztopoi =ZPOI.ZIDMTRIP"
						+ " AND (modeltagpoimtrip.ztag=202 OR modeltagpoishare.ztag=202)"
						+ " LIMIT 1) AS ZA_HAS_TOUR_PASS"

						+ " ,( SELECT ZBOOKINGINFO.zidmtrip FROM ZBOOKINGINFO WHERE  ZBOOKINGINFO.ZPOI=ZPOI.zidmtrip"
						+ " AND (ifnull( ZBOOKINGINFO.ZPHONE , '') != ''  OR ifnull(ZBOOKINGINFO.ZWEBSITE , '') != '' "
						+ " OR ifnull(ZBOOKINGINFO.ZEMAIL , '') != '' ) LIMIT 1 ) AS ZA_HAS_BOOKING_INFO"
						
						+ " ,"  +   TripQueries.coalesceTwo("CITYAREATRANSLATION.ZNAME", "CITYAREA.zname")  + " AS ZCITYAREA_ZNAME" 
								
						+ " ,ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL"
						+ " ,ZPOI.ZUSERID AS ZA_ZUSERID"
						+ " ,city.zname AS ZCITY_ZNAME " 
						
						+ " FROM ZPOI "
						+ " left join zguide on zguide.zisselected=1 "
						+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
						+ " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " 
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
						+ " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul"
						+ " WHERE  ul.ZUSERLANGUAGE = 1 "
						+ " AND ul. zcode == ( "
						+ " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
						+ " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
						+ " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode "
						+ ") LIMIT 1 "
						+ " ) ==1 "
						+ " then LANGUAGE.ZUSERLANGUAGE =1 "
						+ " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
						+ SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
						+ SqlFragments.cityJoin("ZPOI.zcity")
						+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")
						+ SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY")
						+ " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
						+ SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
						+ " AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF "
						+ " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY "
						+ " left join zpicture PICTUREMTRIP on PICTUREMTRIP.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI. zidmtrip=PICTUREMTRIP.zpoi "
						+ " left join zpicture PICTURELOCAL on PICTURELOCAL.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL "
						+ " left join zpicture PICTURESHARE on PICTURESHARE.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDSHARE=PICTURESHARE.ZPOIIDSHARE "
						+ " LEFT JOIN zpicture DEFAULT_PICTUREMTRIP ON ( PICTUREMTRIP.z_pk is null or PICTUREMTRIP.z_pk <1) "
						+ " and (DEFAULT_PICTUREMTRIP.ZLANGUAGE is null or DEFAULT_PICTUREMTRIP.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE)"
						+ " and ZPOI.zidmtrip = DEFAULT_PICTUREMTRIP.zpoi "
						+ " LEFT JOIN zpicture DEFAULT_PICTURELOCAL ON ( PICTURELOCAL.z_pk is null or PICTURELOCAL.z_pk <1) "
						+ " and DEFAULT_PICTURELOCAL.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE "
						+ " and ZPOI.ZIDLOCAL = DEFAULT_PICTURELOCAL.ZPOIIDLOCAL "
						+ " LEFT JOIN zpicture DEFAULT_PICTURESHARE ON ( PICTURESHARE.z_pk is null or PICTURESHARE .z_pk <1) "
						+ " and DEFAULT_PICTURESHARE.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE "
						+ " and ZPOI.ZIDSHARE = DEFAULT_PICTURESHARE.ZPOIIDSHARE "
						+ " LEFT JOIN zpicture DEFAULTNOLANGUAGEPICTUREMTRIP ON ( DEFAULT_PICTURESHARE.z_pk is null or DEFAULT_PICTURESHARE.z_pk <1) "
						+ " and ZPOI.zpicture = DEFAULTNOLANGUAGEPICTUREMTRIP.zidmtrip "
						+ " left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI "
						+ " and zdescription_POI.zlanguage=LANGUAGE.ZCODE "
						+ " left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare "
						+ " and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE "
						+ " left join ZDESCRIPTION ZDESCRIPTION_POILOCAL on ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal "
						+ " and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE "
						+ " LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP"
						+ " AND zhoteldescription.zlanguage=LANGUAGE.ZCODE "
						+ " LEFT JOIN ztrip ON ztrip.zismain=1 "
						+ " WHERE " + " ZPOI.z_pk=" + poiId;
				
				 
				Integer.valueOf(poiId);
				localCursor = database.rawQuery(sql, null);
				Integer.valueOf(poiId);
				if (localCursor != null)
				{
					boolean hasResult = localCursor.moveToFirst();

					if (hasResult)
					{
						int localId = localCursor.getInt(localCursor.getColumnIndex("_id"));

						PointOfInterest poi = new PointOfInterest(localId);
						
						
						
						poi.priceRange = localCursor.getInt(localCursor.getColumnIndex("ZA_ZPRICERANGE"));
						
						poi.mtripId = localCursor.getInt(localCursor.getColumnIndex("ZA_ZIDMTRIP"));
						double latitude = localCursor.getDouble(localCursor.getColumnIndex("ZA_ZLATITUDE"));
						double longitude = localCursor.getDouble(localCursor.getColumnIndex("ZA_ZLONGITUDE"));
						
						poi.setLatitude(latitude);
						poi.setLongitude(longitude);
						Integer.valueOf(poiId);
						poi.street = localCursor.getString(localCursor.getColumnIndex("ZA_ZSTREET"));
						poi.userId = localCursor.getInt(localCursor.getColumnIndex("ZA_ZUSERID"));
						poi.localId2 = localCursor.getString(localCursor.getColumnIndex("ZA_ZIDLOCAL"));
						poi.houseNumber = localCursor.getString(localCursor.getColumnIndex("ZA_ZHOUSE_NUMBER"));
						
						poi.phone = localCursor.getString(localCursor.getColumnIndex("ZA_ZPHONE"));
						
						poi.rating = localCursor.getFloat(localCursor.getColumnIndex("ZA_ZRATING"));
						poi.name = localCursor.getString(localCursor.getColumnIndex("ZA_ZNAME"));

						
						// code holds the translation-only name ZA_ZNAME_TRADUCTION and falls back
						// to the raw name; name itself is the untranslated ZPOI.ZNAME in this
						// loader.
						poi.code = localCursor.getString(localCursor.getColumnIndex("ZA_ZNAME_TRADUCTION"));
						if (poi.code == null) {
							poi.code = poi.name;
						}
						poi.picture = localCursor.getString(localCursor.getColumnIndex("ZA_ZPICTURE"));
						
						// Several fields receive values from this query's extra columns: title
						// gets the random picture file name, cityId the picture id, flagged
						// whether a review exists, bookable whether a visited record exists,
						// booked whether a nearby POI exists, checkedIn whether booking info
						// exists, and address the city-area name.
						poi.title = localCursor.getString(localCursor.getColumnIndex("ZA_ZPICTURE_RANDOM"));
						poi.cityId = localCursor.getInt(localCursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP"));
						
						
						poi.flagged = localCursor.getInt(localCursor.getColumnIndex("ZA_HAS_REVIEW")) > 0 ? true : false;
						poi.hasYelp2 = localCursor.getString(localCursor.getColumnIndex("ZA_HAS_YELP"));
						// hasYelp is true when the yelp source URL is not empty.
						poi.hasYelp = AppUtils.isEmpty(poi.hasYelp2) ? false : true;
						
						poi.favorite = localCursor.getInt(localCursor.getColumnIndex("ZA_ZFAVORITE")) == 1;
						poi.categoryId = localCursor.getInt(localCursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
						poi.subjectId = localCursor.getInt(localCursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
						
						String mainColor = localCursor.getString(localCursor.getColumnIndex("ZA_MAINCOLOR"));
						poi.color = AndroidUtils.parseColor(mainColor);
						
						poi.symbol = localCursor.getString(localCursor.getColumnIndex("ZSYMBOL"));
						poi.showRating = localCursor.getInt(localCursor.getColumnIndex("ZSHOW_RATING")) == 1;
						poi.subjectType = localCursor.getString(localCursor.getColumnIndex("ZTYPE"));
						poi.municipality = localCursor.getString(localCursor.getColumnIndex("ZA_ZMUNICIPALITY"));
						poi.categoryName = localCursor.getString(localCursor.getColumnIndex("ZCATEGORY_ZNAME"));
						poi.email = localCursor.getString(localCursor.getColumnIndex("ZA_ZEMAIL"));
						poi.duration = localCursor.getLong(localCursor.getColumnIndex("ZA_ZDURATION"));
						// address2 is the address pattern with diacritics removed by
						// AppUtils.removeDiacritics.
						poi.address2 = AppUtils.removeDiacritics(localCursor.getString(localCursor.getColumnIndex("ZA_ZADDRESS_PATERN")));
						poi.hasValidPeriod = localCursor.getInt(localCursor.getColumnIndex("ZA_HAS_VALID_PERIOD")) > 0 ? true : false;
						poi.homepage = localCursor.getString(localCursor.getColumnIndex("ZA_ZHOMEPAGE"));
						
						poi.numberOfVotes = localCursor.getInt(localCursor.getColumnIndex("ZA_ZNUMBEROFVOTES"));
						
						
						poi.numberOfRooms = localCursor.getInt(localCursor.getColumnIndex("ZA_ZNUMBEROFROOMS"));
						poi.bookingId = localCursor.getInt(localCursor.getColumnIndex("ZA_ZBOOKINGID"));
						
						poi.shareId = localCursor.getInt(localCursor.getColumnIndex("ZA_ZIDSHARE"));
						poi.usedInTrip = localCursor.getInt(localCursor.getColumnIndex("ZA_ZUSEDINTRIP")) > 0 ? true : false;
						poi.bookable = localCursor.getInt(localCursor.getColumnIndex("ZPOIVISIT_ZVISITED")) > 0 ? true : false;
						poi.booked = localCursor.getInt(localCursor.getColumnIndex("ZA_HAS_NEAR_BY")) > 0 ? true : false;
						
						
						poi.hasTourPass = localCursor.getInt(localCursor.getColumnIndex("ZA_HAS_TOUR_PASS")) > 0 ? true : false;
						poi.checkedIn = localCursor.getInt(localCursor.getColumnIndex("ZA_HAS_BOOKING_INFO")) > 0 ? true : false;
						poi.address = localCursor.getString(localCursor.getColumnIndex("ZCITYAREA_ZNAME"));
						poi.cityName = localCursor.getString(localCursor.getColumnIndex("ZCITY_ZNAME"));
						poi.transportInfo = "";

						// A count above 1 is needed; a single picture gives false.
						poi.hasMoreThanOnePic = localCursor.getInt(localCursor.getColumnIndex("ZA_HAS_MORE_THAN_ONE_PIC")) > 1 ? true : false;
						
						// Metro text wins and is prefixed with the localized Line_s__tow_points_
						// string; otherwise the nearby-POI list is used, and transportInfo stays
						// "" when both are empty.
						String transportMetro = localCursor.getString(localCursor.getColumnIndex("TRANSPORT_METRO"));
						
						if ( ! AppUtils.isEmpty(transportMetro)) {
							poi.transportInfo += database.context.getString(R.string.Line_s__tow_points_);
							poi.transportInfo += transportMetro;
						}else {

							String _transportInfo = localCursor.getString(localCursor.getColumnIndex("ZA_TRANSPORT_INFO"));
							if (!AppUtils.isEmpty(_transportInfo)) {
								poi.transportInfo = _transportInfo;
							}
						}

						// fillFromCursor runs after bookingId and subjectType are set, since both
						// steer which description column it takes.
						poi.fillFromCursor(localCursor);
						poi.bookingUrl = localCursor.getString(localCursor.getColumnIndex("visit_booking_url"));
						poi.creatorId = localCursor.getInt(localCursor.getColumnIndex("ZVISIT_ZCREATORID"));
						return poi;
					}
				}
				return null;
			}
			catch (Throwable th) {
				AndroidUtils.reportException(th, false);
				return null;

			} finally
			{
				AndroidUtils.closeCursor(localCursor);
			}
		}

	// Looks the POI up by the first positive id (mtrip id, primary key, share id) or else by its local id,
	// and reports whether it exists and has translations.
	public static boolean existsPoi(int poiId, int mtripId, int shareId, String localId, Database db) {
		// The first positive id in the order mtripId, poiId, shareId picks the lookup column; with
		// none positive, localId is compared as text with quotes doubled, and a null localId
		// becomes the text "null". The translation test always uses the mtripId argument.
		try {
			boolean exists;
			if(mtripId>0){
				exists=db.exists("ZPOI", "ZPOI.zidmtrip="+mtripId);
			} else if(poiId>0){
				exists=db.exists("ZPOI", "ZPOI.z_pk="+poiId);
			} else if(shareId>0){
				exists=db.exists("ZPOI", "ZPOI.zidshare="+shareId);
			} else {
				exists=db.exists("ZPOI", "ZPOI.zidlocal='"+String.valueOf(localId).replace("'", "''")+"'");
			}

			if(exists){
				boolean hasTranslation = db.exists("ZTRANSLATION", "ZTRANSLATION.ZMODELTYPE='poi' AND ZMODELID="+mtripId);
				if(hasTranslation)  return hasTranslation;
			}

			return false;
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return false;
		}
	}

	// Active, visible, unrated and non-favorite POIs of a category in the selected guide that are not yet in the main trip.
	public static ArrayList<PointOfInterest> loadUnvisitedByCategory(int categoryId, Database db) {
		// At most 50 rows, with the LIMIT placed at the end of the WHERE text; rows are read with
		// fromCursor, so TripQueries.poiFavoriteColumns must supply every column that method
		// reads. Empty list after errors.
		ArrayList<PointOfInterest> list=new ArrayList<>();
		Cursor cursor=null;
		try {
			cursor = db.query("zguide",
				" left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
				SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY")+
				" left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ",
				TripQueries.poiFavoriteColumns,
				" zguide.zisselected=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 AND ZCATEGORY.zidmtrip= "+categoryId+
				" AND zvisit.z_pk is null  AND (ZA_ZFAVORITE <> 1  OR ZA_ZFAVORITE IS NULL)  AND (ZPOI.zmanuallydeletedfromtrip=0  OR ZPOI.zmanuallydeletedfromtrip is Null)  AND ZA_ZRATING =0  LIMIT 0, 50",
				new String[]{}, null);

			while(cursor!=null && cursor.moveToNext()){
				list.add(fromCursor(cursor));
			}
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return list;
	}

	/**
	 * Same as loadPoi(int, Database).
	 */
	public static PointOfInterest getPoi(int poiId, Database db) {
		return loadPoi(poiId, db);
	}

	/**
	 * Loads the list-detail form of the POI with z_pk poiId, or null for a negative id, no row, or
	 * a reported error. The GROUP_CONCAT in ZA_ZADDRESS_PATERN makes the query aggregate, so it
	 * returns at most one row.
	 */
	public static PointOfInterest loadPoi(int poiId, Database db) {
		Cursor cursor=null;
		try {
			if(poiId<0) return null;
			
			cursor = db.query("ZPOI",
				" left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
				SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")+
				" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+ SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY")+
				SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +
				" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "+
				SqlFragments.subjectConfItemJoin("zsubject.zidmtrip") +
				" left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP AND zhoteldescription.zlanguage=LANGUAGE.ZCODE  left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare  and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE  left join ZDESCRIPTION ZDESCRIPTION_POILOCAL on ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal  and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE ",
				new String[]{"ZPOI.Z_PK as _id",
					"ZPOI.ZIDSHARE as ZA_ZIDSHARE",
					"ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
					"ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
					" case WHEN zvisit.z_pk>0 then 1 ELSE 0 END as ZA_ZUSEDINTRIP",
					"ZPOI.ZLATITUDE as ZA_ZLATITUDE",
					"ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
					"ZPOI.ZRATING as ZA_ZRATING",
					TripQueries.poiNameColumn(),
					SqlFragments.pictureColumn()+" as ZA_ZPICTURE",
					"ZPOI.ZCITYAREA as ZA_ZCITYAREA",

					"ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
					"ZPOI.ZSTREET as ZA_ZSTREET",
					"ZPOI.ZHOUSENO as ZA_ZHOUSE_NUMBER",

					TripQueries.categoryNameColumn(),
					"CITYAREA.ZNAME as ZCITYAREA_ZNAME",
					"ZPOI.ZFAVORITE as ZA_ZFAVORITE" ,
					"ZPOI.ZISPRIVATE as ZA_ZISPRIVATE", 
					"ZPOI.ZPHONE as ZA_ZPHONE", 
					
					"ZPOI.ZADDRESS as ZA_ZADDRESS",
					"ZPOI.ZHOMEPAGE as ZA_ZHOMEPAGE",
					"ZPOI.ZFAX as ZA_ZFAX",
					"ZPOI.ZZIP as ZA_ZZIP",
					"ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
					"CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY",
					"ZPOI.ZEMAIL as ZA_ZEMAIL",
					
					"ZVISIT.Z_PK as ZVISIT_Z_PK",
					"ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
					"ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
					"ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
					"ZVISIT.ZPOI as ZVISIT_ZPOI",
					"ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
					"ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
					"ZPOI.ZNUMBEROFROOMS as ZA_ZNUMBEROFROOMS",
					"ZPOI.ZBOOKINGID as ZA_ZBOOKINGID", 
					"ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",

					"ZSUBJECT.ZSYMBOL as ZSYMBOL",
					"ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
					"ZSUBJECTCONFITEM.ZSHOW_RATING as ZSHOW_RATING",
					"ZPOI.ZCITY as ZA_ZCITY",
					"(select ZSOURCE.zurl from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP where ZSOURCETYPE.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP",
					" coalesce(zhoteldescription.ZBODY, (select zhoteldescription.ZBODY  FROM zhoteldescription  WHERE zhoteldescription.zlanguage=LANGUAGEDEFAULT.ZCODE  AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI)  ) AS DESCRIPTION_HOTEL ",
					"zvisit.zcomments as visit_comment ",
					
					" coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POI_ZTEXTHTML ",
					" coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML ",
					" coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ifnull(ZPOI.zidlocal,'')!='' and ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML ",
					
					" (CASE WHEN LANGUAGE.ZCODE='pt'  or LANGUAGE.ZCODE='nl' then GROUP_CONCAT( case when ifnull(ZPOI.ZSTREET,'')!='' and trim(ZPOI.ZSTREET) != 'null' then ZPOI.ZSTREET else '' end  ||' '|| case when ifnull(ZPOI.ZHOUSENO,'')!='' and trim(ZPOI.ZHOUSENO) != 'null' then ZPOI.ZHOUSENO else '' end ,'' ) ELSE GROUP_CONCAT( case when ifnull(ZPOI.ZHOUSENO,'')!='' and trim(ZPOI.ZHOUSENO) != 'null' then ZPOI.ZHOUSENO else '' end  ||' '|| case when ifnull(ZPOI.ZSTREET,'')!='' and trim(ZPOI.ZSTREET) != 'null' then ZPOI.ZSTREET else '' end,'' ) END)  AS ZA_ZADDRESS_PATERN",
					},"ZPOI.z_pk="+poiId+" LIMIT 1 ",new String[]{}, null);

			// subjectType is not set here, so fillFromCursor never takes visit_comment for this
			// object; a positive booking id makes it take DESCRIPTION_HOTEL.
			if(cursor!=null && cursor.moveToFirst()){

					PointOfInterest poi=new PointOfInterest(cursor.getInt(cursor.getColumnIndex("_id")));

					poi.priceRange=cursor.getInt(cursor.getColumnIndex("ZA_ZPRICERANGE"));
					poi.mtripId=cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));  

					poi.shareId=cursor.getInt(cursor.getColumnIndex("ZA_ZIDSHARE"));

					double lat=cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
					double lon=cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));

					poi.setLatitude(lat);
					poi.setLongitude(lon);

					poi.zip=cursor.getString(cursor.getColumnIndex("ZA_ZZIP"));
					poi.street=cursor.getString(cursor.getColumnIndex("ZA_ZSTREET"));
					poi.houseNumber=cursor.getString(cursor.getColumnIndex("ZA_ZHOUSE_NUMBER"));
					poi.phone=cursor.getString(cursor.getColumnIndex("ZA_ZPHONE"));

					poi.rating=cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
					poi.name=cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));

					poi.picture=cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));

					poi.isPrivate=cursor.getInt(cursor.getColumnIndex("ZA_ZISPRIVATE"))==1;

					poi.favorite=cursor.getInt(cursor.getColumnIndex("ZA_ZFAVORITE"))==1;

					poi.fax=cursor.getString(cursor.getColumnIndex("ZA_ZFAX"));					
					poi.categoryId=cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
					poi.subjectId=cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
					poi.color=AndroidUtils.parseColor(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
					poi.symbol=cursor.getString(cursor.getColumnIndex("ZSYMBOL"));

					poi.showRating=cursor.getInt(cursor.getColumnIndex("ZSHOW_RATING"))==1;
					poi.zip=cursor.getString(cursor.getColumnIndex("ZA_ZZIP"));
					poi.municipality=cursor.getString(cursor.getColumnIndex("ZA_ZMUNICIPALITY"));
					poi.categoryName=cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
					poi.cityId2=cursor.getInt(cursor.getColumnIndex("ZA_ZCITY"));
					poi.cityAreaId=cursor.getInt(cursor.getColumnIndex("ZA_ZCITYAREA"));
					poi.email=cursor.getString(cursor.getColumnIndex("ZA_ZEMAIL"));

					// Same street and house-number pattern as loadPoi(int, int, Database), without
					// removing diacritics and with null turned into "".
					poi.address2=AppUtils.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZADDRESS_PATERN"))); 

					poi.localId2=cursor.getString(cursor.getColumnIndex("ZA_ZIDLOCAL"));
					poi.usedInTrip=cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP"))==1;
					poi.homepage=cursor.getString(cursor.getColumnIndex("ZA_ZHOMEPAGE"));
					poi.numberOfVotes=cursor.getInt(cursor.getColumnIndex("ZA_ZNUMBEROFVOTES"));
					poi.numberOfRooms=cursor.getInt(cursor.getColumnIndex("ZA_ZNUMBEROFROOMS")); 
					poi.bookingId=cursor.getInt(cursor.getColumnIndex("ZA_ZBOOKINGID"));
					poi.hasYelp2=cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));

					poi.fillFromCursor(cursor);

					return poi;				
				
			}
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}


		return null;
	}

	/**
	 * Display name of the POI whose zidmtrip equals id, or null when there is none or after an
	 * error.
	 */
	public static String loadName2(int id, Database db) {
		String ret = null;
		Cursor c = null;
		try {
			StringBuilder sb = new StringBuilder();

			sb.append(" SELECT ")
					.append(TripQueries.poiNameColumn())
					.append(" FROM ZPOI ")
					.append(" left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ")
					.append(SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP"))
					.append(" WHERE  ZPOI.zidmtrip= " + id);

			c = db.rawQuery(sb.toString(), (String[]) null);

			if (c != null) {
				if (c.moveToFirst()) {
					ret = c.getString(0);
				}
			}
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(c);
		}
		return ret;
	}

	/**
	 * Light lookup of the POI with z_pk id: coordinates, display name, rating, subject, color and
	 * symbol. Columns are read by position, so the projection order matters: 0 key, 1 and 2
	 * coordinates, 4 display name, 5 rating, 7 category id, 9 color, 10 symbol; resolveSubjectId
	 * reads ZSUBJECT_ZIDMTRIP and ZA_ZSUBJECT by alias.
	 */
	public static PointOfInterest loadById(int id, TripDao db) {
		PointOfInterest pointOfInterest = null;

		if (id < 0) {
			return null;
		}
		Cursor c = null;

		try {
			c = db.query("ZPOI", " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP") + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ",
					new String[] { "ZPOI.z_pk", "ZPOI.zlatitude", "ZPOI.zlongitude", "zsubject.zidmtrip AS ZSUBJECT_ZIDMTRIP", TripQueries.poiNameColumn(), "ZPOI.zrating", "ZPOI.zname", "ZCATEGORY.ZIDMTRIP",
							"ZPOI.ZSUBJECT AS ZA_ZSUBJECT", "ZSubject.ZCOLOR", "zsubject.ZSYMBOL" }, " ZPOI.z_pk=" + id + " LIMIT 1", new String[0], null);

			if (c != null) {

				if (c.moveToFirst()) {
					pointOfInterest = new PointOfInterest(c.getInt(0));
					pointOfInterest.setLatitude(c.getDouble(1));
					pointOfInterest.setLongitude(c.getDouble(2));
					pointOfInterest.name = c.getString(4);
					pointOfInterest.rating = c.getFloat(5);
					pointOfInterest.subjectId = resolveSubjectId(c, c.getInt(7), db);
					pointOfInterest.color = AndroidUtils.parseColor(c.getString(9));
					pointOfInterest.symbol = c.getString(10);
				}
			}
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return null;
		} finally {
			AndroidUtils.closeCursor(c);
		}
		return pointOfInterest;
	}

	/**
	 * Returns the joined subject id when positive. Otherwise the dao resolves the subject of
	 * categoryId; if that is positive, ZA_ZSUBJECT is read, and if that is positive too the result
	 * becomes 900000. Example: ZSUBJECT_ZIDMTRIP 0, a category lookup of 12 and ZA_ZSUBJECT 34
	 * give 900000; a lookup of 0 or less is returned unchanged. Errors give -1.
	 */
	public static int resolveSubjectId(Cursor cursor, int categoryId, TripDao tripDao) {
		PointOfInterest.class.getName();
		new Diagnostics();
		int result = -1;
		try {
			int subjectId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
			if (subjectId <= 0) {
				// no subject joined: fall back to the category's subject
				result = tripDao.getIdMtripByPkString(TripClauses.getSubjectId(String.valueOf(categoryId), tripDao), "zsubject");
				if (result > 0) {
					result = cursor.getInt(cursor.getColumnIndex("ZA_ZSUBJECT"));
				}
				if (result > 0) {
					result = 900000;
				}
			} else {
				result = subjectId;
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
			return -1;
		}
		return result;

	}

	/**
	 * Recomputes ZUSEDINTRIP of the POI with key z_pk from whether any visit, in any trip,
	 * references it by mtrip, share or local id, checked in that order on the visit side.
	 * usedInTrip true also sets ZMANUALLYDELETEDFROMTRIP to 1. Returns false when the count query
	 * has no row, the update changes nothing, or an error occurs.
	 */
	public static boolean setUsedInTrip(int z_pk, boolean usedInTrip, Database tripDao) {
		boolean flag = false;
		Cursor cursor = null;
		try {
			ContentValues values = new ContentValues();
			// Each branch looks the POI's ids up by z_pk in a subquery, so visits are matched
			// without loading the POI first.
			String whereCondition = " case WHEN ZVISIT.ZPOI>0  then (select zidmtrip from zpoi where z_pk= " + z_pk + ") = ZVISIT.ZPOI " + " ELSE  case WHEN ZVISIT.zpoiidshare>0  then"
					+ " (select zidshare from zpoi where z_pk= " + z_pk + ") = ZVISIT.zpoiidshare " + " ELSE (select zidlocal from zpoi where z_pk= " + z_pk + ") = ZVISIT.zpoiidlocal "
					+ " END " + " END ";

			// The aggregate always yields one row holding 1 or 0, which becomes the new
			// ZUSEDINTRIP.
			cursor = tripDao.rawQuery(" SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM zvisit WHERE " + whereCondition + " LIMIT 1 ", (String[]) null);

			if (cursor != null) {
				flag = cursor.moveToFirst();
				if (flag) {
					values.put("ZUSEDINTRIP", Integer.valueOf(cursor.getInt(0)));
					if (usedInTrip) {
						values.put("ZMANUALLYDELETEDFROMTRIP", "1");
					}
					if (tripDao.update("ZPOI", "z_pk=" + z_pk, values) <= 0) {
						flag = false;
					}
				}
			}
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return false;
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return flag;
	}

	/**
	 * Same recomputation for the POI whose zidmtrip equals zid, compared directly for mtrip-id
	 * visits; it never touches ZMANUALLYDELETEDFROMTRIP.
	 */
	public static boolean setUsedInTripByZid(int zid, Database tripDao) {

		boolean flag = false;
		Cursor cursor = null;
		try {

			ContentValues values = new ContentValues();

			String whereCondition = " case WHEN ZVISIT.ZPOI>0  then" + "   " + zid + "  = ZVISIT.ZPOI" + "  ELSE" + "  case WHEN ZVISIT.zpoiidshare>0  then" + " (select zidshare from zpoi where zidmtrip= "
					+ zid + ") = ZVISIT.zpoiidshare" + "  ELSE (select zidlocal from zpoi where zidmtrip= " + zid + ") = ZVISIT.zpoiidlocal" + "  END" + "  END ";

			cursor = tripDao.rawQuery(" SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM zvisit " + " WHERE " + whereCondition + " LIMIT 1 ", (String[]) null);

			if (cursor != null) {
				flag = cursor.moveToFirst();
				if (flag) {
					values.put("ZUSEDINTRIP", Integer.valueOf(cursor.getInt(0)));
					if (tripDao.update("ZPOI", "zidmtrip=" + zid, values) <= 0) {
						flag = false;
					}
				}
			}
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return false;
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return flag;
	}

	/**
	 * Replaces the main trip's accommodation visit on each day of the range with one for poiId:
	 * the day's accommodation visits created by the current user are deleted, then
	 * TripVisit.addVisitAfterLast adds the POI. Returns false for non-positive days, a negative
	 * poiId, a span longer than the trip, or an error; the Trip cache is cleared on every path.
	 */
	public static boolean checkAllVisits(int poiId, int startDay, int endDay, TripDao db) {
		try {
			if (endDay > 0 && startDay > 0 && poiId >= 0) {
				boolean res = true;
				int i = 0;
				int end = endDay;
				// When the range covers more than one day the last day is dropped. Example:
				// startDay 2 and endDay 5 give end 4, so days 2, 3 and 4 are written; startDay 2
				// and endDay 3 keep end 3 and write days 2 and 3; startDay 4 and endDay 4 write
				// only day 4.
				if (end - startDay > 1) {
					end = end - 1;
				}
				Trip MainTrip = Trip.loadMainTrip(db);
				int tripId = MainTrip.dbId;
				int accommodationsId = PeriodTypeQueries.getAccommodationPeriodTypeId(db);
				if (end - startDay > MainTrip.computeDays()) {
					return false;
				} else if (startDay == end) {
					deleteVisit(startDay, accommodationsId, tripId, db);
					res = TripVisit.addVisitAfterLast(poiId, startDay, accommodationsId, tripId, null, db);
				} else {
					for (i = startDay - 1; i <= end - 1; i++) {
						deleteVisit(i + 1, accommodationsId, tripId, db);
						// The & keeps every day's result, so one failed insert makes the method
						// return false while the other days are still processed.
						res = res & TripVisit.addVisitAfterLast(poiId, i + 1, accommodationsId, tripId, null, db);
					}
				}
				return res;
			} else {
				return false;
			}
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return false;
		} finally {
			Trip.clearCache();
		}
	}

	/**
	 * Deletes visits of period type PriodId on day of trip tripId, restricted by
	 * TripVisit.creatorFilterClause for the current user id, then marks the selected guide's trips
	 * as touched; returns the dao's delete result, or false after an error.
	 */
	private static boolean deleteVisit(int day, int PriodId, int tripId, Database dao) {

		boolean ret = false;
		try {

			String filter =
					" zperiodType=" + PriodId + " AND zdaynumber=" + day + " AND ztrip=" + tripId + " AND "
							+ TripVisit.creatorFilterClause(AppPreferences.getUserId(dao.context));
			ret = dao.delete("zvisit", filter);
			Trip.touchSelectedGuideTrips(dao);
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		return ret;
	}

	/**
	 * Same replacement over every day from 1 up to trip.computeDays(), passing itemStore to
	 * addVisitAfterLast. Example: computeDays 3.0 writes days 1, 2 and 3; 2.5 also writes three
	 * days, since i < duration holds for i = 0, 1 and 2.
	 */
	public static boolean checkAllVisitsWithView(int poiId, ItemStore itemStore, TripDao tripDao) {
		try {
			boolean result = true;
			Trip trip = Trip.loadMainTrip(tripDao);
			int tripId = trip.dbId;
			int AccommodationsId = PeriodTypeQueries.getAccommodationPeriodTypeId(tripDao);
			double duration = trip.computeDays();
			for (int i = 0; i < duration; i++) {
				deleteVisit(i + 1, AccommodationsId, tripId, tripDao);
				result = result & TripVisit.addVisitAfterLast(poiId, i + 1, AccommodationsId, tripId, itemStore, tripDao);
			}
			return result;
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return false;
		} finally {
			Trip.clearCache();
		}
	}

	/**
	 * The main trip's accommodation for its current day; the -1 arguments are ignored because
	 * useMainTrip is true.
	 */
	public static PointOfInterest loadDefault(TripDao dao) {
		PointOfInterest pointOfInterest = loadAccommodation(-1, -1, true, dao);
		return pointOfInterest;
	}

	/**
	 * True when at least one favorite, not manually deleted, active, visible POI of the selected
	 * guide belongs to a subject flagged ZIS_IN_GENIUS_FAV or to a configuration with a genius
	 * category; false otherwise or after an error.
	 */
	public static boolean hasFavorite(Database db) {
		Cursor cursor = null;

		boolean b = false;
		try {
			String[] pkColumn = { "Z_PK" };
			String fromTable = "ZPOI";
			StringBuffer sb = new StringBuffer();

			sb.append(" SELECT " + fromTable + "." + pkColumn[0] + " AS _id," + fromTable + ".ZFAVORITE AS ZA_ZFAVORITE," + fromTable + ".ZUSEDINTRIP AS ZA_ZUSEDINTRIP," + fromTable
					+ ".ZLATITUDE AS ZA_ZLATITUDE," + fromTable + ".ZLONGITUDE AS ZA_ZLONGITUDE," + fromTable + ".ZRATING AS ZA_ZRATING," + fromTable
					+ ".ZDURATION AS ZA_ZDURATION, CASE WHEN ZCATEGORY.zname like 'not classified' THEN '' ELSE ( "
					+ TripQueries.coalesceTwo("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname") + " ) END AS ZCATEGORY_ZNAME,ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP," + fromTable
					+ ".ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES FROM zsubject " + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ")
					.append(" left join zpoi on zpoi.zcity=city.zidmtrip ")
					.append(" LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ")
					.append(SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY"));

			sb.append(" WHERE  zguide.zisselected=1").append(" AND ZPOI.zfavorite=1 ").append(" AND zpoi.zsubject=zsubject.zidmtrip ").append(" AND ZPOI.ZISACTIVE=1 ")
					.append(" AND ifnull(zpoi.ZHIDDEN,0) !=1 ").append(" AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)").append(" AND" + " (ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1")
					.append(" OR ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 )").append(" LIMIT 1 ");

			cursor = db.rawQuery(sb.toString(), (String[]) null);

			if (cursor != null) {
				b = cursor.getCount() > 0;
			}
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);

		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return b;
	}

	/**
	 * zidmtrip of the row with z_pk pkId, bound as a ? argument; 0 when absent or after an error.
	 */
	public static int getZidMtrip(int pkId, Database db) {

		Cursor cursor = null;
		int result = 0;
		try {
			String[] pkColumn = { "zidmtrip" };
			String fromTable = "ZPOI";

			cursor = db.query(fromTable, new String[] { fromTable + "." + pkColumn[0] }, " " + fromTable + ".z_pk=?", new String[] { String.valueOf(pkId) });
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}

		return result;
	}

    /**
     * Gets the accommodation POI of a trip for the given day, or of the main trip for its current day.
     */
    public static PointOfInterest loadAccommodation(int dayNumber, int tripId, boolean useMainTrip, TripDao tripDao) {
        // A negative tripId is accepted only with useMainTrip. With useMainTrip the day is the
        // trip's ZCURRENTDAYNUMBER and dayNumber is ignored; otherwise the trip with z_pk tripId
        // and day dayNumber are used. The first accommodation visit found gives the POI.
        if (tripId < 0 && !useMainTrip) {
            return null;
        }
        Cursor cursor = null;
        try {
            // The guide join uses the city's guide when it is positive and otherwise the guide of
            // type 'app', so a POI without a guide city still resolves a language.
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

            String where = (useMainTrip ? " ztrip.zismain=1 " : "ztrip.z_pk=" + tripId)
                    + " AND zperiodtype.ZISACCOMMODATION=1"
                    + " AND zvisit.zdaynumber="
                    + (useMainTrip ? "ztrip.ZCURRENTDAYNUMBER" : String.valueOf(dayNumber));


            cursor = tripDao.query("ztrip", joins, TripQueries.poiVisitColumns, where, new String[0], "zvisit.zdaynumber LIMIT 1");

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    // Aliases come from TripQueries.poiVisitColumns; cityId receives the picture
                    // id and categoryId is read from the ZCATEGORY_ZNAME alias.
                    PointOfInterest e = new PointOfInterest(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                    e.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
                    e.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
                    e.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                    e.categoryId = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
                    e.categoryName = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
                    e.mtripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
                    e.rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
                    // subjectId falls back through resolveSubjectId with the category id when no
                    // subject is joined.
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
            AndroidUtils.reportException(e, false);
        } finally {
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
        // Same result as loadAccommodation for the main trip, but the POI must also be active and
        // visible and the subject configuration item must belong to the selected guide; it also
        // reads marker color and showRating.
        Cursor cursor = null;
        try {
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
                    int clr = AndroidUtils.parseColor(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
                    poi.color = clr;
                    poi.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                    poi.hasYelp2 = cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));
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
        // Writes the keys fillJsonArray sends: "id" only when shareId is positive, "city_id" from
        // cityId3 and "house_number" from houseNumber. Null string fields are left out, since
        // JSONObject.put with a null value removes the key. A JSONException makes the method
        // return null.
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

    /**
     * Chooses the description: a positive bookingId takes DESCRIPTION_HOTEL and stops; an
     * 'activity' subject takes the visit comment; if the result is still empty, the POI
     * description is taken by mtrip id, else share id, else local id. The cursor must hold the
     * column the chosen branch reads.
     */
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

    /**
     * distance -1 or below leaves distanceText empty; otherwise MapUtils.formatDistance formats it
     * for the metric flag. Example: -1 stores -1 and "".
     */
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
        // Same fields as toJson under other keys, with "iphone_poi_id" and "house_no", returned as
        // a string; null after a reported error.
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
        return MapUtils.distanceMeters(this.getLatitude(), this.getLongitude(), p.getLatitude(), p.getLongitude());
    }

    /**
     * Calculates the distance to another point.
     *
     * @param p point to calculate the distance to from this poi
     * @return the distance, or 0 if the point is null
     */
    public final double distanceTo(GeoCoordinate p) {
        if (p == null) return 0;
        return MapUtils.distanceMeters(this.getLatitude(), this.getLongitude(), p.getLatitude(), p.getLongitude());
    }

	/**
	 * Tells whether the POI can be visited on day from its operation hours, caching the answer
	 * under day. With no hours it answers the negation of OperationHour.hasOpenHours. Otherwise a
	 * matching whole-day closure returns false, a matching open ON_DATE entry returns true, and a
	 * matching open ALL_YEAR or FOR_PERIOD entry sets result; if no entry is open at all, the day
	 * counts as available.
	 */
	public final boolean isAvailableOn(Date day, Database db) {
		boolean result;
		if (availabilityCache.containsKey(day)) {
			return availabilityCache.get(day);
		}
		// loadTrips queries only while the list is empty, so the range passed here matters only
		// for the first load on this object.
		boolean somedayAvailable = !loadTrips(db, day, day).isEmpty();
		// if nothing is found, then check operation hours
		if (!somedayAvailable) {
			somedayAvailable = OperationHour.hasOpenHours(db, mtripId) ? false : true;
			// put result to availability cache
			availabilityCache.put(day, somedayAvailable);
			return somedayAvailable;
		}
		// check operations
		result = false;
		// day_, dayOfWeek and month are taken before the loop because cal is reset to each entry's
		// dates inside it.
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		int day_ = cal.get(Calendar.DAY_OF_MONTH);
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		int month = cal.get(Calendar.MONTH);
		Iterator<OperationHour> operationHoursIterator = operationHours.iterator();
		boolean hasRestrictions = false;
		while (operationHoursIterator.hasNext()) {
			OperationHour operationHour = operationHoursIterator.next();
			boolean checkDay = false;
			if (operationHour.rangeType == PeriodType.ON_DATE) {
				if (operationHour.onDate == null)
					continue;
				cal.setTime(operationHour.onDate);
				int day2 = cal.get(Calendar.DAY_OF_MONTH);
				int month2 = cal.get(Calendar.MONTH);
				// ON_DATE compares day of month and month only, so an entry matches the same date
				// in any year.
				if (day_ == day2 && month == month2) {
					if (operationHour.state == 0) {
						// closed for the whole day only when no hours are given
						if (operationHour.endHour == 0 && operationHour.startHour == 0 && operationHour.endMinute == 0
								&& operationHour.startMinute == 0) {
							// false stored in cache, could be used next time
							availabilityCache.put(day, false);
							return false;
						}
					} else if (operationHour.state == 1) {
						availabilityCache.put(day, true);
						return true;
					}
				}
				// An open ON_DATE entry for another date still counts as a restriction, so days it
				// does not cover fall back to result.
				if (operationHour.state == 1) {
					hasRestrictions = true;
				}
				continue;
			} else if (operationHour.rangeType == PeriodType.ALL_YEAR) {
				boolean b = false;
				// there is 1 as SUNDAY
				switch (dayOfWeek) {
				case 1:
					b = operationHour.sunday == 1;
					break;
				case 2:
					b = operationHour.monday == 1;
					break;
				case 3:
					b = operationHour.tuesday == 1;
					break;
				case 4:
					b = operationHour.wednesday == 1;
					break;
				case 5:
					b = operationHour.thursday == 1;
					break;
				case 6:
					b = operationHour.friday == 1;
					break;
				case 7:
					b = operationHour.saturday == 1;
					break;
				}
				// A matching open weekday only sets result; a later whole-day closure can still
				// return false.
				if (b) {
					if (operationHour.state == 1) {
						result = true;
					} else if (operationHour.state == 0) {
						if (operationHour.endHour == 0 && operationHour.startHour == 0 && operationHour.endMinute == 0
								&& operationHour.startMinute == 0) {
							availabilityCache.put(day, false);
							return false;
						}
					}
				}
				if (operationHour.state == 1) {
					hasRestrictions = true;
				}
				continue;
			} else if (operationHour.rangeType == PeriodType.FOR_PERIOD) {
				checkDay = true;
			}
			if (checkDay) {
				// check the period
				// trying to check the day of week
				boolean correctDayOfWeek = false;
				switch (dayOfWeek) {
				case 1:
					correctDayOfWeek = operationHour.sunday == 1;
					break;
				case 2:
					correctDayOfWeek = operationHour.monday == 1;
					break;
				case 3:
					correctDayOfWeek = operationHour.tuesday == 1;
					break;
				case 4:
					correctDayOfWeek = operationHour.wednesday == 1;
					break;
				case 5:
					correctDayOfWeek = operationHour.thursday == 1;
					break;
				case 6:
					correctDayOfWeek = operationHour.friday == 1;
					break;
				case 7:
					correctDayOfWeek = operationHour.saturday == 1;
					break;
				}
				// trying to check the correct period (month and day)
				boolean correctPeriod = false;
				// check month and day, if available
				if (operationHour.startDate != null && operationHour.endDate != null) {
					// Season test on month and day. Example: entry from 1 June to 31 August and
					// day 4 July: month 6 is after 5 and before 7, so correctPeriod is true; 4
					// September fails both the month-day test and the fallback comparison of the
					// full dates.
					cal.setTime(operationHour.startDate);
					int monthStart = cal.get(Calendar.MONTH);
					int dayStart = cal.get(Calendar.DAY_OF_MONTH);
					cal.setTime(operationHour.endDate);
					int monthEnd = cal.get(Calendar.MONTH);
					int dayEnd = cal.get(Calendar.DAY_OF_MONTH);
					if (operationHour.endDate.compareTo(operationHour.startDate) != ComparisonResult.NSOrderedAscending
							.value) {
						correctPeriod |= (month > monthStart || (month == monthStart && day_ >= dayStart))
								&& (month < monthEnd || (month == monthEnd && day_ <= dayEnd));
						if (!correctPeriod) {
							correctPeriod = day.after(operationHour.startDate) && day.before(operationHour.endDate);
						}
					} else {
						// season interval over year
						correctPeriod |= (month < monthStart || (month == monthStart && day_ <= dayStart))
								|| (month > monthEnd || (month == monthEnd && day_ >= dayEnd));
					}
				} else if (operationHour.startDate == null) {
					// if only one date defined..
					if (operationHour.endDate != null) {
						// Only an end date: the day qualifies up to that month and day. Example:
						// end 15 March passes 10 March and fails 20 March.
						cal.setTime(operationHour.endDate);
						int monthEnd = cal.get(Calendar.MONTH);
						int dayEnd = cal.get(Calendar.DAY_OF_MONTH);
						correctPeriod = month < monthEnd || (month == monthEnd && day_ <= dayEnd);
					} else {
						// no dates at all means the whole year
						correctPeriod = true;
					}
				} else {
					// Only a start date: the day qualifies from that month and day to the end of
					// the year.
					cal.setTime(operationHour.startDate);
					int monthStart = cal.get(Calendar.MONTH);
					int dayStart = cal.get(Calendar.DAY_OF_MONTH);
					correctPeriod = month > monthStart || (month == monthStart && day_ >= dayStart);
				}
				// both the day of week and the period fit
				if (correctDayOfWeek && correctPeriod) {
					if (operationHour.state == 1) {
						result = true;
					} else if (operationHour.state == 0) {
						// closed for the whole day only when no hours are given
						if (operationHour.endHour == 0 && operationHour.startHour == 0 && operationHour.endMinute == 0
								&& operationHour.startMinute == 0) {
							// store it for later quick calls to these methods
							availabilityCache.put(day, false);
							return false;
						}
					}
				}
				if (operationHour.state == 1) {
					hasRestrictions = true;
				}
			}
		}
		// No open entry at all means every entry was a closure or did not match, and the day is
		// available.
		if (!hasRestrictions) {
			availabilityCache.put(day, true);
			result = true;
		} else {
			availabilityCache.put(day, result);
		}
		return result;
	}

	/**
	 * @param day1 first day of the range
	 * @param day2 last day of the range
	 * 
	 * @return <b>true</b> if point available for traveling in this range
	 */
	public final boolean isAvailableInRange(Date day1, Date day2, Database db) {
		// A null first day answers true. The answer is cached under day1 in the map isAvailableOn
		// uses, so a later call with the same day1 returns the earlier answer whatever day2 is.
		// Exceptions also answer true.
		if (day1 == null) {
			return true;
		}
		try {
			if (availabilityCache.containsKey(day1)) {
				return availabilityCache.get(day1);
			}
			// True here means no hours exist; that case answers the negation of
			// OperationHour.hasOpenHours, as in isAvailableOn.
			boolean somedayAvailable = loadTrips(db, day1, day2).isEmpty() ? true : false;
			if (somedayAvailable) {
				boolean o = OperationHour.hasOpenHours(db, mtripId);
				if (o) {
					somedayAvailable = false;
				}
				availabilityCache.put(day1, somedayAvailable);
				return somedayAvailable;
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(day1);
			// One slot per day of the range, sized by rounding AppUtils.daysBetweenExact up: if it
			// reports 2.5 the array has 3 slots. A slot turns true once an entry opens that day,
			// and the range is available when any slot is true.
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			// array of booleans for keeping result of the each day for the
			// given interval
			boolean[] daysDistance = new boolean[(int) Math.ceil(AppUtils.daysBetweenExact(day1.getTime(),
					day2.getTime()))];
			Iterator<OperationHour> operationHoursIterator = operationHours.iterator();
			while (operationHoursIterator.hasNext()) {
				OperationHour operationHour = operationHoursIterator.next();
				// ALL_YEAR entries OR their weekday flag into every slot, keeping slots already
				// true.
				if (operationHour.rangeType == PeriodType.ALL_YEAR) {
					for (int i = 0; i < daysDistance.length; i++) {
						switch (dayOfWeek) {
						case 1:
							daysDistance[i] = daysDistance[i] ? true : operationHour.sunday == 1;
							break;
						case 2:
							daysDistance[i] = daysDistance[i] ? true : operationHour.monday == 1;
							break;
						case 3:
							daysDistance[i] = daysDistance[i] ? true : operationHour.tuesday == 1;
							break;
						case 4:
							daysDistance[i] = daysDistance[i] ? true : operationHour.wednesday == 1;
							break;
						case 5:
							daysDistance[i] = daysDistance[i] ? true : operationHour.thursday == 1;
							break;
						case 6:
							daysDistance[i] = daysDistance[i] ? true : operationHour.friday == 1;
							break;
						case 7:
							daysDistance[i] = daysDistance[i] ? true : operationHour.saturday == 1;
							break;
						}
					}
				} else if (operationHour.rangeType == PeriodType.FOR_PERIOD) {
					// calculate for period range distance
					Date period1 = day1;
					Date period2 = day2;
					// FOR_PERIOD clips the range to the entry's start and end and turns the
					// clipped bounds into slot offsets from day1 and from day2; the slots between
					// them get the weekday flag only when the entry is open.
					if (day1.compareTo(operationHour.startDate) == ComparisonResult.NSOrderedAscending.value) {
						period1 = AppUtils.floorToDay(operationHour.startDate);
					}
					if (day2.compareTo(operationHour.endDate) == ComparisonResult.NSOrderedDescending.value) {
						period2 = AppUtils.ceilToDay(operationHour.endDate);
					}
					int indexStart = (int) Math.ceil(AppUtils.daysBetweenExact(day1.getTime(), period1.getTime()));
					int indexFinish = (int) Math.ceil(AppUtils.daysBetweenExact(period2.getTime(), day2.getTime()));
					for (int i = indexStart; i >= 0 && indexFinish >= 0 && i < daysDistance.length - indexFinish
							&& daysDistance.length - indexFinish > 0; i++) {
						boolean opened = operationHour.state == 1;
						switch (dayOfWeek) {
						case 1:
							daysDistance[i] = daysDistance[i] ? true : opened && operationHour.sunday == 1;
							break;
						case 2:
							daysDistance[i] = daysDistance[i] ? true : opened && operationHour.monday == 1;
							break;
						case 3:
							daysDistance[i] = daysDistance[i] ? true : opened && operationHour.tuesday == 1;
							break;
						case 4:
							daysDistance[i] = daysDistance[i] ? true : opened && operationHour.wednesday == 1;
							break;
						case 5:
							daysDistance[i] = daysDistance[i] ? true : opened && operationHour.thursday == 1;
							break;
						case 6:
							daysDistance[i] = daysDistance[i] ? true : opened && operationHour.friday == 1;
							break;
						case 7:
							daysDistance[i] = daysDistance[i] ? true : opened && operationHour.saturday == 1;
							break;
						}
					}
				} else if (operationHour.rangeType == PeriodType.ON_DATE) {
					// ON_DATE writes its slot directly, open or not, replacing earlier values for
					// that day; dates outside the range are skipped.
					int index = (int) AppUtils.daysBetweenExact(day1.getTime(), operationHour.onDate.getTime());
					if (index < 0 || index >= daysDistance.length) {
						continue;
					}
					daysDistance[index] = operationHour.state == 1;
				}
			}
			int length = daysDistance.length;
			for (int i = 0; i < length; i++) {
				if (daysDistance[i]) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return true;
	}
	/**
	 * Cache of the price text built by getPriceText; clear() resets it.
	 */
	private String city;

	/**
	 * Tells whether the place is open during the given part of the given day.
	 * Results are cached per day and day part.
	 */
	public final boolean isOpenAt(Date date, Database database, DayPart dayPart) {
		// Null dayPart or date answers true without caching. Times are compared in minutes after
		// midnight with dayPart given in whole hours: 9:30 is 570, and a part from 9 to 12 spans
		// 540 to 720.
		if (dayPart == null || date == null) {
			return true;
		}
		// Example: 1700000000000 ms and day part id 2 give the key "1700000000000_2", so the same
		// day at another instant is a separate entry.
		String cacheKey = date.getTime() + "_" + dayPart.id;
			boolean hasCache = availabilityCache2.containsKey(cacheKey);
			if (hasCache) {
				return availabilityCache2.get(cacheKey);
			}
		// The first load of operation hours on this object uses this date as its range; with no
		// hours the answer is the negation of OperationHour.hasOpenHours.
		boolean isEmpty = loadTrips(database, date, date).isEmpty();
		if (isEmpty) {
			boolean result = !OperationHour.hasOpenHours(database, mtripId);
			availabilityCache2.put(date.getTime() + "_" + dayPart.id, result);
			return result;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		int month = calendar.get(Calendar.MONTH);
		boolean specificOpenSet = false;
		for (OperationHour oh : operationHours) {
			boolean result;
			if (oh.rangeType == PeriodType.ON_DATE) {
				calendar.setTime(oh.onDate);
				int oDate = calendar.get(Calendar.DAY_OF_MONTH);
				int oMonth = calendar.get(Calendar.MONTH);
				if (oh.state == 1) {
					specificOpenSet = true;  // once an opening entry exists, a day that no entry covers counts as closed
				}

				// The entry applies when day of month and month match, in any year.
				if (dayOfMonth == oDate && month == oMonth && dayOfMonth == oDate && month == oMonth) {
					// Both hours negative, or all four time parts 0, state a whole-day rule: a
					// closure returns false and an opening returns true.
					if (oh.endHour < 0 && oh.startHour < 0 || oh.endHour == 0 && oh.startHour == 0 && oh.endMinute == 0 && oh.startMinute == 0) {   // this means close! / open! / no schedule
						if (oh.state == 0) {    // close
							result = false;
							availabilityCache2.put(cacheKey, result);
							return result;
						} else if (oh.state == 1) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					// Only a start time: a closure applies when it starts by the part's start
					// hour, an opening when it starts by the part's end hour. Example: open from
					// 11:00 (660) with a 9-to-12 part: 660 is within 720, so open.
					if (oh.endHour < 0 && oh.startHour >= 0) {   // endTime not set: compare with our 'enclosed' dayPart: we check it 'enclosed'
						if (oh.state == 0 && (oh.startHour * 60 + oh.startMinute) <= dayPart.startHour * 60) {   // close
							result = false;
							availabilityCache2.put(cacheKey, result);
							return result;
						} else if (oh.state == 1 && (oh.startHour * 60 + oh.startMinute) <= dayPart.endHour * 60) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					// Only an end time: a closure applies when it lasts until the part's end, an
					// opening when it lasts at least until the part's start.
					if (oh.endHour >= 0 && oh.startHour < 0) { // beginTime not set: compare with our 'enclosed' dayPart: we check it 'enclosed'
						if (oh.state == 0 && (oh.endHour * 60 + oh.endMinute) >= dayPart.endHour * 60) {   // close
							result = false;
							return result;
						} else if (oh.state == 1 && (oh.endHour * 60 + oh.endMinute) >= dayPart.startHour * 60) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					// Both times set: the entry is clamped to one hour before the part's start and
					// one hour after its end, and its clamped length decides. Example opening
					// 10:00 to 18:00 (600 to 1080) with a 9-to-12 part: 600 stays, 1080 is cut to
					// 780, and 180 minutes reach 60, so open.
					if (oh.endHour >= 0 && oh.startHour >= 0) {
						int ohStart = oh.startHour * 60 + oh.startMinute;
						int ohEnd = oh.endHour * 60 + oh.endMinute;
						// Example closure 8:00 to 14:00 with a 9-to-12 part: it covers 540 to 720,
						// is clamped to 480 and 780, and 300 minutes reach (12 - 9 - 1) * 60 =
						// 120, so closed.
						if (oh.state == 0) {   // close
							if (ohStart <= dayPart.startHour * 60 && ohEnd >= dayPart.endHour * 60) {
								if (ohStart <= (dayPart.startHour - 1) * 60) {
									ohStart = (dayPart.startHour - 1) * 60;
								}
								if (ohEnd >= (dayPart.endHour + 1) * 60) {
									ohEnd = (dayPart.endHour + 1) * 60;
								}
								boolean areIntersecting = ohEnd - ohStart >= (dayPart.endHour - dayPart.startHour - 1) * 60;
								if (areIntersecting) {
									result = false;
									availabilityCache2.put(cacheKey, result);
									return result;
								}
							}
							continue;
						} else if (oh.state == 1 && ohStart <= dayPart.endHour * 60 && ohEnd >= dayPart.startHour * 60) {    // open
							if (ohStart <= (dayPart.startHour - 1) * 60) {
								ohStart = (dayPart.startHour - 1) * 60;
							}
							if (ohEnd >= (dayPart.endHour + 1) * 60) {
								ohEnd = (dayPart.endHour + 1) * 60;
							}
							boolean areIntersecting = ohEnd - ohStart >= 1 * 60;
							if (areIntersecting) {
								result = true;
								availabilityCache2.put(cacheKey, result);
								return result;
							}
						}
						continue;
					}
				}
				continue;
			}
			// FOR_PERIOD entries combine a weekday flag with the same month-and-day season test as
			// isAvailableOn, then apply time rules built like the ON_DATE ones.
			if (oh.rangeType == PeriodType.FOR_PERIOD) {
				if (oh.state == 1) {
					specificOpenSet = true;
				}
				boolean dayCorresponds = false;
				switch (dayOfWeek) {
					case Calendar.MONDAY:
						dayCorresponds = oh.monday == 1;
						break;
					case Calendar.TUESDAY:
						dayCorresponds = oh.tuesday == 1;
						break;
					case Calendar.WEDNESDAY:
						dayCorresponds = oh.wednesday == 1;
						break;
					case Calendar.THURSDAY:
						dayCorresponds = oh.thursday == 1;
						break;
					case Calendar.FRIDAY:
						dayCorresponds = oh.friday == 1;
						break;
					case Calendar.SATURDAY:
						dayCorresponds = oh.saturday == 1;
						break;
					case Calendar.SUNDAY:
						dayCorresponds = oh.sunday == 1;
						break;
				}
				boolean adequateTime = true;
				if (oh.startDate != null && oh.endDate != null) {
					calendar.setTime(oh.startDate);
					int startDate = calendar.get(Calendar.DAY_OF_MONTH);
					int startMonth = calendar.get(Calendar.MONTH);
					calendar.setTime(oh.endDate);
					int endDate = calendar.get(Calendar.DAY_OF_MONTH);
					int endMonth = calendar.get(Calendar.MONTH);
					if (oh.endDate.compareTo(oh.startDate) != ComparisonResult.NSOrderedAscending.value) {    // end goes after the start
						adequateTime = ((month > startMonth) || (month == startMonth && dayOfMonth >= startDate)) && ((month < endMonth)
								|| (month == endMonth && dayOfMonth <= endDate));
						if (!adequateTime) {
							adequateTime = date.after(oh.startDate) && date.before(oh.endDate);
						}
					} else {    // start goes after the end
						adequateTime = (month < startMonth) || (month == startMonth && dayOfMonth <= startDate) || (month > endMonth)
								|| (month == endMonth && dayOfMonth >= endDate);
					}
				} else if (oh.startDate == null) {
					if (oh.endDate != null) {
						calendar.setTime(oh.endDate);
						int endDate = calendar.get(Calendar.DAY_OF_MONTH);
						int endMonth = calendar.get(Calendar.MONTH);
						adequateTime = month < endMonth || month == endMonth && dayOfMonth <= endDate;
					}
				} else {
					calendar.setTime(oh.startDate);
					int startDate = calendar.get(Calendar.DAY_OF_MONTH);
					int startMonth = calendar.get(Calendar.MONTH);
					adequateTime = month > startMonth || month == startMonth && dayOfMonth >= startDate;
				}
				if (dayCorresponds && adequateTime) {
					if (oh.endHour < 0 && oh.startHour < 0 || oh.endHour == 0 && oh.startHour == 0 && oh.endMinute == 0 && oh.startMinute == 0) {   // this means close! / open! / no schedule
						if (oh.state == 0) {    // close
							result = false;
							availabilityCache2.put(cacheKey, result);
							return result;
						} else if (oh.state == 1) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					if (oh.endHour < 0 && oh.startHour >= 0) {   // endTime not set: compare with our 'enclosed' dayPart: we check it 'enclosed'
						if (oh.state == 0 && (oh.startHour * 60 + oh.startMinute) <= dayPart.startHour * 60) {   // close
							result = false;
							availabilityCache2.put(cacheKey, result);
							return result;
						} else if (oh.state == 1 && (oh.startHour * 60 + oh.startMinute) <= dayPart.endHour * 60) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					if (oh.endHour >= 0 && oh.startHour < 0) { // beginTime not set: compare with our 'enclosed' dayPart: we check it 'enclosed'
						if (oh.state == 0 && (oh.endHour * 60 + oh.endMinute) >= dayPart.endHour * 60) {   // close
							result = false;
							availabilityCache2.put(cacheKey, result);
							return result;
						} else if (oh.state == 1 && (oh.endHour * 60 + oh.endMinute) >= dayPart.startHour * 60) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					if (oh.endHour >= 0 && oh.startHour >= 0) {
						int ohStart = oh.startHour * 60 + oh.startMinute;
						int ohEnd = oh.endHour * 60 + oh.endMinute;
						if (oh.state == 0) {   // close
							// Here a closure must reach at least noon (12 * 60) and, after
							// clamping, span the part plus one hour: for a 9-to-12 part that is
							// (12 - 9 + 1) * 60 = 240 minutes.
							if (ohStart <= dayPart.startHour * 60 && ohEnd >= 12 * 60) {
								if (ohStart <= (dayPart.startHour - 1) * 60) {
									ohStart = (dayPart.startHour - 1) * 60;
								}
								if (ohEnd >= (dayPart.endHour + 1) * 60) {
									ohEnd = (dayPart.endHour + 1) * 60;
								}
								boolean areIntersecting = ohEnd - ohStart >= (dayPart.endHour - dayPart.startHour + 1) * 60;
								if (areIntersecting) {
									result = false;
									availabilityCache2.put(cacheKey, result);
									return result;
								}
							}
						} else if (oh.state == 1 && ohStart <= dayPart.endHour * 60 && ohEnd >= dayPart.startHour * 60) {    // open
							if (ohStart <= (dayPart.startHour - 1) * 60) {
								ohStart = (dayPart.startHour - 1) * 60;
							}
							if (ohEnd >= (dayPart.endHour + 1) * 60) {
								ohEnd = (dayPart.endHour + 1) * 60;
							}
							boolean areIntersecting = ohEnd - ohStart >= 1 * 60;
							if (areIntersecting) {
								result = true;
								availabilityCache2.put(cacheKey, result);
								return result;
							}
						}
					}
				}
				continue;
			}
			// ALL_YEAR entries need only the weekday flag; with both times set, an opening must
			// reach the part's end hour, or run past midnight (start later than end) and start at
			// least an hour before the part.
			if (oh.rangeType == PeriodType.ALL_YEAR) {
				boolean dayCorresponds = false;
				switch (dayOfWeek) {
					case Calendar.MONDAY:
						dayCorresponds = oh.monday == 1;
						break;
					case Calendar.TUESDAY:
						dayCorresponds = oh.tuesday == 1;
						break;
					case Calendar.WEDNESDAY:
						dayCorresponds = oh.wednesday == 1;
						break;
					case Calendar.THURSDAY:
						dayCorresponds = oh.thursday == 1;
						break;
					case Calendar.FRIDAY:
						dayCorresponds = oh.friday == 1;
						break;
					case Calendar.SATURDAY:
						dayCorresponds = oh.saturday == 1;
						break;
					case Calendar.SUNDAY:
						dayCorresponds = oh.sunday == 1;
						break;
				}
				if (oh.state == 1) {
					specificOpenSet = true;
				}
				if (dayCorresponds) {
					if (oh.endHour < 0 && oh.startHour < 0 || oh.endHour == 0 && oh.startHour == 0 && oh.endMinute == 0 && oh.startMinute == 0) {   // this means close! / open! / no schedule
						if (oh.state == 0) {    // close
							result = false;
							return result;
						} else if (oh.state == 1) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					if (oh.endHour < 0 && oh.startHour >= 0) {   // endTime not set: compare with our 'enclosed' dayPart: we check it 'enclosed'
						if (oh.state == 0 && (oh.startHour * 60 + oh.startMinute) <= dayPart.startHour * 60) {   // close
							result = false;
							availabilityCache2.put(cacheKey, result);
							return result;
						} else if (oh.state == 1 && (oh.startHour * 60 + oh.startMinute) <= dayPart.endHour * 60) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					if (oh.endHour >= 0 && oh.startHour < 0) { // beginTime not set: compare with our 'enclosed' dayPart: we check it 'enclosed'
						if (oh.state == 0 && (oh.endHour * 60 + oh.endMinute) >= dayPart.endHour * 60) {   // close
							result = false;
							availabilityCache2.put(cacheKey, result);
							return result;
						} else if (oh.state == 1 && (oh.endHour * 60 + oh.endMinute) >= dayPart.startHour * 60) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					if (oh.endHour >= 0 && oh.startHour >= 0) {
						int ohStart = oh.startHour * 60 + oh.startMinute;
						int ohEnd = oh.endHour * 60 + oh.endMinute;
						if (oh.state == 0) {   // close
							if (ohStart <= dayPart.startHour * 60 && ohEnd >= dayPart.endHour * 60) {
								if (ohStart <= (dayPart.startHour - 1) * 60) {
									ohStart = (dayPart.startHour - 1) * 60;
								}
								if (ohEnd >= (dayPart.endHour + 1) * 60) {
									ohEnd = (dayPart.endHour + 1) * 60;
								}
								boolean areIntersecting = ohEnd - ohStart >= (dayPart.endHour - dayPart.startHour + 1) * 60;
								if (areIntersecting) {
									result = false;
									availabilityCache2.put(cacheKey, result);
									return result;
								}
							}
						} else if (oh.state == 1) {    // open
							if (ohStart <= dayPart.endHour * 60 && ohEnd >= dayPart.endHour * 60) {
								if (ohStart <= (dayPart.startHour - 1) * 60) {
									ohStart = (dayPart.startHour - 1) * 60;
								}
								if (ohEnd >= (dayPart.endHour + 1) * 60) {
									ohEnd = (dayPart.endHour + 1) * 60;
								}
								boolean areIntersecting = ohEnd - ohStart >= 1 * 60;
								if (areIntersecting) {
									result = true;
									availabilityCache2.put(cacheKey, result);
									return result;
								}
							} else if (ohStart > ohEnd) {
								// Example overnight opening 20:00 to 02:00 (1200 and 120) with a
								// 22-to-24 part: 1200 is not later than (22 - 1) * 60 = 1260, so
								// open.
								if (ohStart <= (dayPart.startHour - 1) * 60) {
									result = true;
									availabilityCache2.put(cacheKey, result);
									return result;
								}
							}
						}
					}
				}
			}
		}

		// No rule matched: if any open entry was seen the place counts as closed in this part,
		// otherwise open.
		boolean result = !specificOpenSet;
		availabilityCache2.put(cacheKey, result);
		return result;
	}

	/**
	 * Two POIs are equal when any of these matches: a positive poiId, a positive mtripId, a
	 * positive shareId, or a non-blank localId2 compared ignoring case. Example: poiId 5 on both
	 * sides is enough even when their mtripIds differ.
	 */
	@Override
	public boolean equals(Object poiArg) {
		if (!(poiArg instanceof PointOfInterest)) {
			return false;
		}
		PointOfInterest poi = (PointOfInterest) poiArg;
		if (poiId > 0 && poiId == poi.poiId || mtripId > 0 && mtripId == poi.mtripId ||
				shareId > 0 && shareId == poi.shareId || !AppUtils.isBlank(localId2) &&
				localId2.equalsIgnoreCase(poi.localId2)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return name;
	}

	public final int getId() {
		return poiId;
	}

	/**
	 * Empties only the cache shared by isAvailableOn and isAvailableInRange; isOpenAt answers
	 * stay.
	 */
	public final void clearDateCache() {
		availabilityCache.clear();
	}

	public final String getSubtitle() {
		try {
			// Built once and then returned from pendingName. adrEmpty and municipalityEmpty are
			// true when address or municipality is not blank. Example: address2 "12 Main St",
			// address "Centre", municipality "Town" give "12 Main St<br>Centre - Town"; only
			// address2 and municipality give "12 Main St, Town". With nothing set, null is
			// returned and the next call tries again; an exception stores "".
			if (pendingName != null) {
				return pendingName;
			}
			boolean adrEmpty = !AppUtils.isBlank(address);
			boolean municipalityEmpty = !AppUtils.isBlank(municipality);
			String address2 = AppUtils.isBlank(this.address2 ) ? "" : AppUtils.emptyIfNull(this.address2);
			if (!AppUtils.isBlank(address2)) {
				if (adrEmpty && municipalityEmpty) {
					pendingName = address2 + "<br>" + address + " - " + municipality;
				} else if (adrEmpty) {
					pendingName = address2 + "<br>" + address;
				} else if (municipalityEmpty) {
					pendingName = address2 + ", " + municipality;
				} else {
					pendingName = address2;
				}
			} else {
				if (adrEmpty && municipalityEmpty) {
					pendingName = address + " - " + municipality;
				} else if (adrEmpty) {
					pendingName = address;
				} else if (municipalityEmpty) {
					pendingName = municipality;
				}
			}
		} catch (Exception e) {
			pendingName = "";
			AndroidUtils.reportException(e, false);
		}
		return pendingName;
	}

	public final String getPriceText(Database database, Context context) {
		String priceFmt;
		// Without database or context it returns the cached text, possibly null.
		if (database == null || context == null) {
			return city;
		}
		try {
			if (city != null) {
			return city;
		}
			// Price categories load once, when the list is empty. Each category adds its name; a
			// negative price adds nothing else, a price of 0 adds ": " and the colorized localized
			// Free text, a positive price adds ": " and the price formatted in the current
			// currency, the last two followed by <br>. Example: Adult 12 and Child 0 give "Adult:
			// price<br>Child: Free<br>". No categories leave the cache null.
			if (database != null && alerts.isEmpty()) {
				alerts = PriceCategory.getPriceCategories(database, mtripId);
			}
			Currency2 currentCurrency = Currency2.findByCurrentId(database);
			for (PriceCategory pc : alerts) {
				if (city == null) {
					city = "";
				}
				if (pc.getPrice() < 0) {
					city += pc.getName();
				} else if (pc.getPrice() == 0) {
					city += pc.getName();
					priceFmt = context.getString(R.string.Free);
					city += ": " + OpeningHoursFormatter.colorize(priceFmt, context);
					city += "<br>";
				} else {
					city += pc.getName();
					city += ": " + TripUtils.formatPriceWithConversion(pc.getPrice(), currentCurrency, context, database);
					city += "<br>";
				}
			}
		} catch (Exception e) {
			city = "";
			AndroidUtils.reportException(e, false);
		}
		return city;
	}

	public final CharSequence describe(Database database) {
		// Formats the highest price category price with TripUtils.formatDistance.
		CharSequence cs = TripUtils.formatDistance(PriceCategory.getMaxPrice(database, mtripId), database);
		return cs;
	}

	public final String getOpeningText(Database database, Context context) {
		// Loads hours with no date range when none are cached, returns "" when there are none, and
		// builds the HTML text once into openingTextCache after sorting the entries by
		// OperationHour's natural order.
		loadTrips(database, null, null);
		if (database == null || context == null || operationHours == null) {
			return "";
		}
		boolean opHoursEmpty = operationHours.isEmpty();
		if (opHoursEmpty) {
			return "";
		}
		try {
			if (openingTextCache != null) {
			return openingTextCache;
		}
			StringBuilder sb = new StringBuilder();
			Collections.sort(operationHours);
			String fixedDate = "";
			String onDateStr = "";
			String onPeriodStr = "";
			DateFormat dateFormat = AndroidUtils.getShortDateFormat(database.context);
			String locale = AppPreferences.getCurrentLocale(context).getLanguage();
			for (int i = 0; operationHours != null && i < operationHours.size(); i++) {
				OperationHour operationHour = operationHours.get(i);
				// Open entries are written in sort order: coupons get their valid period without a
				// line break, other subjects their formatted hours followed by <br>.
				boolean isOpen = operationHour.isOpen();
				if (isOpen) {
					if ("coupon".equalsIgnoreCase(subjectType)) {
						sb.append(OpeningHoursFormatter.formatValidPeriod(context, operationHour, locale));
					} else {
					    sb.append(OpeningHoursFormatter.formatOpeningHours(context, operationHour, locale) + "<br>");
					}
					continue;
				}
				if (operationHour.isFreeText()) {
					if (!AppUtils.isBlank(operationHour.freeText)) {
						sb.append(operationHour.freeText);
						sb.append("<br>");
					}
				} else if (!isOpen && operationHour.rangeType == PeriodType.FOR_PERIOD) {
					sb.append(OpeningHoursFormatter.formatOpeningHours(context, operationHour, locale));
					sb.append("<br>");
				} else if (!isOpen && operationHour.rangeType == PeriodType.ON_DATE) {
					Calendar c = Calendar.getInstance();
					c.setTime(operationHour.onDate);
					// dates without hours are listed together as closed days
					if (AppUtils.isBlank(OpeningHoursFormatter.formatTimeRange(database.context, operationHour))) {
						onDateStr += dateFormat.format(operationHour.onDate);
						onDateStr += ", ";
					} else {
						onPeriodStr += OpeningHoursFormatter.formatOpeningHours(context, operationHour, locale);
						onPeriodStr += ", ";
					}
				} else if (!isOpen && operationHour.rangeType == PeriodType.ALL_YEAR) {
					// Closed ALL_YEAR entries are concatenated without separators.
					fixedDate += OpeningHoursFormatter.formatOpeningHours(context, operationHour, locale);
				}
			}
			String newS = sb.toString();
			int idx = newS.lastIndexOf("<br>");
			if (idx != -1 && idx == newS.length() - 1) {
				sb = new StringBuilder(sb.substring(0, idx));
			}
			// Order of the result: open and free-text lines and closed FOR_PERIOD lines, then
			// closed ALL_YEAR text with <br>, then the closed dates with a colorized Closed label,
			// then closed dates that have hours. Example: two closed dates without hours give
			// "date1, date2: Closed".
			if (fixedDate.length() > 0) {
				if (sb.length() > 0) {
					sb.append(fixedDate);
					sb.append("<br>");
				} else {
					sb.append(fixedDate);
					sb.append("<br>");
				}
			}
			// The trailing ", " of each list is cut before use.
			if (onDateStr.length() > 2) {
				onDateStr = onDateStr.substring(0, onDateStr.length() - 2);
			}
			if (onDateStr.length() > 0) {
				sb.append(onDateStr);
				sb.append(": ");
				sb.append(OpeningHoursFormatter.colorize(database.context.getString(R.string.Closed), database.context));
			}
			if (onPeriodStr.length() > 2) {
				onPeriodStr = onPeriodStr.substring(0, onPeriodStr.length() - 2);
			}
			if (onPeriodStr.length() > 0) {
				sb.append(onPeriodStr);
			}
			openingTextCache = sb.toString();
		} catch (Exception e) {
			openingTextCache = "";
			AndroidUtils.reportException(e, opHoursEmpty);
		}
		return openingTextCache;
	}

	public final String getDetailsHtml(TripDao tripDao) {
		if (tripDao == null) {
			return "";
		}
		// Facilities load once from tripDao.getFacilitiesByType for mtripId while the map is
		// empty.
		if (attributes.isEmpty()) {
			attributes = tripDao.getFacilitiesByType(mtripId);
		}
		if (attributes == null || attributes.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		// Each facility type becomes its key in bold in the main color, then its non-blank values
		// joined by ", " on the next line; entries after the first get one extra <br> in front.
		// Example: "Parking" with "Free", "" and "Covered" adds <br>, the styled key, <br>, then
		// "Free, Covered". Order follows the map the dao returns.
		for (Map.Entry<String, ArrayList<String>> entry : attributes.entrySet()) {
			String key = entry.getKey();
			ArrayList<String> values = entry.getValue();
			StringBuilder valuesSb = new StringBuilder();
			for (String value : values) {
				if (!AppUtils.isBlank(value)) {
					valuesSb.append(value);
					valuesSb.append(", ");
				}
			}
			String valuesStr = valuesSb.toString();
			sb.append(i > 0 ? "<br>" : "");
			sb.append("<br>");
			sb.append(WebViewHelper.bold(WebViewHelper.colorText(key,
					AndroidUtils.toHexColor(AndroidUtils.getColorCompat(tripDao.context, R.color.mainColor)))));
			sb.append("<br>");
			// drop the trailing ", " separator
			sb.append(valuesStr.length() >= 2 ? valuesStr.substring(0, valuesStr.length() - 2) : valuesStr);
			i++;
		}
		return sb.toString();
	}

    public int locmarkerId;

    //####################################

    /**
     * Releases the loaded lists and text fields.
     */
    public final void clear() {
        // Drops loaded hours, price categories and facilities and empties the name, description,
        // transport and cached texts; the lists end up null rather than empty.
        if (operationHours != null) {
            operationHours.clear();
            operationHours = null;
        }
        if (alerts != null) {
            alerts.clear();
        }
        alerts = null;
        if (operationHours != null) {
            operationHours.clear();
        }
        operationHours = null;
        if (attributes != null) {
            attributes.clear();
        }
        attributes = null;
        description = null;
        name = null;
        transportInfo = null;
        city = null;
        openingTextCache = null;
    }

    /**
     * @return eg. tel:...
     */
    public final String getPhoneUri() {
        // A null phone gives "tel:null" through string concatenation.
        return "tel:" + phone;
    }

    /**
     * @param userId user id, or a value of 0 or less for none
     * @return true if this document is valid for the given user id or not restricted to any user
     */
    public final boolean matchesKind(int userId) {
        // Example: creatorId 7 with userId 7 is true and with userId 8 false; a creatorId or
        // userId of 0 or less is always true.
        return creatorId <= 0 || userId <= 0 || creatorId == userId;
    }

    //####################################

    // loads the operation hours for this trip id when none are cached yet
    private ArrayList<OperationHour> loadTrips(Database db, Date start, Date end) {
        // Returns the object's own list, not a copy, and queries only while it is empty: start and
        // end take effect on the first load only, and a POI without hours queries again on each
        // call.
        if (operationHours.isEmpty()) {
            operationHours = OperationHour.loadHours(db, mtripId, start, end);
        }
        return operationHours;
    }
}
