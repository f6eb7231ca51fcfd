/*
 * Maps an ancillary item received as JSON onto one row of ZANCILLARY. Jackson fills the public
 * fields, ignores unknown keys and turns numeric flags into Booleans. insertSql then picks one of
 * two insert-or-replace statements, and bind fills their placeholders strictly by position, so the
 * column list and the bind calls must change together. When selectSourceType is set and sourceId
 * is not positive, ZSOURCETYPE is copied from an existing row with the same id and custom flag
 * instead of being bound. getCacheKey returns a different key for each of the two statement
 * shapes.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.HexCharConverter;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

import java.util.HashMap;

import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AncillaryModel extends SqlRecord {
	
	@JsonProperty("subject_id")
	public int subjectId;
	@JsonProperty("id")
	public int id;	
	@JsonProperty("source_id")
	public int sourceId;
	/**
	 * Together with a non-positive sourceId, this selects the statement shape that looks up
	 * ZSOURCETYPE from an existing row; it has no JSON mapping.
	 */
	public boolean selectSourceType = false;
	@JsonProperty("symbol")
	public String symbol;
	@JsonProperty("color_from")
	public String colorFrom;
	@JsonProperty("product_sku")
	public String productSku;	
	@JsonProperty("name")
	public String name;
	@JsonProperty("affiliate_sub_id")
	public String affiliateSubId;
	@JsonProperty("affiliate_id")
	public String affiliateId;
	@JsonProperty("url_is_template")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean urlIsTemplate;
	@JsonProperty("url")
	public String url;
	@JsonProperty("is_custom")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public Boolean is_custom;
	@JsonProperty("ancillary_type")
	public String ancillary_type;
	@JsonProperty("has_sub_id")
	@JsonIgnoreProperties
	public Boolean hasSubId;
	/** Came with the travel from the server. */
	public boolean fromServer;
	@JsonProperty("url_translations")
	public HashMap<String, String> url_translations;
	@JsonProperty("translations")
	public HashMap<String,String>translations;
	@JsonProperty("affiliate_field_label")
	public String affiliate_field_label;

	/**
	 * The first branch fills the two placeholders of the ZSOURCETYPE subquery, id and then the
	 * custom flag as 0 or 1, while the other binds sourceId directly, so the first shape takes 18
	 * values and the second 17.
	 */
	@Override
	public final void bind(StatementBinder binder, int rowNumber, BindContext bindContext)
			throws Exception {
		int i = 1;
		if(selectSourceType && sourceId<=0 ){
			binder.bindInt(i++ ,id);
			binder.bindInt(i++ ,is_custom!=null && is_custom?1:0);
		}else{
			binder.bindInt(i++ ,sourceId);
		}
		// A blank symbol falls back to a fixed glyph chosen by ancillary_type, or to an empty
		// string for any other type; otherwise symbol must be a decimal integer string, because
		// Integer.valueOf throws NumberFormatException on anything else, and the number is passed
		// to HexCharConverter.hexToChar.
		binder.bindString(i++ ,AppUtils.isBlank(symbol)?			
					(("airport_transfer".equalsIgnoreCase(ancillary_type))?"i"
					:("accommodation".equalsIgnoreCase(ancillary_type))?"\u1009"
					:("car_rental".equalsIgnoreCase(ancillary_type))?"d"
					:("insurance".equalsIgnoreCase(ancillary_type))?"\u1193"
					:("flights".equalsIgnoreCase(ancillary_type))?"+"
					:("satisfaction_survey".equalsIgnoreCase(ancillary_type))?"\u1142"
						:"") :(HexCharConverter.hexToChar(Integer.valueOf(symbol))) );
		// A missing leading '#' is added, so "ff0000" becomes "#ff0000" while "#ff0000" is kept; a
		// blank color is stored as an empty string.
		binder.bindString(i++ ,!AppUtils.isBlank(colorFrom)?(!colorFrom.startsWith("#")?("#"+colorFrom):colorFrom):"" );
		binder.bindString(i++ ,productSku );
		binder.bindString(i++ ,name );			
		binder.bindString(i++ ,affiliateSubId );			
		binder.bindInt(i++ ,id);
		binder.bindString(i++ ,affiliateId);
		binder.bindInt(i++ ,subjectId);
		// A null Boolean binds as 0, so an absent flag is stored as false.
		binder.bindInt(i++ ,(urlIsTemplate!=null &&   urlIsTemplate? 1:0));
		binder.bindString(i++ ,url);
		binder.bindInt(i++ ,(is_custom!=null &&   is_custom? 1:0));
		// For car_service the stored type is refined by the affiliate label: the label "Uber"
		// gives "car_service_uber", "lyft" gives "car_service_lyft", and any other label or type
		// stores ancillary_type unchanged.
		int y = "car_service".equalsIgnoreCase(ancillary_type)?1:0;
		binder.bindString(i++ ,(y!=0)?("uber".equalsIgnoreCase(affiliate_field_label)?"car_service_uber"
				:("lyft".equalsIgnoreCase(affiliate_field_label)?"car_service_lyft":ancillary_type)):ancillary_type);
		// Translation maps are stored as JSON object text, and a null map binds null.
		binder.bindString(i++, url_translations!=null?(new JSONObject(url_translations).toString()):null);
		binder.bindString(i++, translations!=null?(new JSONObject(translations).toString()):null);
		binder.bindString(i++,affiliate_field_label );
		// ZISACTIVE is written as 1, so every inserted or replaced row is marked active.
		binder.bindInt(i++,1 );
	}

	@Override
	public final String insertSql() {
		// The scalar subquery takes ZSOURCETYPE from the row matching ZIDMTRIP and ZISCUSTOM and
		// yields NULL when no such row exists.
		if(selectSourceType && sourceId<=0)
			return "insert or replace into ZANCILLARY ( "
				+"ZSOURCETYPE" 		
				+ ",ZSYMBOL"
				+ ",ZCOLOR"
				+ ",ZPRODUCT_SKU"
				+ ",ZNAME"				
				+ ",ZAFFILIATE_SUB_ID"
				+",ZIDMTRIP"
				+",ZAFFILIATE_ID"
				+ ", ZSUBJECT"
				+ ",ZURLISTEMPLATE"
				+ ",ZURL"
				+",ZISCUSTOM"
				+",ZTYPE"
				+",ZURLTRANSLATIONS"
				+",ZTRANSLATIONS"
				+",ZAFFILIATEFIELDLABEL"
				+",ZISACTIVE"
				+ ") VALUES ("
				+ "(select ZSOURCETYPE from zancillary where ZIDMTRIP=? and ZISCUSTOM=? )"
				+ ",?" 
				+ ",?" 
				+ ",?"
				+ ",?"				
				+ ",?"
				+",?"
				+",?"
				+ ",?"
				+ ",?"
				+ ",?"
				+ ",?"
				+ ",?"
				+",?"
				+",?"
				+",?"
				+",?"
				+")";
		else
			return "insert or replace into ZANCILLARY ( "
					+"ZSOURCETYPE" 		
					+ ",ZSYMBOL"
					+ ",ZCOLOR"
					+ ",ZPRODUCT_SKU"
					+ ",ZNAME"				
					+ ",ZAFFILIATE_SUB_ID"
					+",ZIDMTRIP"
					+",ZAFFILIATE_ID"
					+ ", ZSUBJECT"
					+ ",ZURLISTEMPLATE"
					+ ",ZURL"
					+",ZISCUSTOM"
					+",ZTYPE"
					+",ZURLTRANSLATIONS"
					+",ZTRANSLATIONS"
					+",ZAFFILIATEFIELDLABEL"
					+",ZISACTIVE"
					+ ") VALUES ("
					+ "?" 
					+ ",?" 
					+ ",?" 
					+ ",?"
					+ ",?"				
					+ ",?"
					+",?"
					+",?"
					+ ",?"
					+ ",?"
					+ ",?"
					+ ",?"
					+ ",?"
					+",?"
					+",?"
					+",?"
					+",?"
					+")";
	}
	/**
	 * The suffix is "1" or "2" by the same test insertSql uses, so the two statement shapes never
	 * share a key.
	 */
	@Override
	public final String getCacheKey() {
		String s = getClass().getName();
		 if(selectSourceType && sourceId<=0){
			 s+= "1";
		 }else 
			 s+= "2";
		 return  s;
	}	

}
