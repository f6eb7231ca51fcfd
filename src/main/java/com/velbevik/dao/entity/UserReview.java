/*
 * Maps a user review from JSON onto ZUSERREVIEW and chooses a statement shape by how the reviewed
 * point of interest is identified: a zpoi primary key, a server id (poi), a shared id, or else a
 * local code. insertSql builds the statement and bind fills its placeholders by position.
 * getCacheKey encodes both the language case and the identifier case. When lang is blank, the
 * language is computed in SQL instead of being bound, which removes one placeholder. Timestamps
 * arrive through ServerDateApiSerializer and are bound after AppUtils.millisToSeconds.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.databind.ServerDateApiSerializer;

@JsonIgnoreProperties(ignoreUnknown=true)	
public final class UserReview extends SqlRecord {
	/**
	 * This is the zpoi primary key of the reviewed point; when it is positive, insertSql reads the
	 * server, shared and local ids from that zpoi row.
	 */
	public int poiIdLocal;
	/**
	 * Used only when none of the numeric identifiers is positive, and then bound into ZPOIIDLOCAL.
	 */
	public String poiLocalCode;

	@JsonProperty("id")
	public int idShare;
	@JsonProperty("updated_at")
	@JsonDeserialize(using = ServerDateApiSerializer.class)
	public long updatedAt;
	@JsonProperty("name")
	public String name;
	@JsonProperty("text")
	public String text;
	@JsonProperty("lang")
	public String lang;
	@JsonProperty("voyage_id")
	public int voyage_id;
	@JsonProperty("rating")
	public float rating;

	@JsonProperty("user_id")
	public int user_id;
	@JsonProperty("user_poi_id")
	public int poiIdShare;
	@JsonProperty("Attraction")
	public int poi;
	@JsonProperty("created_at")
	@JsonDeserialize(using = ServerDateApiSerializer.class)
	public long createdAt;



	@Override
	public final void bind(StatementBinder binder, int rowNumber, BindContext bindContext)
			throws Exception {

		int a =1;				
		binder.bindLong(a++,AppUtils.millisToSeconds(createdAt) );
		a++; // ZIDMTRIP stays unbound
		binder.bindString(a++,name );
		binder.bindString(a++,text );
		// Language is bound only when present; when it is blank, insertSql puts a subquery in that
		// position, so updatedAt takes the next index directly.
		if(!AppUtils.isBlank(lang)){
			binder.bindString(a++,lang );
		}
		binder.bindLong(a++,AppUtils.millisToSeconds(updatedAt) );
		// Each branch binds the identifier value or values for its shape, then voyage, rating and
		// user; idShare is bound only when positive.
		if(poi>0 ){
			binder.bindInt(a++, poi);
			binder.bindInt(a++, voyage_id);
			binder.bindDouble(a++, rating);
			binder.bindInt(a++, user_id);
			if(idShare>0 ){
			binder.bindInt(a++, idShare);}
		}else if(poiIdShare>0 ){
			binder.bindInt(a++, poiIdShare);
			binder.bindInt(a++, voyage_id);
			binder.bindDouble(a++, rating);
			binder.bindInt(a++, user_id);
			if(idShare>0 ){
			binder.bindInt(a++, idShare);}
		}else if(poiIdLocal>0 ){
			// The same key is bound three times, once for each zpoi subquery that reads the
			// server, shared and local ids.
			binder.bindInt(a++, poiIdLocal);
			binder.bindInt(a++, poiIdLocal);
			binder.bindInt(a++, poiIdLocal);
			binder.bindInt(a++, voyage_id);
			binder.bindDouble(a++, rating);
			binder.bindInt(a++, user_id);
			if(idShare>0 ){
			binder.bindInt(a++, idShare);}
		}else {
			binder.bindString(a++, poiLocalCode);		
			binder.bindInt(a++, voyage_id);	
			binder.bindDouble(a++, rating);	
			binder.bindInt(a++, user_id);	
			if(idShare>0 ){
			binder.bindInt(a++, idShare);}
		}

	}
	@Override
	public final String insertSql() {

		// For a blank lang, the language code comes from the selected guide: the language flagged
		// ZUSERLANGUAGE=1 if any row has that flag, else the default language of the guide's
		// language configuration, with 'en' when nothing matches. The string starts with its own
		// comma because it replaces ",?".
		boolean langNul = AppUtils.isBlank(lang);	
		String langQ =  "?";
		String langStr = langNul?",COALESCE((select language.zcode from zguide "+
				" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1"+
				" left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE "+
				" left join ZLANGUAGE LANGUAGE on case when (select ZUSERLANGUAGE from zlanguage where ZUSERLANGUAGE=1 limit 1)==1 then LANGUAGE.ZUSERLANGUAGE =1 "+
				" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP "+
				" end "+ 
				" where zguide.zisselected=1 "+
				")"
				+ ", 'en')":","+langQ;

				// In the primary-key shape, each COALESCE subquery copies one id from the zpoi row
				// with that key and yields NULL when no row has it.
				if(poiIdLocal>0) {				
					return " insert or replace into ZUSERREVIEW ( "+
					"ZCREATEDAT"+ 
					",ZIDMTRIP"+ 
					",ZNAME"+ 
					",ZTEXT"+ 
					",ZLANGUAGE"+ 
					",ZUPDATEDAT"+ 
					",ZPOI"+ 
					",ZPOIIDSHARE"+ 
					",ZPOIIDLOCAL"+ 
					", ZVOYAGEID"+ 
					",ZRATING"+ 
					",ZUSERID"+ 
					",ZIDSHARE"+ 
					") VALUES ("+
					"?" + //createdAt
					",?" + //idMtrip
					",?" + //name 
					",?" + //text 
					langStr+ 
					",?" + //updatedAt
					",COALESCE((select zidmtrip FROM zpoi WHERE z_pk=? ), null)"+ //poi
					",COALESCE((select zidshare FROM zpoi WHERE z_pk=? ), null)"+ //poiIdShare
					",COALESCE((select zidlocal FROM zpoi WHERE z_pk=? ), null)"+		
					",?" + //voyage_id 
					",?" + //rating 
					",?" + //user_id 
					",?" + //idShare 
					" )";
				}
				else if(poi>0) {
					return " insert or replace into ZUSERREVIEW ( "+
					"ZCREATEDAT"+ 
					",ZIDMTRIP"+ 
					",ZNAME"+ 
					",ZTEXT"+ 
					",ZLANGUAGE"+ 
					",ZUPDATEDAT"+ 
					",ZPOI"+ 
					", ZVOYAGEID"+ 
					",ZRATING"+ 
					",ZUSERID"+ 
					",ZIDSHARE"+ 
					") VALUES ("+
					"?" + //createdAt
					",?" + //idMtrip
					",?" + //name 
					",?" + //text 
					langStr+
					",?" + //updatedAt
					",?" + //poi					
					",?" + //voyage_id 
					",?" + //rating 
					",?" + //user_id 
					",?" + //idShare 
					")";
				}
				else if(poiIdShare>0) {
					return " insert or replace into ZUSERREVIEW ( "+
					"ZCREATEDAT"+ 
					",ZIDMTRIP"+ 
					",ZNAME"+ 
					",ZTEXT"+ 
					",ZLANGUAGE"+ 
					",ZUPDATEDAT"+ 
					",ZPOIIDSHARE"+ 
					", ZVOYAGEID"+ 
					",ZRATING"+ 
					",ZUSERID"+ 
					",ZIDSHARE"+ 
					") VALUES ("+
					"?" + //createdAt
					",?" + //idMtrip
					",?" + //name 
					",?" + //text 
					langStr+
					",?" + //updatedAt
					",?" + //poiIdShare					
					",?" + //voyage_id 
					",?" + //rating 
					",?" + //user_id 
					",?" + //idShare 
					")";
				}
				// In the fallback shape, the local code goes into ZPOIIDLOCAL.
				return " insert or replace into ZUSERREVIEW ( "+
				"ZCREATEDAT"+ 
				",ZIDMTRIP"+ 
				",ZNAME"+ 
				",ZTEXT"+ 
				",ZLANGUAGE"+ 
				",ZUPDATEDAT"+ 
				",ZPOIIDLOCAL"+ 
				", ZVOYAGEID"+ 
				",ZRATING"+ 
				",ZUSERID"+ 
				",ZIDSHARE"+ 
				") VALUES ("+
				"?" + //createdAt
				",?" + //idMtrip
				",?" + //name 
				",?" + //text 
				langStr +
				",?" + //updatedAt
				",?" + //poiLocalCode					
				",?" + //voyage_id 
				",?" + //rating 
				",?" + //user_id 
				",?" + //idShare 
				")";


	}



	/**
	 * The first digit is 0 for a blank lang and 1 otherwise, and the second follows the identifier
	 * order of insertSql; for example, no lang with poi set gives the suffix "03".
	 */
	@Override
	public final String getCacheKey() {
		String s = getClass().getName();
		if(AppUtils.isBlank(lang)){
			s += "0";
		}else{
			s += "1";
		}
		if(poiIdLocal>0){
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
	/**
	 * Two reviews are equal when their text matches ignoring case, their rating is exactly equal
	 * and their poiIdShare matches. A null text on this side counts as empty, a null text on the
	 * other review never matches, and other fields are ignored.
	 */
	@Override
	public final boolean equals(Object o) {
		if(o!=null && o instanceof UserReview ){
			  UserReview rv = ((UserReview) o);
			  boolean b = true;
			  b &= AppUtils.emptyIfNull(this.text).equalsIgnoreCase(rv.text);
			  if(!b) return b;
			  b &= this.rating == rv.rating;
			   if(!b) return b;
			  b &= this.poiIdShare==rv.poiIdShare;
			  if(!b) return b;
		      return b;		
		}
		return false;
	}
	

}
