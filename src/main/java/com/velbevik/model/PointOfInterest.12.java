package com.velbevik.model;

import android.database.Cursor;
import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;

/**
 * A POI with every field loadPoi reads. Several fields are filled from columns whose names differ
 * from the field name.
 */
public class PointOfInterest extends org.mapsforge.geo.GeoCoordinate
{

	/**
	 * The rating and showRating defaults hold only until loadPoi overwrites them from the row.
	 */
	public float rating = 1.0F;
	public boolean showRating = true;
	public int numberOfVotes;
	public int priceRange;
	public boolean bookable;
	public boolean booked;
	public boolean hasTourPass;
	public boolean checkedIn;
	public int mtripId;
	public int bookingId;
	public int shareId;
	public int position;
	public String name;
	public int subjectId;
	public int color;
	public String symbol;
	public String phone;
	public String address2;
	public String homepage;
	public String picture;
	public boolean favorite;
	public String categoryName;
	public String municipality;
	public String email;
	public boolean usedInTrip;
	public String street;
	public String houseNumber;
	public double duration;
	public int categoryId;
	public int numberOfRooms;
	public String localId2;
	public int userId;
	public boolean selected;
	public String subjectType;
	public int cityId;
	public String title;
	public String code;
	public boolean flagged;
	public boolean hasValidPeriod;
	public String address;
	public boolean hasYelp;
	public String hasYelp2;
	public String cityName;
	public boolean hasMoreThanOnePic;
	public int sortOrder;
	public String transportInfo;
	public String bookingUrl;
	public int creatorId;

	/**
	 * Loads one POI by its Z_PK with a single query. activePeriod above zero overrides the trip's
	 * current period for the visit comment and booking URL. Returns null when there is no row or
	 * the load fails.
	 */
	public static PointOfInterest loadPoi(int poiId , int activePeriod , Database database)
		{
			PointOfInterest.class.getName();
			new Diagnostics((byte) 0);
			// The cursor is declared outside the try so that finally can close it on every path,
			// including a successful return. The returned poi must not hold on to it.
			Cursor localCursor = null;
			try
			{
				// This subquery is spliced into the main query and depends on its ZPOI and city
				// aliases. It joins the names of POIs in the same city, listed for this POI in
				// znearbypoi, with commas. Empty names are dropped and the inner query sorts the
				// names.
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
				
				
				// distance bounds a square of ±distance on both latitude and longitude, not a
				// circle. For example, a zoomLevel of 15 gives 0.00015 degrees. Double.toString
				// writes that value as 1.5E-4 in the SQL, which SQLite reads as a number.
				SettingsManager sm = SettingsManager.fromContext(database.context);
				
				// search radius around the poi, in degrees
				double distance = sm.zoomLevel * 1e-5;

				
				// GROUP_CONCAT in the address column turns this into an aggregate query with no
				// GROUP BY, so SQLite returns exactly one row even when no ZPOI has this Z_PK. In
				// that case every other column in the row is null.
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
						+ ", " + TripClauses.selectColumns()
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
						+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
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
				localCursor = database.query(sql, null);
				Integer.valueOf(poiId);
				// A null cursor or a cursor with no row makes the method return null.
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

						
						// When there is no translation row, the translated name is null, so code
						// falls back to the base name.
						poi.code = localCursor.getString(localCursor.getColumnIndex("ZA_ZNAME_TRADUCTION"));
						if (poi.code == null) {
							poi.code = poi.name;
						}
						poi.picture = localCursor.getString(localCursor.getColumnIndex("ZA_ZPICTURE"));
						
						// title holds a picture file name from another POI, and cityId holds the
						// picture id. The field names do not describe the columns.
						poi.title = localCursor.getString(localCursor.getColumnIndex("ZA_ZPICTURE_RANDOM"));
						poi.cityId = localCursor.getInt(localCursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP"));
						
						
						// The review that counts here is any review not named 'me'. Its Z_PK is
						// positive, so it makes flagged true.
						poi.flagged = localCursor.getInt(localCursor.getColumnIndex("ZA_HAS_REVIEW")) > 0 ? true : false;
						// hasYelp2 keeps the URL of a visible yelp source for this POI. hasYelp is
						// true only when that URL is non-empty.
						poi.hasYelp2 = localCursor.getString(localCursor.getColumnIndex("ZA_HAS_YELP"));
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
						// getLong drops any fractional part of the stored duration before it is
						// widened back to double.
						poi.duration = localCursor.getLong(localCursor.getColumnIndex("ZA_ZDURATION"));
						poi.address2 = AppUtils.normalize(localCursor.getString(localCursor.getColumnIndex("ZA_ZADDRESS_PATERN")));
						poi.hasValidPeriod = localCursor.getInt(localCursor.getColumnIndex("ZA_HAS_VALID_PERIOD")) > 0 ? true : false;
						poi.homepage = localCursor.getString(localCursor.getColumnIndex("ZA_ZHOMEPAGE"));
						
						poi.numberOfVotes = localCursor.getInt(localCursor.getColumnIndex("ZA_ZNUMBEROFVOTES"));
						
						
						poi.numberOfRooms = localCursor.getInt(localCursor.getColumnIndex("ZA_ZNUMBEROFROOMS"));
						poi.bookingId = localCursor.getInt(localCursor.getColumnIndex("ZA_ZBOOKINGID"));
						
						poi.shareId = localCursor.getInt(localCursor.getColumnIndex("ZA_ZIDSHARE"));
						// usedInTrip is true when a visit for today's current period in an active,
						// non-template trip points at this POI. Main trips are checked first.
						poi.usedInTrip = localCursor.getInt(localCursor.getColumnIndex("ZA_ZUSEDINTRIP")) > 0 ? true : false;
						// bookable comes from ZPOIVISIT_ZVISITED. It is true when this POI is
						// marked visited in an active trip.
						poi.bookable = localCursor.getInt(localCursor.getColumnIndex("ZPOIVISIT_ZVISITED")) > 0 ? true : false;
						// booked comes from ZA_HAS_NEAR_BY. It is true when another active,
						// visible POI of an active subject outside advertising and free_text lies
						// in the same city within the distance box.
						poi.booked = localCursor.getInt(localCursor.getColumnIndex("ZA_HAS_NEAR_BY")) > 0 ? true : false;
						
						
						// hasTourPass is true when an active tour POI in the same city relates to
						// this POI and carries tag 202 through either tag join.
						poi.hasTourPass = localCursor.getInt(localCursor.getColumnIndex("ZA_HAS_TOUR_PASS")) > 0 ? true : false;
						// checkedIn comes from ZA_HAS_BOOKING_INFO. It is true when a booking info
						// row for this POI has a phone, website or email.
						poi.checkedIn = localCursor.getInt(localCursor.getColumnIndex("ZA_HAS_BOOKING_INFO")) > 0 ? true : false;
						// address receives the city area name, translated when a translation
						// exists.
						poi.address = localCursor.getString(localCursor.getColumnIndex("ZCITYAREA_ZNAME"));
						poi.cityName = localCursor.getString(localCursor.getColumnIndex("ZCITY_ZNAME"));
						poi.transportInfo = "";

						// The column is a count of pictures matched by mtrip, share or local id.
						// The flag needs at least two, so a single picture gives false.
						poi.hasMoreThanOnePic = localCursor.getInt(localCursor.getColumnIndex("ZA_HAS_MORE_THAN_ONE_PIC")) > 1 ? true : false;
						
						String transportMetro = localCursor.getString(localCursor.getColumnIndex("TRANSPORT_METRO"));
						
						// A metro description takes precedence and is prefixed with the localized
						// label. Otherwise the nearby-name list is used. transportInfo is never
						// null and is "" when both are empty.
						if ( ! AppUtils.isEmpty(transportMetro)) {
							poi.transportInfo += database.context.getString(R.string.Line_s__tow_points_);
							poi.transportInfo += transportMetro;
						}else {

							String _transportInfo = localCursor.getString(localCursor.getColumnIndex("ZA_TRANSPORT_INFO"));
							if (!AppUtils.isEmpty(_transportInfo)) {
								poi.transportInfo = _transportInfo;
							}
						}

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
}
