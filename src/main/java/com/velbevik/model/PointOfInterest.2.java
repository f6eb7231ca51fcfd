package com.velbevik.model;

import android.database.Cursor;
import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import org.mapsforge.geo.GeoCoordinate;

/**
 * POI
 */
public class PointOfInterest extends GeoCoordinate {

  public boolean selected;
  public int poiId;

  
	/**
	 * Tracked POIs, ordered by the expression built from the given location
	 * @param location
	 * @param db
	 * @return Cursor
	 */
	public static Cursor queryNearbyPois(GeoCoordinate location, Database db) {
		
		try {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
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
		
		try {
		final String a_zHeaderName = TripQueries.coalesceTwo("CITYAREATRANSLATION.zname", " ifnull(CITYAREA.ZNAME,'') ") + " AS ZCITYAREA_ZNAME";
		
    boolean subjectAll = subjectType == 900001;
		String subjectTypes = SqlFragments.subjectFilter(subjectType, "zsubject.zidmtrip");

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
				.append(SqlFragments.cityAreaTranslationJoin("ZPOI.ZCITYAREA")) 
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
		            .append(" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "+SqlFragments.poiFilter(subjectAll)+" ")
		            .append(!multiCategorySearch ? "" : " AND " + SqlFragments.keywordFilter(keyword));
		whereSb.append(TripClauses.emptyClause(true));
		if (multiCategory == true) {
			// POIs carrying at least one selected tag
			whereSb.append("  AND   (     select ZMODELTAG.zmodelid from ZMODELTAG ")
				.append(" left join ztag on ztag.zidmtrip=zmodeltag.ztag ")
				.append(" where   ztag.zisselected = 1 ")
				.append("    and  (CASE WHEN zpoi.zidshare  > 0 THEN ZMODELTAG.ZMODELIDSHARE = zpoi.zidshare ELSE ZMODELTAG.zmodelid = zpoi.zidmtrip END)")
				.append(" AND ZMODELTAG.zmodeltype ='poi'  limit 1     )>0 ");
		} else {
			whereSb.append(" and zcategory.ZISSELECTED=1 ");
		}
		whereSb.append(TripQueries.orderClause(sortBy, db.context.getString(R.string.Others)));
		where = whereSb.toString();


		/**
		 * Section
		 */
		StringBuilder aSectionSb = new StringBuilder();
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
			aSectionSb				
				.append(" (SELECT count(distinct(ZPOI.ZMUNICIPALITY)) FROM ZSUBJECT ")
				.append(tables)
				.append(" WHERE ")				
				.append(where)
				.append(" ) AS SECTION_COUNT");
		} else if (!multiCategorySearch && "cityArea.name_header".equalsIgnoreCase(sortBy)) { 
			aSectionSb
				.append(" count( coalesce( CITYAREATRANSLATION.zname,CITYAREA.ZNAME,'")
				.append(db.context.getString(R.string.Others))
				.append("')) AS ITEM_NUMBER_OF_SECTION , sum(( CASE WHEN ZPOI.ZCITYAREA is null THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY");
		} else if (!multiCategorySearch && "municipality_header".equalsIgnoreCase(sortBy)) { 
			aSectionSb
				.append(" count(ZPOI.z_pk) AS ITEM_NUMBER_OF_SECTION , sum(( CASE WHEN ifnull( ZPOI.zmunicipality , '') = '' THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY");				
		} 
		String aSection  = aSectionSb.toString();
		
		
		// TRIP VISIT
		StringBuilder tripVisitSb = new StringBuilder();
		tripVisitSb				
		 .append(" CASE WHEN zvisit.z_pk>0 THEN 1 ELSE 0 END AS ZA_ZUSEDINTRIP");
		String aWithTripVisit = tripVisitSb.toString();		

		
		/**
		 *  Section headers: item counts per city area or municipality
		 */		
		if (!multiCategorySearch && "cityArea.name_header".equalsIgnoreCase(sortBy)
				|| !multiCategorySearch && "municipality_header".equalsIgnoreCase(sortBy)) {

		  StringBuilder fieldsSb = new StringBuilder();
              
              fieldsSb 
                .append(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ")
                .append(" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf ")
                .append(" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ")
                .append(" left join zpoi on zpoi.zcity=city.zidmtrip ")
                .append(languageJoin)
                .append(" LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY ")
                .append(SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY"))
                .append(SqlFragments.cityAreaTranslationJoin("ZPOI.ZCITYAREA"))
                .append(SqlFragments.poiTranslationJoin("zpoi.zidmtrip"))
                .append(" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ")
                .append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ")
                .append(" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ")
                
                .append(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ");              
              
            
            if (subjectAll) {
              fieldsSb.append(" LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=ZPOI.zidmtrip ");
            }          
            queryBegin = fieldsSb.toString();
      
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
            SqlFragments.pictureExpression() + " AS ZA_ZPICTURE",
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
							+ " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "+SqlFragments.poiFilter(false)+" " + " LIMIT 1";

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
				.append(SqlFragments.cityAreaTranslationJoin("ZPOI.ZCITYAREA"))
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
				.append(" AND " + SqlFragments.keywordFilter(keyword))
				.append(" GROUP BY _id")
				.toString();

			return db.query("zsubject", tables, TripQueries.columnsForLocation(location, TripQueries.POI_COLUMNS), where, new String[0], null);
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return null;
		}
	}

}
