package com.velbevik.model;

import android.database.Cursor;
import android.util.SparseArray;
import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;

/**
 * Point of interest with its id, title and code, plus static queries that read POI rows from the
 * guide database. Every query method reports any failure and returns a fallback instead of
 * throwing.
 */
public class PointOfInterest extends org.mapsforge.geo.GeoCoordinate {

	public int poiId;
    public String title, code;
	public boolean selected;

	/**
	 * Returns POIs of one subject whose coordinates fall inside the box around center. The result
	 * is null if the query throws. The cursor is not closed here, so the caller must close it.
	 */
	public static Cursor queryPoiDetailsInBounds(int subjectId, org.mapsforge.geo.GeoCoordinate center, double radiusAroundCenterMeters, Database db) {
		Cursor cursorUtility = null;

		try {

            // A POI can be identified by zidmtrip, zidshare or zidlocal. The visit join tries them
            // in that order and uses the first positive or non-empty one. The picture join accepts
            // a match on any of the three. LANGUAGE is the user's language when the guide offers
            // it, otherwise the guide's default language.
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN zpicture ON (zpoi.zpicture>0 and zpoi.zpicture=zpicture.zpoi  or zpoi.zidshare>0  and zpoi.zidshare=zpicture.zpoiidshare  or ifnull(zpoi.zidlocal,'')!='' and zpoi.zidlocal=zpicture.zpoiidlocal)  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.zcityarea") + SqlFragments.poiJoin("ZPOI.ZIDMTRIP") + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP AND zhoteldescription.zlanguage=LANGUAGE.ZCODE  left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare  and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE  left join ZDESCRIPTION ZDESCRIPTION_POILOCAL on ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal  and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE ";
			String where = "";

			// BETWEEN is inclusive, so POIs exactly on the box edge are returned. The box is a
			// rectangle, so corner points can lie farther than the radius from the center.
			BoundingBox boundingBox = MapUtils.boundingBoxAround(center, radiusAroundCenterMeters);

			where += " zsubject.zidmtrip=" + subjectId;
			where += " AND ZPOI.zsubject=zsubject.zidmtrip";
            where += " AND zguide.zisselected=1 ";
            where += " AND ZPOI.ZISACTIVE=1 ";
			where += " AND ifnull(zpoi.ZHIDDEN,0) !=1 ";
            where += " AND ZPOI.ZLATITUDE BETWEEN " + boundingBox.minLatitude + " AND " + boundingBox.maxLatitude;
			where += " AND ZPOI.zlongitude BETWEEN " + boundingBox.minLongitude + " AND " + boundingBox.maxLongitude;

            // Each description column falls back to the default-language text when no text exists
            // in the chosen language. ZA_HAS_YELP holds a source URL or NULL, not a boolean.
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


            // Values are already written into the where clause, so no selection arguments are
            // passed.
            cursorUtility = db.query("zsubject", joins, projection, where, new String[]{}, null);
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		}

        return cursorUtility;
	}


    /**
     * Returns active tour POIs related to poiId through ZPOIRELATION and tagged 202. A blank
     * selection adds no extra filter. Returns null if building or running the query throws. The
     * caller owns the returned cursor.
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

            where+=Category.emptyClause(true);

            // 900001 selects the airport-only subtype
            where+= SqlFragments.airportClause( airportSubtype == 900001);

            // The selection is appended only when it is non-blank, so an empty filter leaves the
            // base conditions unchanged.
            if (!AppUtils.isBlank(selection)){


                where+=" AND "+ SqlFragments.selectionClause( selection);
            }

            String joins =  " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") + SqlFragments.poiJoin("ZPOI.ZIDMTRIP") + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " +
                    " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip " +
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +


                    " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " + SqlFragments.poiMtripTagJoin("zpoi.zidmtrip") + SqlFragments.poiShareTagJoin("zpoi.zidshare") +

                    " LEFT JOIN  ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                         (ZTAGCONFITEM.ztag = modeltagpoimtrip.ztag OR                          ZTAGCONFITEM.ztag = modeltagpoishare.ztag) " +
                    "  LEFT JOIN ztag TAGTO ON  modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip" +
                    "  OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip ";


            // The order clause is resolved here, with the localized "Others" label passed in,
            // before any grouping check.
            orderBy=TripQueries.orderClause(orderBy,db.context.getString(R.string.Others));

            // The joins to prices, pictures and tags can repeat a POI. Grouping by _id collapses
            // them to one row, and min(zprice) depends on that grouping.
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
     * Builds per-category planning figures for the selected guide. Returns an empty array if the
     * query fails. The cursor is always closed here.
     */
    public static SparseArray<Category> loadCategoryStats(Database db){
		SparseArray<Category> array = new SparseArray<Category>();

		Cursor cursorUtility = null;

		try {

            // The trailing subquery keeps only categories with at least one active, non-hidden POI
            // in the city. When it finds no row it yields NULL, and NULL > 0 drops the category.
            // SUM_DO_NOT_REGENERATE counts only favourites that have no visit row.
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
				Category category = new Category();

				category.name = cursorUtility.getString(0);
				category.id = cursorUtility.getInt(1);

                category.distance = AppPreferences.getIntensity(db.context,category.id);


                // Column 2 is ZMAX_NUM_GENIUS, 3 is ZDURATION and 4 is ZINTENSITY_WEIGHT. The
                // order must match the SELECT list above.
                category.limit= cursorUtility.getInt(2);
                category.radius= cursorUtility.getInt(3);
                category.scale= cursorUtility.getInt(4);

                // Columns 5 and 6 are SUM_DO_REGENERATE and SUM_DO_NOT_REGENERATE, stored in these
                // fields as they stand.
                category.latitude= cursorUtility.getInt(5);
                category.longitude= cursorUtility.getInt(6);
				
				
				// Keyed by category id. A second row with the same id replaces the first.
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
     * Sums votes and counts POIs for the selected guide, limited to subjects in the genius
     * configuration.
     */
    public static int[] loadVoteTotals(Database db){

        // Returned unchanged when the query yields no row or fails.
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

                // Callers get two zeros when the query yields no row and three values when it
                // does. Index 2 is the vote sum of POIs that have at least one vote.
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


    public static int getPoiSubjectId(int poiId, Database db) {

        // Negative ids return -1 without querying, so -1 means "no subject" for bad input, a
        // missing row and a failed query alike. Zero is still looked up.
        if (poiId<0){
            return -1;
        }

        Cursor cursorUtility = null;

        try {
            String query = "select  ZPOI.zsubject  from ZPOI  where  ZPOI.z_pk=" + poiId + " LIMIT 1";

            cursorUtility = db.rawQuery(query, (String[]) null);


            // The value is read before the finally block closes the cursor. It is -1 when no POI
            // has this primary key.
            return cursorUtility != null && cursorUtility.moveToFirst()?cursorUtility.getInt(0):-1;


                } catch (Throwable t) {
                    AndroidUtils.reportException(t, false);
                } finally {
                    AndroidUtils.closeCursor(cursorUtility);
                }

        return -1;
    }

}
