package com.velbevik.model;

import android.database.Cursor;
import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import java.util.ArrayList;
import org.mapsforge.geo.GeoCoordinate;

/**
 * A point of interest row, loaded from ZPOI with the main trip's visit data joined in.
 */
public class PointOfInterest extends GeoCoordinate {

	/**
	 * Loads one point of interest with visit fields from the main trip. With neverBeenHere the
	 * earliest visit by day number is used. Otherwise only a visit on the trip's current day
	 * matches, so a point not planned for today gives no row and null.
	 */
	public static PointOfInterest loadVisit(int id, boolean neverBeenHere, Database db) {

		// Negative ids return null without querying.
		if (id < 0) {
			return null;
		}
		PointOfInterest result = null;
		Cursor cursor = null;
		try {
			// The ZVISIT join matches on zidmtrip when it is positive, else on zidshare when it is
			// positive, else on zidlocal. A point with both ids set is matched only by zidmtrip.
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
					.append(SqlFragments.poiJoin("Zpoi.zidmtrip"))
					.append(" WHERE ZPOI.z_pk=" + id)

					.append((neverBeenHere ? " order by ZVISIT.ZDAYNUMBER asc LIMIT 1"
							: " AND ZVISIT.ZDAYNUMBER=ztrip.ZCURRENTDAYNUMBER "));
			cursor = db.rawQuery(getDetails.toString(), (String[]) null);
			// Only the first row is read. The break ends the loop, and with no row the result
			// stays null.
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
				// Both parts are joined only when both are non-blank: "12" and "Main St" give "12
				// Main St". A blank house number or blank street gives the street alone, which may
				// be empty.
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

	public static ArrayList<PointOfInterest> findPopularAttractions(ArrayList<Integer> categories,
			double min, double max, double sqPointOfInterest, Database db) {
		Cursor cursor = null;
		ArrayList<PointOfInterest> result = new ArrayList<PointOfInterest>();
		try {
			String categoryFilter = " zguide.zisselected=1 "
					+ " AND ZPOI.ZISACTIVE=1 "
					+ " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+ " AND ( ";
			// Each category id adds an OR term, so [3, 7] gives "AND (  ZCATEGORY.zidmtrip = 3 OR
			// ZCATEGORY.zidmtrip = 7". The trailing " OR " is cut below, and the ")" at the start
			// of the where clause closes the group.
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
					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY");

			// Keeps active, visible, non-favourite points with no visit in the main trip, not
			// manually deleted and rated 3 or more, most popular first. The vote bounds are
			// exclusive: with min 10, max 100 and sqPointOfInterest 500, counts of 50 and 600
			// pass, while 10, 100 and 300 do not.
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
			// Any failure is reported and the rows read so far are still returned, so the list may
			// be partial but is never null.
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

			// With an empty list no category condition is added and every category qualifies. The
			// filter always ends in " AND ", so the where clause below follows it directly. For
			// [3, 7] the added part is " ( ZCATEGORY.zidmtrip =3 OR ZCATEGORY.zidmtrip =7 ) AND ".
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
					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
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
			// As above, a failure leaves a possibly partial list that is never null.
			AndroidUtils.reportException(t, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return result;
	}

	/**
	 * The cursor must expose "_id" and every column alias read below. These fields are set first
	 * and fillFromCursor runs last.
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
		// Only a stored value of exactly 1 counts as used. Zero, other numbers and null all give
		// false.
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

	public int mtripId;
	public int shareId;
	public String localId2;
	public String reservationCode;
	public String roomType;
	public String comments;
	public String hasYelp2;
	public int categoryId;
	public int subjectId;
	public String symbol;
	public int color;
	public String picture;
	public int poiId;
	public boolean selected;
	public boolean usedInTrip;
	public int numberOfVotes;

	/**
	 * the category of this point of interest.
	 */

	public String categoryName;
	/**
	 * the duration of this point of interest as read from the database.
	 */
	public double duration;
	/**
	 * the name as loaded from the database. only valid if this class is built
	 * from a cursor
	 */
	public String name;

	/**
	 * The rating of this point of interest.
	 */
	public float rating = 1.0f;

	/**
	 * the price range of this poi
	 */
	public int priceRange;

	/**
	 * the street of this poi
	 */
	public String street;
	public String houseNumber;
	public String phone;
	public String address2;
	public int cityAreaId;
	public String homepage;
	public String code;
}
