/*
 * Stores travel tags received as JSON and later resolves tag SKUs to display names. saveTags
 * writes one ZTAGTRAVEL row per tag and one ztranslation row per language key, reusing the
 * caller's ContentValues for every row. joinTagNames collects the SKUs of a tag array into an SQL
 * IN list. It then runs a language-aware query and returns the resulting names separated by
 * spaces.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.TripQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TagTravelLoader {

	/**
	 * Expects every array element to be a JSON object. The caller's ContentValues is overwritten,
	 * and it holds the last inserted row when the method returns.
	 */
	public static void saveTags(final Database db, final JSONArray jTag, final ContentValues cv){
		if(jTag!=null && jTag.length()>0){
			final Integer size = jTag.length();
			JSONObject item;
			for(int i=0;i<size;i++){
				// Clearing first keeps columns from the previous tag or translation out of this
				// row.
				cv.clear();
				item = jTag.optJSONObject(i);
				
				cv.put("zname", item.optString("name"));
				cv.put("ZSKU", item.optString("product_sku"));
				// A "prod" type, matched case-insensitively, stores the id in zidmtrip, and any
				// other type stores it in zidshare; for example {"type":"PROD","id":7} yields
				// zidmtrip 7 and no zidshare.
				if("prod".equalsIgnoreCase(item.optString("type")))
					cv.put("zidmtrip", item.optInt("id"));
				
				else 
					cv.put("zidshare", item.optInt("id"));
                db.insert("ZTAGTRAVEL", cv);
                
          //************************************************************************//
          // SALVATAGGIO TRADUZIONI
          //************************************************************************//
                if(item.has("translations")){
                    JSONObject jTranslation = item.optJSONObject("translations");
                    if(jTranslation.length()>0){
                        final Iterator<String> it = jTranslation.keys();
                        while(it!=null && it.hasNext()){
                            cv.clear();
                            String lang = it.next();
                            // Each language key becomes its own row, with the id placed by the
                            // same "prod" rule and -1 in the other id column. For example, share
                            // id 5 with translations it and de gives two rows with ZMODELIDSHARE 5
                            // and ZMODELID -1.
                            cv.put("ZMODELTYPE", "tag_travel");
                            if("prod".equalsIgnoreCase(item.optString("type"))){
                                cv.put("ZMODELID", item.optInt("id"));
                                cv.put("ZMODELIDSHARE", -1);
                            }else{
                                cv.put("ZMODELIDSHARE", item.optInt("id"));
                                cv.put("ZMODELID", -1);
                            }
                            cv.put("ZLANGUAGE", lang);
                            cv.put("zname", jTranslation.optString(lang));
                            db.insert("ztranslation", cv);
                        }
                    }
                }
			}
		}
	}
	/**
	 * Returns "" when tags is null or no tag has a non-empty SKU, the space-joined names on
	 * success, and null when anything throws.
	 */
	public static String joinTagNames(final TripDao trip, final JSONArray tags){
		String out = "";
		String skus = "";
		Cursor c = null;
		try{
			if(tags==null)
				return out;
			JSONObject item;
            // SKUs become a comma-separated list of quoted literals, so tags with SKUs a and b
            // give 'a','b' for the IN clause.
            for(int i=0;i<tags.length();i++){
            	item = tags.optJSONObject(i);
                final String sku = item.optString("product_sku");
                if(!AppUtils.isEmpty(sku)){
                    // quotes are doubled so the value stays a single SQL literal
                    skus += "'"+sku.replace("'", "''")+"'";
                    if(i!=tags.length()-1)
                    	skus += ",";
                }
            }
            
            final boolean emptySku = AppUtils.isEmpty(skus);
            if(emptySku)
            	return "";
            
            // The language join uses the user-flagged language (ZUSERLANGUAGE = 1) when its code
            // is in the selected guide's language configuration. Otherwise it uses the default
            // language from that configuration, or from the 'app' guide's configuration when the
            // item has no language. Rows whose chosen name is null are dropped.
            c = trip.rawQuery(" SELECT "+ TripQueries.coalesceTwo("tagtranslation.zname", "ztagtravel.zname")+" AS ztag_zname " +
					" FROM ztagtravel "+
					" left join zguide on zguide.zisselected=1 " +
					" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
					" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
					" or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
					" select ZLANGUAGECONFITEM.ZLANGUAGE " +
					" from ZLANGUAGECONFITEM " +
					" where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
					" and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( "+
					"select ZGUIDE.ZLANGUAGECONF " +
					" from zguide " +
					" where "+ " zguide.zguidetype = 'app' " + 
					" limit 1  ) "+
					" limit 1 ) "+
		 			" left join ZLANGUAGE LANGUAGE on "+
					"case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
					" AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
					" LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
					" WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
					" ) ==1 " +
					" then LANGUAGE.ZUSERLANGUAGE =1 " +
					" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
	            	SqlFragments.tagTranslationJoin("ztagtravel.zidshare")+
					" WHERE  ztagtravel.ZSKU IN "+ "("+skus+")"+
					" AND ztag_zname not null ",(String[]) null);


			// A space is added after every row except the last one in the cursor, so rows Beach
			// and Food give "Beach Food" with no trailing space.
			while (c!=null && c.moveToNext()) {
				out += c.getString(0);
				if(c.getPosition() != c.getCount() - 1)
					out+=" ";
			}
			return out;
		}
		catch (Throwable t) {
			AndroidUtils.reportException(t, false);	
			return null;
		}finally{
			AndroidUtils.closeCursor(c);
		}
	}
}
