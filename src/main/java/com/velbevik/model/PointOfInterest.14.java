package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;
import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.ItemStore;

/**
 * A row of ZPOI with the fields the map and lists show; the static helpers read and write ZPOI and
 * the ZVISIT rows that point to it.
 */
public class PointOfInterest extends org.mapsforge.geo.GeoCoordinate {

	public String name;
	public String homepage;
	public String symbol;
	public int subjectId;

	public int poiId;
	public boolean flagged;
	public boolean selected;
	public float rating = 1.0f;
	public int cityAreaId;

	public int color;

	/**
	 * Returns the display name of the POI whose zidmtrip is id, or null when there is no row or
	 * the query fails.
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
	 * Looks the POI up by z_pk, not zidmtrip; a negative id, a missing row or any error gives
	 * null.
	 */
	public static PointOfInterest loadById(int id, TripDao db) {
		PointOfInterest pointOfInterest = null;

		if (id < 0) {
			return null;
		}
		Cursor c = null;

		try {
			c = db.queryWithJoins("ZPOI", " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP") + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ",
					new String[] { "ZPOI.z_pk", "ZPOI.zlatitude", "ZPOI.zlongitude", "zsubject.zidmtrip AS ZSUBJECT_ZIDMTRIP", TripQueries.poiNameColumn(), "ZPOI.zrating", "ZPOI.zname", "ZCATEGORY.ZIDMTRIP",
							"ZPOI.ZSUBJECT AS ZA_ZSUBJECT", "ZSubject.ZCOLOR", "zsubject.ZSYMBOL" }, " ZPOI.z_pk=" + id + " LIMIT 1", new String[0], null);

			if (c != null) {

				if (c.moveToFirst()) {
					// The indices follow the projection order above, so adding or moving a column
					// means renumbering these reads.
					pointOfInterest = new PointOfInterest(c.getInt(0));
					pointOfInterest.setLatitude(c.getDouble(1));
					pointOfInterest.setLongitude(c.getDouble(2));
					pointOfInterest.name = c.getString(4);
					pointOfInterest.rating = c.getFloat(5);
					// Index 7 is ZCATEGORY.ZIDMTRIP, used when no subject joins.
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
	 * Reads the columns by their aliases ZSUBJECT_ZIDMTRIP and ZA_ZSUBJECT, so the cursor's
	 * projection must include both; returns -1 on error.
	 */
	public static int resolveSubjectId(Cursor cursor, int categoryId, TripDao tripDao) {
		PointOfInterest.class.getName();
		new Diagnostics();
		int result = -1;
		try {
			int subjectId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
			if (subjectId <= 0) {
				// no subject joined: fall back to the category's subject
				result = tripDao.findIdInTable(Category.getSubjectId(String.valueOf(categoryId), tripDao), "zsubject");
				if (result > 0) {
					result = cursor.getInt(cursor.getColumnIndex("ZA_ZSUBJECT"));
				}
				if (result > 0) {
					result = 900000;
				}
			} else {
				// A positive joined subject id is used as it stands.
				result = subjectId;
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
			return -1;
		}
		return result;

	}

	public static boolean setUsedInTrip(int z_pk, boolean usedInTrip, Database tripDao) {
		boolean flag = false;
		Cursor cursor = null;
		try {
			ContentValues values = new ContentValues();
			// A visit matches this POI through the first reference it carries: ZPOI against the
			// POI's zidmtrip, else zpoiidshare against zidshare, else zpoiidlocal against
			// zidlocal.
			String whereCondition = " case WHEN ZVISIT.ZPOI>0  then (select zidmtrip from zpoi where z_pk= " + z_pk + ") = ZVISIT.ZPOI " + " ELSE  case WHEN ZVISIT.zpoiidshare>0  then"
					+ " (select zidshare from zpoi where z_pk= " + z_pk + ") = ZVISIT.zpoiidshare " + " ELSE (select zidlocal from zpoi where z_pk= " + z_pk + ") = ZVISIT.zpoiidlocal "
					+ " END " + " END ";

			// An aggregate with no GROUP BY always yields one row, 0 or 1, so flag turns false
			// only when the cursor is null or the update changes no row.
			cursor = tripDao.rawQuery(" SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM zvisit WHERE " + whereCondition + " LIMIT 1 ", (String[]) null);

			if (cursor != null) {
				flag = cursor.moveToFirst();
				if (flag) {
					values.put("ZUSEDINTRIP", Integer.valueOf(cursor.getInt(0)));
					// ZMANUALLYDELETEDFROMTRIP is only ever set here, and only to 1; passing false
					// leaves its current value.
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

	public static boolean setUsedInTripByZid(int zid, Database tripDao) {

		boolean flag = false;
		Cursor cursor = null;
		try {

			ContentValues values = new ContentValues();

			// Same matching as setUsedInTrip, but the POI is given by zidmtrip, so ZVISIT.ZPOI is
			// compared to zid directly; this never touches ZMANUALLYDELETEDFROMTRIP.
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
	 * Replaces the visits on each day of a range with this POI; returns false without writing when
	 * a day is not positive or poiId is negative.
	 */
	public static boolean checkAllVisits(int poiId, int startDay, int endDay, TripDao db) {
		try {
			if (endDay > 0 && startDay > 0 && poiId >= 0) {
				boolean res = true;
				int i = 0;
				int end = endDay;
				// A range longer than one step drops its last day: 2..5 writes days 2, 3 and 4,
				// while 3..4 writes both 3 and 4.
				if (end - startDay > 1) {
					end = end - 1;
				}
				Trip MainTrip = Trip.loadMainTrip(db);
				int tripId = MainTrip.id;
				int accommodationsId = PeriodTypeQueries.getAccommodationPeriodTypeId(db);
				// A range wider than the main trip's day count returns false before anything is
				// deleted.
				if (end - startDay > MainTrip.computeDays()) {
					return false;
				} else if (startDay == end) {
					deleteVisit(startDay, accommodationsId, tripId, db);
					res = TripVisit.addVisitAfterLast(poiId, startDay, accommodationsId, tripId, null, db);
				} else {
					for (i = startDay - 1; i <= end - 1; i++) {
						deleteVisit(i + 1, accommodationsId, tripId, db);
						// The non-short-circuit & keeps writing the remaining days after one
						// insert fails; the result is still false.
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
			// Runs on every return, including the early false ones, so cached trip data is
			// reloaded after any change.
			Trip.clearCache();
		}
	}

	/**
	 * Deletes the visits of one day, period type and trip that pass the creator filter for the
	 * current user; false on error.
	 */
	private static boolean deleteVisit(int day, int PriodId, int tripId, Database dao) {

		boolean ret = false;
		try {

			String filter =
					" zperiodType=" + PriodId + " AND zdaynumber=" + day + " AND ztrip=" + tripId + " AND "
							+ TripVisit.creatorFilterClause(AppPreferences.getUserId(dao.context));
			ret = dao.delete("zvisit", filter);
			// Called whether or not any row was deleted.
			Trip.touchSelectedGuideTrips(dao);
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		}
		return ret;
	}

	public static boolean checkAllVisitsWithView(int poiId, ItemStore itemStore, TripDao tripDao) {
		try {
			boolean result = true;
			Trip trip = Trip.loadMainTrip(tripDao);
			int tripId = trip.id;
			int AccommodationsId = PeriodTypeQueries.getAccommodationPeriodTypeId(tripDao);
			// duration is a double, so a fractional length rounds up: 2.5 gives days 1, 2 and 3.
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

	public static PointOfInterest loadDefault(TripDao dao) {
		PointOfInterest pointOfInterest = loadAccommodation(-1, -1, true, dao);
		return pointOfInterest;
	}

	/**
	 * True when the selected guide has at least one active, non-hidden favorite POI that was not
	 * manually deleted from the trip and whose subject or category is flagged ZIS_IN_GENIUS_FAV or
	 * ZIS_IN_GENIUS; false on error.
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
				// LIMIT 1 keeps the count at 0 or 1, so only existence is checked.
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
	 * Maps a z_pk to its zidmtrip through a bound parameter; 0 when no row matches or the query
	 * fails.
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

}
