package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;
import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
import org.mapsforge.geo.GeoCoordinate;

public class PointOfInterest extends GeoCoordinate {

	public int poiId;

	public String code;

	public String title;

	public String remark;

	public String homepage;

	public float rating = 1;

	public int cityAreaId;

	public boolean selected;

	public boolean flagged;

	public int color;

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
		// Both neighbouring visits are required. If either lookup returns null, queryPoisInBounds
		// returns null instead of searching around only one side.
		GeoCoordinate startPosition = findVisitPoint(db, true);
		GeoCoordinate endPosition = findVisitPoint(db, false);
		return queryPoisInBounds(db, filter, subjectPk, startPosition, endPosition, sortField, sortAscending, blueDot);
	}

	private static Cursor queryPoisInBounds(Database db, String filter, int subjectPk, GeoCoordinate referencePoint1,
			GeoCoordinate referencePoint2, String sortField, boolean sortAscending, GeoCoordinate blueDot) {
		Cursor cursor = null;
		// A missing neighbour on the current day gives callers a null cursor, not an empty one.
		if (referencePoint1 == null || referencePoint2 == null) return cursor;
		try {
			// Each reference point gets its own box built with 500.0. A POI qualifies if it lies
			// in either box.
			BoundingBox boundingBox1 = MapUtils.boundingBoxAround(referencePoint1, 500.0);
			BoundingBox boundingBox2 = MapUtils.boundingBoxAround(referencePoint2, 500.0);
			String[] columns = TripQueries.poiUsedInTripColumns;
			// The final ZVISIT join matches a visit by the POI's own id, then its share id, then
			// its local id. Each is tried only when the one before is not positive. findVisitPoint
			// and findCurrentPoi use the same precedence, so keep all three in step.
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
						+ SqlFragments.zidmtripQueryJoin("ZPOI.ZIDMTRIP")
						+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
						+ SqlFragments.categoryQueryJoin("ZPOI.ZCATEGORY")
						+ SqlFragments.cityAreaQueryJoin("ZPOI.ZCITYAREA")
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
			// Here the subject clause is always added. queryNearbyPois drops it when subjectPk is
			// not positive.
			selection.append(" zguide.zisselected=1 ").append(" AND zsubject.zidmtrip =").append(subjectPk)
			.append(" AND zpoi.zsubject=zsubject.zidmtrip ")
			.append(" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
			.append(" AND  ZA_ZUSEDINTRIP!=1 ")
			.append(Category.emptyClause(true)).append(AppUtils.isBlank(filter) ? "" : " AND " + SqlFragments.subjectFilter(filter))
			.append(" and zcategory.ZISSELECTED=1 ")
			.append(" AND ( ");
			// Both boxes sit inside one parenthesised OR group, so every AND condition above
			// applies to either box.
			selection.append(" (ZPOI.ZLATITUDE BETWEEN ").append(boundingBox1.minLatitude).append(" AND ").append(boundingBox1.maxLatitude)
			.append(" AND ZPOI.zlongitude BETWEEN ").append(boundingBox1.minLongitude).append(" AND ").append(boundingBox1.maxLongitude).append(")");
			selection.append(" OR ");
			selection.append("  ( ZPOI.ZLATITUDE BETWEEN ").append(boundingBox2.minLatitude).append(" AND ").append(boundingBox2.maxLatitude)
			.append(" AND ZPOI.zlongitude BETWEEN ").append(boundingBox2.minLongitude).append(" AND ").append(boundingBox2.maxLongitude).append(")");
			selection.append(" ) ");
			// The order clause is appended to the selection text itself, so it has to stay after
			// every condition.
			selection.append(TripQueries.orderClauseWithDistance(sortField, blueDot, sortAscending, db.context.getString(R.string.Others)));
			cursor = db.query("zsubject", tables,
					columns, selection.toString(), new String[0], null);
		} catch (Throwable t) {
			// Failures are reported without rethrowing, and the method returns null.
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
			// With firstPoint, only period positions below the current period's position count,
			// sorted descending. Otherwise only positions above count, sorted ascending. Either
			// way the row kept is the visit nearest the current period. Example: current position
			// 3 and visits at positions 1, 2, 4 and 5 give position 2 for firstPoint and 4
			// otherwise. Within one position, zorderinperiod follows the same direction. A city
			// with no positive guide falls back to the guide of type 'app'.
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
			// An empty result leaves position null. Column 0 is latitude and column 1 is
			// longitude, matching the SELECT order.
			if ((c = db.rawQuery(sql, (String[]) null)) != null && c.moveToFirst()) {
				position = new GeoCoordinate(c.getDouble(0), c.getDouble(1));
			}
		} catch (Exception t) {
			AndroidUtils.reportException(t, false);
		} finally {
			// The cursor is closed on every path, including after an exception.
			AndroidUtils.closeCursor(c);
		}
		return position;
	}

	public static Cursor queryNearbyPois(Database db, String filter, int subjectPk, String sortField) {
		try {
			String tables;
			String[] columns;
			String selection;
			// With no accommodation visit on the current day there is nothing to search around, so
			// the caller gets null.
			PointOfInterest startPoint = findCurrentPoi(db);
			if (startPoint == null) return null;
			// The box size comes from the zoomLevel setting rather than the fixed 500.0 used for
			// the visit search.
			BoundingBox boundingBox = MapUtils.boundingBoxAround(startPoint,
					SettingsManager.fromContext(db.context).zoomLevel);
			if (boundingBox == null) return null;
			// The distance column is measured from the accommodation point, which is also the
			// reference for ordering below.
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
						+ SqlFragments.categoryQueryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaQueryJoin("ZPOI.ZCITYAREA")
						+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
						+ SqlFragments.zidmtripQueryJoin("ZPOI.ZIDMTRIP")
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
					.append(AppUtils.isBlank(filter) ? "" : " AND " + SqlFragments.subjectFilter(filter))
					.append(startPoint.poiId > 0 ? " AND ZPOI.z_pk!=" + startPoint.poiId  : "")
					.append(" and zcategory.ZISSELECTED=1 ")
					.append(Category.emptyClause(true))
					.append(subjectPk > 0 ? " AND zsubject.zidmtrip = " + subjectPk : "")
					.append(" AND ( ")
					.append(" (ZPOI.ZLATITUDE BETWEEN ").append(boundingBox.minLatitude).append(" AND ").append(boundingBox.maxLatitude)
					.append(" AND ZPOI.zlongitude BETWEEN ").append(boundingBox.minLongitude).append(" AND ").append(boundingBox.maxLongitude).append(")")
					.append(" ) ");
			// Results are always ordered ascending, relative to the accommodation point.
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
		PointOfInterest poi = null;
		Cursor c = null;
		try {
			// Only visits on the current day whose period type is accommodation count, and LIMIT 1
			// keeps a single one. The active and not-hidden tests sit in the ZPOI join, so a visit
			// whose POI fails them still yields a row with null ZPOI columns.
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
				// A null _id from that join reads as 0, which queryNearbyPois treats as no POI to
				// exclude.
				poi = new PointOfInterest(c.getInt(c.getColumnIndex("_id")));
				poi.setLatitude(c.getDouble(c.getColumnIndex("ZA_ZLATITUDE")));
				poi.setLongitude(c.getDouble(c.getColumnIndex("ZA_ZLONGITUDE")));
			}
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		} finally {
			// The cursor is closed even when reading it throws.
			AndroidUtils.closeCursor(c);
		}
		return poi;
	}

}
