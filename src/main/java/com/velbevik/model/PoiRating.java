/*
 * Moves a user's point-of-interest ratings between the ZUSERRATING table and JSON.
 * exportRatingsJson selects the ratings of one city that are not yet flagged as suggested, and
 * markSuggested sets that flag for the same city. Calling export before mark therefore sends each
 * rating once. saveRating stores one rating per POI, using hasRating to choose between insert and
 * update. Every failure is reported through AndroidUtils and turned into a default result instead
 * of being thrown.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PoiRating{
    public int poiId;
    public float rating;

    /**
     * Builds one JSON object per matching row, all carrying the same iphonePoiId; the city SKU has
     * its single quotes doubled before being placed in the WHERE text, and String.valueOf turns a
     * null SKU into the literal "null", which matches no city. No match gives an empty array, and
     * an error returns the objects collected so far.
     */
    public static JSONArray exportRatingsJson(Database db,final String citySku,final String iphonePoiId)
    {
        JSONArray jRankObj = new JSONArray();
        Cursor c=null;
        try
        {
            c = db.query("ZUSERRATING",
                    " LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.zidmtrip  LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP ", 
                    new String[]{"ZUSERRATING.zrating","ZPOI.zidmtrip" },  
                    "zcity.ZSKU ='"+String.valueOf(citySku).replace("'", "''")+"'  AND (ZUSERRATING.ZALREADYSUGGESTED=0  OR ZUSERRATING.ZALREADYSUGGESTED is null)  AND ZPOI.zidmtrip>0 " ,
                    null, null);
            // A JSON failure on one row is reported and only that row is skipped; the loop goes on
            // with the next one.
            while (c!=null && c.moveToNext()) {
                try {
                    PoiRating poiRating = new PoiRating();
                    poiRating.rating = c.getFloat(0);
                    poiRating.poiId = c.getInt(1);
                    jRankObj.put(new JSONObject(poiRating.toJsonString(iphonePoiId)));
                } catch (JSONException e) {
                    AndroidUtils.reportException(e, false);
                }
            }
        }
        catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }finally{
            AndroidUtils.closeCursor(c);
        }
        return jRankObj;
    }
    /**
     * Serialises this rating to text. For example, rating 4.5, poiId 12 and deviceId "abc" give an
     * object with value 4.5, poi_id 12 and iphone_poi_id "abc"; null is returned only when a put
     * fails.
     */
    private String toJsonString(final String deviceId)
    {
        JSONObject jRankObj = new JSONObject();
        try
        {
            jRankObj.put("value", rating);
            jRankObj.put("poi_id", poiId);
            jRankObj.put("iphone_poi_id", deviceId);
            return jRankObj.toString();
        }
        catch(JSONException e) {
            AndroidUtils.reportException(e, false);
        }
        return null;
    }
    /**
     * Sets ZALREADYSUGGESTED to 1 on still-unflagged rows whose POI belongs to the city with this
     * SKU; returns true when at least one row changed, and false when none did or any Throwable
     * was caught.
     */
    public static boolean markSuggested(final Database db,final String citySku) {
        try{
            final ContentValues cv = new ContentValues();
           cv.put("ZALREADYSUGGESTED", 1);

           int x = db.update("ZUSERRATING", 
                   "(ZUSERRATING.ZALREADYSUGGESTED=0 OR ZUSERRATING.ZALREADYSUGGESTED is null) AND ZUSERRATING.ZPOI IN  ( select ZPOI.z_pk "+
						   " FROM ZUSERRATING "+
						   " LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.z_pk "+
						   " LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP "+
						   " WHERE  zcity.ZSKU ='"+String.valueOf(citySku).replace("'", "''")+"')", cv);
           return x > 0;
        }
        catch (Throwable e) {
           	AndroidUtils.reportException(e, false);			 	
        }
        return false;
    }
    
    // returns 1 for a new rating, -1 when an existing one was rewritten, -9 on error
    public static int saveRating(Database db, int poiId, float val) {
        try{
       	 final ContentValues cv = new ContentValues();
            cv.put("ZRATING", val);
            cv.put("ZPOI", poiId);
            cv.put("ZCREATEDAT", AppUtils.currentSeconds());
            // The existence check decides between the insert and update paths; because hasRating
            // answers false when its query fails, a failed check leads to an insert.
            boolean has = hasRating(db, poiId);
            if(!has)
            {
           	 	 // New rows start unflagged so that the next exportRatingsJson picks them up.
           	 	 cv.put("ZALREADYSUGGESTED", Boolean.FALSE);
                 db.insert("ZUSERRATING", cv);
                 return 1;
            }
            
            // The update writes only rating, POI and timestamp, so an existing row keeps its
            // suggested flag; result is true when no row was touched.
            boolean result = db.update("ZUSERRATING", 
                                        "ZPOI="+poiId,cv) <= 0;

            // The method has already returned when has was false, so has is true here. If the
            // update changed rows, result becomes false and nothing more is written. The insert
            // below runs only when the update matched zero rows.
            if(!result)
           	 	result = !has;
            
            if(result)
                db.insert("ZUSERRATING", cv);

            return -1;
        }
        catch (Throwable e) {
        	AndroidUtils.reportException(e, false);
        }
        return -9;
    }
    
    /**
     * Looks up any row for this POI with a bound parameter; returns true on the first hit and
     * false when there is no row or the query throws.
     */
    private static boolean hasRating(Database db, int poiId)
    {
    	
    	Cursor c = null;
        try {
            c= db.query("zuserrating", new String[]{"z_pk"}, "ZPOI=?", new String[]{String.valueOf(poiId)});
            if(c!=null && c.moveToFirst())
           	 	return true;
            
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }finally{
            AndroidUtils.closeCursor(c);
        }
        return false;
    }
}
