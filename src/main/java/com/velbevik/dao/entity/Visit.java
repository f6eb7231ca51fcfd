/*
 * Writes one planned visit of a trip into ZVISIT and chooses one of four insert-or-replace shapes
 * by how the visited point of interest is identified: server id (poi), shared id, zpoi primary
 * key, or else a local code. insertSql and bind test these fields in the same order, poi,
 * poiIdShare, poiPk and then the fallback, so the placeholders and the bound values line up. The
 * primary-key shape resolves all three ids from zpoi inside the statement. getCacheKey appends a
 * suffix chosen from the same identifier fields.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;

@JsonIgnoreProperties(ignoreUnknown=true)	
public final class Visit extends SqlRecord {
	
	public int trip;
	public int poi;
	public int poiIdShare;
	/**
	 * This is the primary key of a zpoi row, used only when neither poi nor poiIdShare is
	 * positive.
	 */
	public int poiPk;
	/**
	 * This is a local code, not a key, and it is used only when no numeric identifier is positive.
	 */
	public String poiIdLocal;	
	public int creatorId;
	
	public int dayNumber;
	public int periodType;

	public int orderInPeriod;

	public int visitDuration;
	public String comments;
	public String reservationCode;
	public String startTime;
	public String roomType;

	/**
	 * Timestamps are bound as given, with no unit conversion in bind.
	 */
	public long createdAt;	
	public long updatedAt;
	
	public String bookingUrl;
  	public boolean isOptional;
  	public String reminder;



	@Override
	public final void bind(StatementBinder binder, int rowNumber, BindContext bindContext)
			throws Exception {
		// Positions 1 to 13 are the same in every shape; only the identifier part that follows
		// changes length.
		int a =1;				
		binder.bindInt(a++,dayNumber );
		binder.bindInt(a++,orderInPeriod );
		binder.bindInt(a++,visitDuration );
		binder.bindInt(a++,periodType );

		binder.bindInt(a++,trip );
		binder.bindLong(a++,createdAt );
		binder.bindLong(a++,updatedAt );	
		binder.bindString(a++,comments );	
		binder.bindString(a++,reservationCode );	
		binder.bindString(a++,startTime );	
		binder.bindString(a++,roomType );
		binder.bindString(a++,bookingUrl );
		// The flag is stored as 1 or 0.
		binder.bindInt(a++,(isOptional?1:0) );	
		if(poi>0){
			binder.bindInt(a++,poi);
			binder.bindString(a++,reminder);
		}else if(poiIdShare>0){
			binder.bindInt(a++,poiIdShare);
			binder.bindString(a++,reminder);
		}else if(poiPk>0) {
			// The same key is bound three times, once per zpoi subquery in insertSql.
			binder.bindInt(a++,poiPk);
			binder.bindInt(a++,poiPk);
			binder.bindInt(a++,poiPk);
			binder.bindString(a++,reminder);
		}else {
			binder.bindString(a++,poiIdLocal);//must be local code,not pk		
			binder.bindString(a++,reminder);	
		}
		// creatorId always takes the last placeholder, so its index depends on the branch: 16 in
		// the shapes with one identifier and 18 in the primary-key shape, which binds three.
		binder.bindInt(a++,creatorId);
	}

	@Override
	public final String insertSql() {
		// In the server-id shape, ZPOI is bound directly; the shared-id and local-code shapes
		// differ only in the target column.
		if(poi>0){
			return "insert or replace into ZVISIT (" 
			+"ZDAYNUMBER" +"  , "  	
			+"  ZORDERINPERIOD" +"  , "  	
			+"ZVISIT_DURATION" +"    , "  	
			+"ZPERIODTYPE" +"  , "  	
			+"ZTRIP" +"  , "  	
			+"ZCREATEDAT" +"  , "  	
			+"ZUPDATEDAT" +"  , "  	
			+"ZCOMMENTS" +"  , "  	
			+"ZRESERVATION_CODE" +"  , "  	
			+"ZSTART_TIME" +"  , "  	
			+"ZTYPE_OF_ROOM" +"  , "  	
			+"ZBOOKING_URL" +"  , "  	
			+"ZISOPTIONEL" +"  , "  	
			+"ZPOI" +"  , "  	
			+"ZREMINDER" +" , "
			+"ZCREATORID" +"  "  		
			+") VALUES ("
			+"?" + // dayNumber
			",?" + // orderInPeriod
			",?" + // visitDuration
			",?" + // periodType
			",?" + // trip
			",?" + // createdAt
			",?" + // updatedAt
			",?" + // comments
			",?" + // reservationCode
			",?" + // startTime
			",?" + // roomType
			",?" + // bookingUrl
			",?" + // isOptional							
			",?"+ // poi
			",?" + // reminder
			",?" + // creator
			")";	
		}else if(poiIdShare>0){
			return "insert or replace into ZVISIT (" 
			+"ZDAYNUMBER" +"  , "  	
			+"  ZORDERINPERIOD" +"  , "  	
			+"ZVISIT_DURATION" +"    , "  	
			+"ZPERIODTYPE" +"  , "  	
			+"ZTRIP" +"  , "  	
			+"ZCREATEDAT" +"  , "  	
			+"ZUPDATEDAT" +"  , "  	
			+"ZCOMMENTS" +"  , "  	
			+"ZRESERVATION_CODE" +"  , "  	
			+"ZSTART_TIME" +"  , "  	
			+"ZTYPE_OF_ROOM" +"  , "  	
			+"ZBOOKING_URL" +"  , "  	
			+"ZISOPTIONEL" +"  , "  	
			+"ZPOIIDSHARE"
			+" , ZREMINDER "
			+", ZCREATORID " 
			+") VALUES (" 
			+"?" + // dayNumber
			",?" + // orderInPeriod
			",?" + // visitDuration
			",?" + // periodType
			",?" + // trip
			",?" + // createdAt
			",?" + // updatedAt
			",?" + // comments
			",?" + // reservationCode
			",?" + // startTime
			",?" + // roomType
			",? " + // bookingUrl
			",?" + // isOptional
			",?"+ // poiIdShare
			",?"+ // reminder
			",?"+ // creatorId
			")";
		}else if(poiPk>0) 
		return " insert or replace into ZVISIT ("
				+"ZDAYNUMBER" +"  , "  				
				+"  ZORDERINPERIOD" +"  , "  				
				+"ZVISIT_DURATION" +"    , "  	
				+"ZPERIODTYPE" +"  , "  	
				+"ZTRIP" +"  , "  	
				+"ZCREATEDAT" +"  , "  	
				+"ZUPDATEDAT" +"  , "  	
				+"ZCOMMENTS" +"  , "  	
				+"ZRESERVATION_CODE" +"  , "  	
				+"ZSTART_TIME" +"  , "  	
				+"ZTYPE_OF_ROOM" +"  , "  	
				+"ZBOOKING_URL" +"  , "  	
				+"ZISOPTIONEL" +"  , "  	
				+"ZPOI" +"  , "  
				+"ZPOIIDSHARE" +", "  	
				+"ZPOIIDLOCAL" 
				+ " , ZREMINDER "			
				+", ZCREATORID " 
				+") VALUES ("
				+"?" + // dayNumber
				",?" + // orderInPeriod
				",?" + // visitDuration
				",?" + // periodType
				",?" + // trip
				",?" + // createdAt
				",?" + // updatedAt
				",?" + // comments
				",?" + // reservationCode
				",?" + // startTime
				",?" + // roomType
				",?" + // bookingUrl
				",?" + // isOptional							
				",COALESCE((select zidmtrip FROM zpoi WHERE z_pk=? ), null)"+ // poi
				",COALESCE((select zidshare FROM zpoi WHERE z_pk=? ), null)"+ // poi
				",COALESCE((select zidlocal FROM zpoi WHERE z_pk=? ), null)"+ // poi  
				",?" + // reminder
				",? "+ // creator
				")"; 
		else return  " insert or replace into ZVISIT ("
				+"ZDAYNUMBER" +"  , "  				
				+"ZORDERINPERIOD" +"  , "  				
				+"ZVISIT_DURATION" +"    , "  	
				+"ZPERIODTYPE" +"  , "  	
				+"ZTRIP" +"  , "  	
				+"ZCREATEDAT" +"  , "  	
				+"ZUPDATEDAT" +"  , "  	
				+"ZCOMMENTS" +"  , "  	
				+"ZRESERVATION_CODE" +"  , "  	
				+"ZSTART_TIME" +"  , "  	
				+"ZTYPE_OF_ROOM" +"  , "  	
				+"ZBOOKING_URL" +"  , "  	
				+"ZISOPTIONEL" +"  , "
				+"ZPOIIDLOCAL"
				+ " , ZREMINDER "				
				+ ", ZCREATORID "	
				+")"
				+" VALUES ("
				+"?" + // dayNumber
				",?" + // orderInPeriod
				",?" + // visitDuration
				",?" + // periodType
				",?" + // trip
				",?" + // createdAt
				",?" + // updatedAt
				",?" + // comments
				",?" + // reservationCode
				",?" + // startTime
				",?" + // roomType
				",?" + // bookingUrl
				",?" + // isOptional							
				",?" + // poi
				",?" + // reminder
				",?" + // creator
				" )"; 
	}
	/**
	 * The suffixes are 2 for a primary key, 3 for a server id, 5 for a shared id and 4 for a local
	 * code, and poiPk is tested first here.
	 */
	@Override
	public final String getCacheKey() {
		String s = getClass().getName();
		 if(poiPk>0){
			s += "2";			
		}else if(poi>0){
			s += "3";		
		}else if(poiIdShare >0){
			s += "5";		
		}else{
			s += "4";
		}
		return s;
	}
		

}
