package com.velbevik.model;

import android.database.Cursor;

import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.net.ImageUrls;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;

import org.json.JSONArray;

/**
 * A point of interest whose public fields mirror ZPOI columns and their joined category, subject,
 * city and description rows. The defaults below apply only until a query fills the object.
 */
public class PointOfInterest extends org.mapsforge.geo.GeoCoordinate {

    public int poiId;
    public int mtripId;
    public String description;
    public String picture;
    public String phone;
    public String name;
    public String email;
    public String zip;
    public String street;
    public String homepage;
    public String houseNumber;
    public String fax;
    public String code;
    public int categoryId;
    public int cityAreaId;
    public String municipality;
    public int numberOfVotes = 0;
    public int subjectId;
    public int cityId;
    public int cityId3;
    public int shareId;

    public float rating = 1.0F;
    public String localId;
    public int cityId2;
    public String categoryName;

    public boolean usedInTrip;
    public boolean manuallyDeleted;
    public boolean isPrivate;
    public boolean favorite;
    public boolean alreadySuggested;
    public boolean selected;


	/**
	 * Appends one JSON object per matching POI to pois. Any error is reported and swallowed, so
	 * the array may hold only the rows read before the failure.
	 */
	public static void fillJsonArray(JSONArray pois, final Database db) {
        Cursor csr = null;
        try {
            // The WHERE clause keeps only POIs with zidmtrip 0 that belong to the selected guide's
            // city and have a subject. A shared POI (zidShare > 0) is included only if it was
            // updated after it was shared. Rows are grouped by Z_PK so that join fan-out yields
            // one object per POI.
            csr = db.query(
                    "ZPOI",
                    //joins, picture
                    " left join zguide on zguide.zisselected=1 "
                            + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFragments.cityAreaClause("ZPOI.zcityarea")
                            + SqlFragments.cityClause("ZPOI.ZCITY")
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
            // The cursor is checked for null here because a failed query is not guaranteed to
            // throw.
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
				// A flag is true only when the stored value is exactly 1. Null or any other value
				// reads as false.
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


				// A POI with no city (0 or less) takes its city id from the selected bounding box,
				// or 1 if none is selected. The box is loaded again for each such row.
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
				poi.categoryId = csr.getInt(csr.getColumnIndex("ZCATEGORY_ZIDMTRIP"));

				pois.put(poi.toJson());
				
			}

        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        } finally {
            // Runs on success and on failure, so the cursor is never left open by this method.
            AndroidUtils.closeCursor(csr);
        }
    }

    /**
     * Returns an open cursor that the caller must close, or null if the query throws. Rows are
     * restricted to cities whose SKU is null, 0 or equal to sku, and to POIs that are not already
     * suggested, have zidmtrip 0 or null, and are not private. In each test null counts the same
     * as 0.
     */
    public static Cursor queryPoisBySku(String sku, final Database db) {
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
							+SqlFragments.cityFilter("zpoi.zcity")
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
	 * Lists the distinct municipalities of active, non-hidden POIs in the selected guide, sorted
	 * ascending. A null ZHIDDEN counts as not hidden. A null municipality is shown as the
	 * localized "none" string, so all such POIs collapse into one entry. Exceptions are not caught
	 * here, and the caller owns the returned cursor.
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
				" zguide.zisselected=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "+ SqlFragments.subjectFilter(subjectId, "ZPOI.zsubject"), new String[0],
				//order by
				" ZPOI.ZMUNICIPALITY asc ",
				false
		);
	}

	/**
	 * Returns {subject id, Z_PK} for the first active POI with this zidmtrip. Returns null for a
	 * negative id, for no match, or on error. An id of 0 is still queried.
	 */
	public static Integer[] findSubjectIds(final Database db, int poiId) {
		if (poiId < 0) {
			return null;
		}
		Cursor c = null;
		try {
			c = db.query(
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
		if (poiId < 0) {
			return null;
		}
		Cursor c = null;
		try {
			c = db.query(" SELECT  ZPICTURE.ZIDMTRIP, zpicture.zimagefilename FROM ZPOI "
					+ " LEFT JOIN zpicture ON zpicture.zidmtrip=zpoi.zpicture"
					+ " WHERE  ZPOI.zidmtrip=" + poiId, (String[]) null);
			// The join is a LEFT JOIN, so a POI with no picture row still returns a row with null
			// picture columns.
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
     * True only when a POI with this zidmtrip exists and its subject type is 'coupon'. A
     * non-positive id returns false without querying, and errors also return false.
     */
    public static boolean isCouponSubject(final Database db, int poiId) {
        Cursor c = null;
        if (poiId <= 0) {
            AndroidUtils.closeCursor(c);
            return false;
        }
        try {
            c = db.query(
                    "SELECT zsubject.ztype FROM ZPOI"
                            + " LEFT JOIN zsubject ON zsubject.zidmtrip=ZPOI.zsubject"
                            + " WHERE ZPOI.zidmtrip=" + poiId
                            + " AND zsubject.ztype = 'coupon' ", (String[]) null
                    );
            if (c == null) {
                return false;
            }
            // Any returned row means a match, because the type test is in the WHERE clause.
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
}
