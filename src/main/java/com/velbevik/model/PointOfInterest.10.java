package com.velbevik.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.view.ItemStore;
import java.util.ArrayList;

public class PointOfInterest extends org.mapsforge.a.a.a_2 {
    public float rating = 1;
    public double duration;
    public String categoryName;
    public int categoryId;
    public boolean usedInTrip, favorite, bookable, isPrivate,reviewable;
    public int numberOfVotes;

    public String picture, phone, email, homepage, municipality, street, houseNo, title, description, name, zip,code;
    public boolean alreadySuggested, selected;
    // POI dbId
    public int poiId;
    public int cityId, subjectId;
    public String localId2;//VOIR AUSSI poiId
    public int userId, mtripId, shareId, cityId2, cityAreaId, priceRange;
    public com.velbevik.dao.entity.PoiPicture[] pictures;
    private boolean fromCruise;

    /**
     * Returns the name of the active POI with this primary key, in the language picked by the
     * joins. It returns an empty string when no active row matches or the query throws.
     */
    public static String loadName(int poiId, com.velbevik.dao.Database database) {
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "ZPOI",
                    " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + com.velbevik.dao.SqlJoins.poiJoin("ZPOI.ZIDMTRIP"),
                    new String[]{
                            com.velbevik.dao.PoiColumns.nameColumn()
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
        boolean saveOk = true;
        try {
            // The city is looked up from the position only when none is set, and this must run
            // before save, which copies cityId2 into the entity. For a city area, the area id goes
            // to cityAreaId and its parent region becomes the city.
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
            // Each &= still runs the save on its right, so the description and picture are written
            // even after an earlier step has failed. The result is true only if every step
            // succeeded.
            saveOk &= save(poi, true, sync, dataBase.context);
            saveOk &= ArticleDescription.saveDescription(poi.description, poi.localId2, dataBase);
            // Picture
            String imageFileName = poi.picture;
            if (persistPhotos && imageFileName != null) {
                // An empty file name is skipped here, so blank is always false when passed to
                // Picture.save.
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
            // Listeners are notified only when every save succeeded. A sync is requested only when
            // the store is also a FragmentActivity.
            if (saveOk && iStore != null) {
                String name = Category.getCategoryName(poi.categoryId, dataBase);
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
     * Copies the model into a dao Poi entity and saves it through DatabaseManager.
     * sendNotification is passed straight to that save.
     */
    public static boolean save(PointOfInterest poi, boolean updateImageStatus, boolean sendNotification, Context context) {
        try {
            com.velbevik.dao.entity.Poi aPoi = new com.velbevik.dao.entity.Poi();

            aPoi.reviewable = poi.reviewable;
            aPoi.fromCruise = poi.fromCruise;

            // Ids are copied only when positive, so zero or negative values leave the entity's own
            // defaults in place.
            if (poi.poiId > 0) {
                aPoi.id = poi.poiId;
            }
            if (poi.mtripId > 0) {
                aPoi.mtripId = poi.mtripId;
            }
            if (poi.shareId > 0) {
                aPoi.shareId = poi.shareId;
            }

            aPoi.isPrivate = poi.isPrivate;
            // A fresh random UUID becomes the local id only when poiId, mtripId and shareId are
            // all zero or negative and localId2 is non-empty. In every other case localId2 is
            // passed through unchanged, even when it is null or empty.
            boolean poiNeedsPersistence = poi.poiId <= 0 && poi.mtripId <= 0 && poi.shareId <= 0 && com.velbevik.tools.AndroidUtils.isNotEmptyText(poi.localId2);
            aPoi.localId = poiNeedsPersistence ? com.velbevik.tools.AppUtils.randomUuid() : poi.localId2;
            if (poi.userId > 0) {
                aPoi.userId = poi.userId;
            }

            double lat = poi.getLatitude();
            double lon = poi.getLongitude();
            aPoi.name = poi.name;
            // Maps 1 to 5 onto the price labels. Zero or any other value is stored as an empty
            // string.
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
            // An existing picture array takes precedence over the single picture file name. If
            // both are absent or blank, no pictures are set.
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
            // A subject id of 900000 is never passed on; it is stored as 0.
            if (aPoi.subject == 900000) {
                aPoi.subject = 0;
            }
            aPoi.categoryId = poi.categoryId;

            aPoi.city = poi.cityId2;
            aPoi.cityAreaId = poi.cityAreaId;
            aPoi.street = poi.street;
            aPoi.homepage = poi.homepage;

            // Returns false when anything above throws. The exception is reported rather than
            // passed to the caller.
            return com.velbevik.dao.DatabaseManager.getInstance(context).save(aPoi, sendNotification);
        } catch (Throwable e) {
            com.velbevik.tools.AndroidUtils.reportException(e, false);
            return false;
        }
    }

    public static ArrayList<PointOfInterest> loadGeniusFavorites(com.velbevik.dao.Database database) {
        ArrayList<PointOfInterest> favoris = new ArrayList<PointOfInterest>();
        Cursor cursor = null;
        try {
            // The join to ZVISIT on the main trip matches by mtrip id when it is positive,
            // otherwise by share id when it is positive, otherwise by local id. The "zvisit.z_pk
            // is null" filter then keeps only favorites not yet in that trip.
            cursor = database.query(
                    "zguide",
                    " left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                            + com.velbevik.dao.SqlJoins.subjectJoin("zsubject.zidmtrip")
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + com.velbevik.dao.SqlJoins.categoryJoin("ZPOI.ZCATEGORY"),
                    com.velbevik.dao.PoiColumns.listColumns,
                    "zguide.zisselected=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) AND ( ( ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 ) OR ( zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1  ))  AND zvisit.z_pk is null ",
                    new String[]{}, null);
            // An error part-way through is reported and the rows read so far are still returned.
            // The result is never null.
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

    // Builds a summary item from a row selected with PoiColumns.listColumns
    private static PointOfInterest fromCursor2(Cursor cursor) {
        PointOfInterest item = new PointOfInterest(
                cursor.getInt(cursor
                        .getColumnIndex(BaseColumns._ID)));
        // These aliases must exist in PoiColumns.listColumns, which every caller here selects.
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
     * Returns active favorites of the selected guide that are flagged for genius favorites by
     * subject or category. Rows marked as manually deleted from the trip are left out, and a null
     * flag counts as not deleted.
     */
    public static ArrayList<PointOfInterest> loadGeniusSubjectFavorites(com.velbevik.dao.Database database) {
        ArrayList<PointOfInterest> poiGenius = new ArrayList<PointOfInterest>();
        Cursor cursor = null;
        try {
            // Unlike loadGeniusFavorites, this query has no ZVISIT join and no ZHIDDEN filter.
            // Favorites already in the main trip and hidden ones are therefore returned too.
            cursor = database.query(
                    "zguide",
                    " left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + com.velbevik.dao.SqlJoins.categoryJoin("ZPOI.ZCATEGORY")
                            + " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF ",
                    com.velbevik.dao.PoiColumns.listColumns,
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
     * Returns active, visible POIs in the given categories that are neither favorites nor already
     * in the main trip, highest rated first.
     */
    public static ArrayList<PointOfInterest> loadTopRatedInCategories(ArrayList<Integer> categoryIds, double mean, double mean2,com.velbevik.dao.Database database) {
        PointOfInterest.class.getName();
        new com.velbevik.tools.Diagnostics();
        ArrayList<PointOfInterest> poiList = new ArrayList<PointOfInterest>();
        Cursor cursor = null;
        try{
            String selection = " zguide.zisselected=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ( ";
            // Each id adds an OR term. For ids [3, 7] the group becomes "( ZCATEGORY.zidmtrip = 3
            // OR ZCATEGORY.zidmtrip = 7 )" once the trailing " OR " is cut below.
            for (int catId : categoryIds) {
                selection += " ZCATEGORY.zidmtrip = " + catId + " OR ";
            }
            if (categoryIds.size() > 0) {
                // drop the trailing " OR "
                selection = selection.substring(0, selection.lastIndexOf(" OR "));
            }
            // mean and mean2 are inclusive bounds on the vote count and are appended as doubles,
            // so 10 becomes "10.0". A null favorite flag counts as not favorite, and only ratings
            // of 3 or more are kept.
            selection += ") AND zvisit.z_pk is null AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL)  AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) AND ZA_ZRATING >= 3 AND ZA_ZNUMBEROFVOTES>= " + mean + " AND ZA_ZNUMBEROFVOTES <= " + mean2;
            cursor = database.query(
                    "zguide",
                    " left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + com.velbevik.dao.SqlJoins.categoryJoin("ZPOI.ZCATEGORY")
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ",
                    com.velbevik.dao.PoiColumns.listColumns, selection,
                    new String[]{}, " ZPOI.ZRATING DESC");
            // If the query fails, the error is reported and an empty or partial list is returned.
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

}
