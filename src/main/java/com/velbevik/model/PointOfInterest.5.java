package com.velbevik.model;
import android.database.Cursor;
import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Point of interest.
 */
public class PointOfInterest extends org.mapsforge.geo.GeoCoordinate
{
	/* ---------------------------------------------------------------------------------------------
	 * Fields.
	 * ------------------------------------------------------------------------------------------- */

	public int poiId;
	/**
	 * loadTourPois fills this from zpoi.zidmtrip; loadCouponPois leaves it 0.
	 */
	public int mtripId;
	/**
	 * loadTourPois fills this from zpoi.zsubject; loadCouponPois leaves it 0.
	 */
	public int subjectId;
	public int cityAreaId;
	public String name;
	public String title;
	public String picture;
	public String c;
	public int cityId;
	public String homepage;
	public String subjectTranslation;

	public boolean flagged;

	public boolean selected;

	/**
	 * Loads up to four coupon POIs related to the given POI and creates model objects.
	 */
	public static ArrayList<PointOfInterest> loadCouponPois(final Database database, final int poiId)
	{
		// List to return.
		ArrayList<PointOfInterest> result = new ArrayList<PointOfInterest>();

		// Load cursor and convert.
		Cursor cursor = null;

		// Every failure, Errors included, is reported and swallowed, so callers get a possibly
		// partial list and never an exception.
		try
		{
			// The cut-off is the millisecond value of the normalized current date, so
			// ZOPERATIONHOURS.zendDate has to be stored in epoch milliseconds; a null end date
			// counts as still valid.
			Date date = Calendar.getInstance().getTime();
			String query = "";

			// The LANGUAGE join takes rows flagged ZUSERLANGUAGE=1 when such a language's code is
			// in the guide's language configuration, and otherwise the guide's default language;
			// if that default item has no language, the default of the first 'app' guide is used.
			// In the exclusion subquery the compared tag comes from the first active zancillary
			// row with id 4 or 55; when neither is active the subquery is NULL and only tag 202
			// excludes a POI. GROUP BY ZPOI.z_pk collapses the duplicate rows from the one-to-many
			// left joins (tags, pictures, visits, operation hours), so LIMIT 4 counts distinct
			// POIs, highest zpopularityrank first.
			query = query + " SELECT distinct (ZPOI.Z_PK) AS _id, " + SqlFragments.pictureColumn() + " AS ZA_ZPICTURE,"

					+ TripQueries.nameColumns()

					+ "," + TripQueries.subjectTranslationColumn()

					+ " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "

					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")

					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
					+ SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
					+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
					+ SqlFragments.subjectJoin("zsubject.zidmtrip")

					+ " LEFT JOIN zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' WHERE  zsubject.ztype='coupon' AND zguide.zisselected=1 AND zpoi.zsubject=zsubject.zidmtrip AND ZPOIRELATION.ztopoi = "
					+ poiId + " AND (ZOPERATIONHOURS.zendDate >=" + AppUtils.floorToDay(date).getTime()

					// Exclude POIs carrying excluded tags
					+ " OR ZOPERATIONHOURS.zendDate is null) AND ZPOI.zidmtrip not in(select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity=city.zidmtrip  AND (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) ) GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";

			// poiId is an int, so only digits and a possible minus sign reach the SQL text; no
			// selection arguments are passed.
			cursor = database.rawQuery(query, (String[]) null);

			// A null cursor is treated as no rows.
			while (cursor != null && cursor.moveToNext())
			{
				PointOfInterest poi = new PointOfInterest(cursor.getInt(0));
				// getColumnIndex returns -1 when an alias is missing and getString then throws;
				// the catch below then returns the POIs added before that row.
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
			// Closing in finally releases the cursor on success and failure alike; the models keep
			// copied values, not the cursor.
			if(cursor != null)
				cursor.close();
		}

		// Never null; empty when nothing matches or the query fails.
		return result;
	}

	/**
	 * Loads a cursor over up to four tour POIs with a description related to the given POI.
	 */
	public static Cursor loadTourPoiDetails(final Database database, final int poiId)
	{
		String query = "";
		// Non-positive ids return null without querying, so callers must null-check.
		if(poiId <= 0)
			return null;

		try
		{
			// Keeps only POIs whose ZTEXTHTML in the resolved language, matched on LANGUAGE.ZCODE,
			// is non-empty, with an active subject of type 'tour'. Unlike the other queries, the
			// exclusion subquery here is not limited to the guide's city.
			query = query + " SELECT " + TripQueries.columns(TripQueries.TOUR_COLUMNS)

					+ " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "

					+ SqlFragments.poiJoin("ZPOI.ZIDMTRIP")

					+ " left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  WHERE zsubject.zisactive=1 AND zsubject.ztype='tour' AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != '' AND ZPOIRELATION.ztopoi ="
					+ poiId

					// Exclude POIs carrying excluded tags
					+ " AND ZPOI.zidmtrip not in ( select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202)) GROUP BY ZPOI.z_pk  order by ZPOI.zpopularityrank DESC  LIMIT 4";

			// The caller owns the returned cursor and must close it.
			return database.rawQuery(query, (String[]) null);
		}
		catch(Throwable t)
		{
			AndroidUtils.reportException(t, false);
		}
		// null here means the query failed, as opposed to the invalid-id return above.
		return null;
	}

	/**
	 * Queries up to four current coupon POIs related to the given POI.
	 */
	public static Cursor queryCoupons(final Database database, final int poiId)
	{
		if(poiId <= 0)
			return null;

		try
		{
			// Same cut-off as loadCouponPois: an end date on or after the normalized current time
			// in milliseconds, or no end date.
			Date date = Calendar.getInstance().getTime();
			String query = "";
			// Unlike loadCouponPois, there is no zguide.zisselected condition and the subject join
			// is keyed on zpoi.zsubject, so coupons are not limited to selected guides.
			query = query + " SELECT " + TripQueries.columns(TripQueries.COUPON_COLUMNS) + " FROM zsubject "

			+ " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "

					+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
					+ SqlFragments.poiJoin("zpoi.zidmtrip")
					+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
					+ SqlFragments.subjectJoin("zpoi.zsubject")
					+ " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"

					+ " WHERE  zsubject.ztype='coupon' AND zpoi.zsubject=zsubject.zidmtrip AND ZPOIRELATION.ztopoi ="
					+ poiId + " AND (ZOPERATIONHOURS.zendDate >=" + AppUtils.floorToDay(date).getTime()

					// Exclude POIs carrying excluded tags
					+ " OR ZOPERATIONHOURS.zendDate is null) AND ZPOI.zidmtrip not in ( select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity=city.zidmtrip  AND ( zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) ) GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";
			// The caller owns the returned cursor and must close it; null comes back on failure or
			// for a non-positive id.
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
		ArrayList<PointOfInterest> models = new ArrayList<PointOfInterest>();

		Cursor cursor = null;

		try
		{
			String query = "";
			// Same language, exclusion and grouping rules as loadCouponPois, plus the non-empty
			// description filter; there is no positive-id check, so an id of 0 or less just runs
			// the query.
			query = query + " SELECT distinct (ZPOI.Z_PK) AS _id, " + SqlFragments.pictureColumn() + " AS ZA_ZPICTURE," +

					TripQueries.nameColumns()

					+ ",zpoi.zidmtrip ,zpoi.zsubject  FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "

					+ SqlFragments.poiJoin("ZPOI.ZIDMTRIP")

					+ " left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' WHERE  zguide.zisselected=1  AND zsubject.zisactive=1  AND zsubject.ztype='tour' AND city.zidmtrip=zpoi.zcity  AND zpoi.zsubject=zsubject.zidmtrip AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != '' AND ZPOIRELATION.ztopoi ="
					+ poiId

					// Exclude POIs carrying excluded tags
					+ " AND ZPOI.zidmtrip not in(select POIMTRIP.zidmtrip FROM zmodeltag  left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity=city.zidmtrip  AND (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) )  GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";

			cursor = db.rawQuery(query, (String[]) null);

			while(cursor != null && cursor.moveToNext())
			{
				// Indexes 3 and 4 hold zpoi.zidmtrip and zpoi.zsubject only while nameColumns adds
				// exactly one column after _id and ZA_ZPICTURE; any other count shifts them onto
				// the wrong columns.
				PointOfInterest model = new PointOfInterest(cursor.getInt(0));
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
		// Never null; empty on no match or failure, partial if a row fails mid-loop.
		return models;
	}

	/**
	 * Passes false as the second argument to updateFavorite and returns its result unchanged.
	 */
	public static boolean loadByCity(Database database, int cityLocalId)
	{
		return updateFavorite(database, false, cityLocalId);
	}

}
