package com.velbevik.model;

import android.database.Cursor;
import android.location.Location;
import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.GuideDatabase;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import java.util.ArrayList;

/**
 * A map point that also carries a POI id and a selection flag. The static methods build cursors
 * over active, non-hidden POIs of selected guides, joining from zsubject down to zpoi.
 */
public class PointOfInterest extends org.mapsforge.geo.GeoCoordinate {
	public int poiId;
	public boolean selected;

	/**
	 * Returns null, never throws, when building or running the query fails, so callers must check
	 * the cursor. subjectId is appended as a bare int. Both branches apply the same conditions in
	 * a different order, so a change to one condition must be made in both.
	 */
	public static Cursor querySubjects(Database database, String whereClause,
									   int subjectId, ArrayList<Integer> subjectIds, String sortBy) {
		try {
			// LANGUAGEDEFAULT is the guide's default language item. If that item has no language,
			// it falls back to the default of the first 'app' guide. LANGUAGE is the flagged user
			// language when one matches a code in the guide's language config, and LANGUAGEDEFAULT
			// otherwise. The zmodeltag join matches on the share id when ZMODELIDSHARE>0 and on
			// the mtrip id otherwise. The aliases CITY, TOPOIRELATION and zmodeltag are referenced
			// by the where clauses below and must keep their names.
			String tables = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
					+ SqlFragments.poiIdJoin("ZPOI.ZIDMTRIP")
					+ " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  left join zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0  THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare  ELSE zmodeltag.zmodelid=zpoi.zidmtrip  END  )  AND zmodeltag.zmodeltype='poi' ";

			// the ids themselves are not used, only whether any are given
			if (subjectIds != null && !subjectIds.isEmpty()) {
				// The tag must equal the value chosen by the first active zancillary row with id 4
				// or 55. If no such row is active, the subquery yields NULL and no POI matches. A
				// POI passes only if a related POI in the same city belongs to subjectId and is
				// active and not hidden.
				String where = new StringBuilder(" zguide.zisselected=1 AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject=")
						.append(subjectId).append(" AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 ) ")
						.append(SqlFragments.visitFilter(false))
						.append(!AppUtils.isEmpty(whereClause) ? " AND " + SqlFragments.searchFilter(whereClause) : "").toString();
				return database.query("zsubject", tables, TripQueries.poiPriceColumns,
						where + TripQueries.orderClauseWithDistance(sortBy, null, true, database.context.getString(R.string.Others)),
						new String[0], null);
			}

			String where = new StringBuilder(" zguide.zisselected=1 AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject=")
					.append(subjectId)
					.append(" AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 )  AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) ")
					.append(SqlFragments.visitFilter(false))
					.append(!AppUtils.isEmpty(whereClause) ? " AND " + SqlFragments.searchFilter(whereClause) : "").toString();
			return database.query("zsubject", tables, TripQueries.poiPriceColumns,
					where + TripQueries.orderClauseWithDistance(sortBy, null, true, database.context.getString(R.string.Others)),
					new String[0], null);
		} catch (Throwable t) {
			// Any failure, including one from the helpers, is reported without rethrowing.
			AndroidUtils.reportException(t, false);
			return null;
		}
	}

	/**
	 * A positive tagId is matched directly. Otherwise the zancillary subquery supplies the tag. A
	 * POI passes if either its mtrip-id tag row or its share-id tag row matches. subType 900011
	 * keeps only POIs with ZGEOFENCE_POSITION>0 in subjects selected by the user. subType 900001
	 * is passed on to visitFilter as true. Returns null on failure.
	 */
	public static Cursor queryPoisByLocation(Database database, String whereClause, int subType, int tagId,
											 String sortById, Location mapCenterLocation, boolean getAll) {
		Cursor returnCursor;
		try {
			String[] columns;
			String orderBy;
			// With a map centre, a distance column is added and the sort can use it. Without one,
			// the plain order clause is used.
			if (mapCenterLocation != null) {
				org.mapsforge.geo.GeoCoordinate currentLocation = new org.mapsforge.geo.GeoCoordinate(mapCenterLocation);
				columns = TripQueries.concatColumns(TripQueries
						.withDistanceColumn(currentLocation, TripQueries.poiMinPriceColumns), new String[0]);
				orderBy = TripQueries.orderClauseWithDistance(sortById, currentLocation, true,
						database.context.getString(R.string.Others));
			} else {
				columns = TripQueries.poiMinPriceColumns;
				orderBy = TripQueries.orderClause(sortById, database.context.getString(R.string.Others));
			}

			// The one-to-many joins (prices, pictures, tags) repeat a POI, so rows are grouped per
			// _id unless the order text already groups. Only a lowercase "group by" is detected.
			String groupedOrderBy = !orderBy.contains("group by") ? " GROUP BY _id " + orderBy : orderBy;

			returnCursor = database.query("zsubject",
					" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ztrip ON ztrip.zismain=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
							+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
							+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " + SqlFragments.poiIdJoin("ZPOI.ZIDMTRIP")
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
							.append(TagClause.filter(true)).append(SqlFragments.visitFilter(subType == 900001))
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
	 * Returns at most 10 grouped POIs, each with its lowest price category as ZA_ZPRICECAT and its
	 * booking id. Returns null on failure. ZVISIT matches on the mtrip id when it is positive,
	 * else on the share id, else on the local id.
	 */
	public static Cursor queryBookingPrices(GuideDatabase database) {
		try {
			String[] projection = TripQueries.concatColumns(TripQueries.poiUsedInTripColumns,
					"min(zpoipricecategory.zprice) AS ZA_ZPRICECAT",
					"ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID", "ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP");
			String tables = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.poiIdJoin("ZPOI.ZIDMTRIP") + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  LEFT JOIN ZMODELTRAVELTAG ON  ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' ";

			// Element 0 is the sort id. Element 1 must parse as an int: otherwise the
			// NumberFormatException is caught below and the method returns null.
			Object[] sortByTypeAndId = database.getSortKeyInfo();
			String sortById = sortByTypeAndId[0].toString();
			String others = database.context.getString(R.string.Others);
			// the sort type is parsed but not used here
			Integer.valueOf(sortByTypeAndId[1].toString()).intValue();

			String orderBy = TripQueries.orderClause(sortById, others).trim();
			// orderBy is trimmed first, so startsWith sees a leading "group by". The grouping per
			// _id is what makes min() a per-POI price.
			String groupedOrderBy = !orderBy.startsWith("group by") ? "group by _id " + orderBy : orderBy;

			// LIMIT goes after the group and order text because it must end the statement.
			return database.query("zsubject", tables, projection,
					" zguide.zisselected=1 AND ZPOI.zsubject=zsubject.zidmtrip  AND zsubject.zisactive=1 AND zsubject.ztype = 'tour' "
							+ SqlFragments.visitFilter(false) + " AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 " + groupedOrderBy
							+ " LIMIT 10", new String[0], null);
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return null;
		}
	}
}
