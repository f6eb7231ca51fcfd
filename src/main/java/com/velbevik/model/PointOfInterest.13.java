package com.velbevik.model;

import android.database.Cursor;
import com.velbevik.dao.Database;
import com.velbevik.dao.PoiColumns;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import java.util.ArrayList;

/**
 * Data holder whose public fields are filled from query columns by the loaders below. Fields a
 * loader does not set keep their initial values.
 */
public class PointOfInterest extends org.mapsforge.geo.GeoCoordinate {

	public String phone;
	public String homepage;
	public String email;
	public String address2;
	public String street;
	public String houseNumber;
	public boolean isPrivate;
	public int color;
	public int subjectId;
	/**
	 * Stays 1 until loadPoi reads ZRATING. A NULL rating then reads as 0.
	 */
	public float rating=1;
	public String picture;
	public int categoryId;
	public String categoryName;
	public String fax;
	public int shareId;
	public boolean favorite;
	public String name;
	public String localId2;
	public String description;
	public String zip;
	public int cityId2;
	public int cityAreaId;
	public boolean flagged;
	public String symbol;
	public boolean usedInTrip;
	public int mtripId;
	public int poiId;
	/**
	 * True until loadPoi reads ZSHOW_RATING. Only a stored 1 keeps it true, and NULL reads as 0,
	 * so false.
	 */
	public boolean showRating=true;
	public int priceRange;
	public String hasYelp2;
	public int numberOfVotes;
	public int bookingId;
	public String municipality;
	public int numberOfRooms;
	public boolean selected;

	// Looks the POI up by the first positive id (mtrip id, primary key, share id) or else by its local id,
	// and reports whether it exists and has translations.
	public static boolean existsPoi(int poiId, int mtripId, int shareId, String localId, Database db) {
		try {
			boolean exists;
			// Ids of zero or less count as absent. The first positive one wins, so a positive
			// mtripId overrides poiId and shareId.
			if(mtripId>0){
				exists=db.exists("ZPOI", "ZPOI.zidmtrip="+mtripId);
			} else if(poiId>0){
				exists=db.exists("ZPOI", "ZPOI.z_pk="+poiId);
			} else if(shareId>0){
				exists=db.exists("ZPOI", "ZPOI.zidshare="+shareId);
			} else {
				// String.valueOf turns a null localId into the text "null". Doubling single quotes
				// keeps the value inside the SQL literal, e.g. O'Hare becomes 'O''Hare'.
				exists=db.exists("ZPOI", "ZPOI.zidlocal='"+String.valueOf(localId).replace("'", "''")+"'");
			}

			if(exists){
				// The translation lookup keys on mtripId whichever id found the row, so the method
				// returns true only when the row and a 'poi' translation with ZMODELID equal to
				// mtripId both exist.
				boolean hasTranslation = db.exists("ZTRANSLATION", "ZTRANSLATION.ZMODELTYPE='poi' AND ZMODELID="+mtripId);
				if(hasTranslation)  return hasTranslation;
			}

			return false;
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
			return false;
		}
	}

	// Active, visible, unrated and non-favorite POIs of a category in the selected guide that are not yet in the main trip.
	public static ArrayList<PointOfInterest> loadUnvisitedByCategory(int categoryId, Database db) {
		ArrayList<PointOfInterest> list=new ArrayList<>();
		Cursor cursor=null;
		try {
			// A POI counts as visited when a visit in the main trip matches its mtrip id if
			// positive, else its share id if positive, else its local id. The filter "zvisit.z_pk
			// is null" then keeps only POIs with no such visit. At most 50 rows are returned.
			cursor = db.query("zguide",
				" left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
				SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+
				" left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ",
				PoiColumns.LIST_COLUMNS,
				" zguide.zisselected=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 AND ZCATEGORY.zidmtrip= "+categoryId+
				" AND zvisit.z_pk is null  AND (ZA_ZFAVORITE <> 1  OR ZA_ZFAVORITE IS NULL)  AND (ZPOI.zmanuallydeletedfromtrip=0  OR ZPOI.zmanuallydeletedfromtrip is Null)  AND ZA_ZRATING =0  LIMIT 0, 50",
				new String[]{}, null);

			// If the loop fails partway, the rows read so far stay in the returned list. A query
			// failure yields an empty list, never null.
			while(cursor!=null && cursor.moveToNext()){
				list.add(fromCursor(cursor));
			}
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
		return list;
	}

	public static PointOfInterest getPoi(int poiId, Database db) {
		return loadPoi(poiId, db);
	}

	public static PointOfInterest loadPoi(int poiId, Database db) {
		Cursor cursor=null;
		try {
			// Only negative ids return null without querying. Zero is still looked up.
			if(poiId<0) return null;
			
			// The language joins pick the user's language when it is one of the selected guide's
			// languages. Otherwise they pick the guide's default language, and failing that, the
			// default language of the 'app' guide. Description columns use this choice and fall
			// back to the default language through coalesce.
			cursor = db.query("ZPOI",
				" left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
				SqlFragments.translationJoin("ZPOI.ZIDMTRIP")+
				" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+ SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+
				SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +
				" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "+
				SqlFragments.subjectJoin("zsubject.zidmtrip") +
				" left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP AND zhoteldescription.zlanguage=LANGUAGE.ZCODE  left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare  and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE  left join ZDESCRIPTION ZDESCRIPTION_POILOCAL on ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal  and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE ",
				new String[]{"ZPOI.Z_PK as _id",
					"ZPOI.ZIDSHARE as ZA_ZIDSHARE",
					"ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
					"ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
					" case WHEN zvisit.z_pk>0 then 1 ELSE 0 END as ZA_ZUSEDINTRIP",
					"ZPOI.ZLATITUDE as ZA_ZLATITUDE",
					"ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
					"ZPOI.ZRATING as ZA_ZRATING",
					PoiColumns.poiNameColumn(),
					Database.pictureColumn()+" as ZA_ZPICTURE",
					"ZPOI.ZCITYAREA as ZA_ZCITYAREA",

					"ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
					"ZPOI.ZSTREET as ZA_ZSTREET",
					"ZPOI.ZHOUSENO as ZA_ZHOUSE_NUMBER",

					PoiColumns.categoryNameColumn(),
					"CITYAREA.ZNAME as ZCITYAREA_ZNAME",
					"ZPOI.ZFAVORITE as ZA_ZFAVORITE" ,
					"ZPOI.ZISPRIVATE as ZA_ZISPRIVATE", 
					"ZPOI.ZPHONE as ZA_ZPHONE", 
					
					"ZPOI.ZADDRESS as ZA_ZADDRESS",
					"ZPOI.ZHOMEPAGE as ZA_ZHOMEPAGE",
					"ZPOI.ZFAX as ZA_ZFAX",
					"ZPOI.ZZIP as ZA_ZZIP",
					"ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
					"CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY",
					"ZPOI.ZEMAIL as ZA_ZEMAIL",
					
					"ZVISIT.Z_PK as ZVISIT_Z_PK",
					"ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
					"ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
					"ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
					"ZVISIT.ZPOI as ZVISIT_ZPOI",
					"ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
					"ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
					"ZPOI.ZNUMBEROFROOMS as ZA_ZNUMBEROFROOMS",
					"ZPOI.ZBOOKINGID as ZA_ZBOOKINGID", 
					"ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",

					"ZSUBJECT.ZSYMBOL as ZSYMBOL",
					"ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
					"ZSUBJECTCONFITEM.ZSHOW_RATING as ZSHOW_RATING",
					"ZPOI.ZCITY as ZA_ZCITY",
					"(select ZSOURCE.zurl from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP where ZSOURCETYPE.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP",
					" coalesce(zhoteldescription.ZBODY, (select zhoteldescription.ZBODY  FROM zhoteldescription  WHERE zhoteldescription.zlanguage=LANGUAGEDEFAULT.ZCODE  AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI)  ) AS DESCRIPTION_HOTEL ",
					"zvisit.zcomments as visit_comment ",
					
					" coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POI_ZTEXTHTML ",
					" coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML ",
					" coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ifnull(ZPOI.zidlocal,'')!='' and ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL  AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1  ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML ",
					
					" (CASE WHEN LANGUAGE.ZCODE='pt'  or LANGUAGE.ZCODE='nl' then GROUP_CONCAT( case when ifnull(ZPOI.ZSTREET,'')!='' and trim(ZPOI.ZSTREET) != 'null' then ZPOI.ZSTREET else '' end  ||' '|| case when ifnull(ZPOI.ZHOUSENO,'')!='' and trim(ZPOI.ZHOUSENO) != 'null' then ZPOI.ZHOUSENO else '' end ,'' ) ELSE GROUP_CONCAT( case when ifnull(ZPOI.ZHOUSENO,'')!='' and trim(ZPOI.ZHOUSENO) != 'null' then ZPOI.ZHOUSENO else '' end  ||' '|| case when ifnull(ZPOI.ZSTREET,'')!='' and trim(ZPOI.ZSTREET) != 'null' then ZPOI.ZSTREET else '' end,'' ) END)  AS ZA_ZADDRESS_PATERN",
					},"ZPOI.z_pk="+poiId+" LIMIT 1 ",new String[]{}, null);

			if(cursor!=null && cursor.moveToFirst()){

					// The id comes from the ZPOI primary key aliased as _id, not from the mtrip or
					// share id.
					PointOfInterest poi=new PointOfInterest(cursor.getInt(cursor.getColumnIndex("_id")));

					poi.priceRange=cursor.getInt(cursor.getColumnIndex("ZA_ZPRICERANGE"));
					poi.mtripId=cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));  

					poi.shareId=cursor.getInt(cursor.getColumnIndex("ZA_ZIDSHARE"));

					// NULL coordinates read as 0.0, so a POI without a position sits at latitude
					// 0, longitude 0.
					double lat=cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
					double lon=cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));

					poi.setLatitude(lat);
					poi.setLongitude(lon);

					poi.zip=cursor.getString(cursor.getColumnIndex("ZA_ZZIP"));
					poi.street=cursor.getString(cursor.getColumnIndex("ZA_ZSTREET"));
					poi.houseNumber=cursor.getString(cursor.getColumnIndex("ZA_ZHOUSE_NUMBER"));
					poi.phone=cursor.getString(cursor.getColumnIndex("ZA_ZPHONE"));

					poi.rating=cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
					poi.name=cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));

					poi.picture=cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));

					// Only the exact value 1 counts as true here and in the other flag columns.
					// NULL and any other number read as false.
					poi.isPrivate=cursor.getInt(cursor.getColumnIndex("ZA_ZISPRIVATE"))==1;

					poi.favorite=cursor.getInt(cursor.getColumnIndex("ZA_ZFAVORITE"))==1;

					poi.fax=cursor.getString(cursor.getColumnIndex("ZA_ZFAX"));					
					poi.categoryId=cursor.getInt(cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP"));
					poi.subjectId=cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
					poi.color=AndroidUtils.parseColor(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
					poi.symbol=cursor.getString(cursor.getColumnIndex("ZSYMBOL"));

					poi.showRating=cursor.getInt(cursor.getColumnIndex("ZSHOW_RATING"))==1;
					poi.zip=cursor.getString(cursor.getColumnIndex("ZA_ZZIP"));
					poi.municipality=cursor.getString(cursor.getColumnIndex("ZA_ZMUNICIPALITY"));
					poi.categoryName=cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
					poi.cityId2=cursor.getInt(cursor.getColumnIndex("ZA_ZCITY"));
					poi.cityAreaId=cursor.getInt(cursor.getColumnIndex("ZA_ZCITYAREA"));
					poi.email=cursor.getString(cursor.getColumnIndex("ZA_ZEMAIL"));

					// For 'pt' and 'nl' the pattern is street then house number, otherwise house
					// number then street. Empty parts and the literal text 'null' become ''. With
					// street "Main St" and number "5" this gives "5 Main St", or "Main St 5" in
					// pt/nl. With no number it gives " Main St". GROUP_CONCAT makes the query an
					// aggregate, so joined rows collapse into one result row and their address
					// strings are joined with no separator. A null result is stored as an empty
					// string.
					poi.address2=AppUtils.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZADDRESS_PATERN"))); 

					poi.localId2=cursor.getString(cursor.getColumnIndex("ZA_ZIDLOCAL"));
					// ZA_ZUSEDINTRIP is 1 only when a main-trip visit matched in the join above.
					poi.usedInTrip=cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP"))==1;
					poi.homepage=cursor.getString(cursor.getColumnIndex("ZA_ZHOMEPAGE"));
					poi.numberOfVotes=cursor.getInt(cursor.getColumnIndex("ZA_ZNUMBEROFVOTES"));
					poi.numberOfRooms=cursor.getInt(cursor.getColumnIndex("ZA_ZNUMBEROFROOMS")); 
					poi.bookingId=cursor.getInt(cursor.getColumnIndex("ZA_ZBOOKINGID"));
					poi.hasYelp2=cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));

					poi.fillFromCursor(cursor);

					return poi;				
				
			}
		} catch (Throwable e) {
			AndroidUtils.reportException(e, false);
		} finally {
			// The cursor is closed on every path, including the early return of the filled POI.
			AndroidUtils.closeCursor(cursor);
		}


		// Reached when the id is negative, no row comes back, or reading failed.
		return null;
	}
	
}
