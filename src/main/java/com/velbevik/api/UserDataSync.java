/*
 * Syncs the user's trips, points of interest, pictures and favorites with a remote service. The
 * static fetch methods send an AES-encrypted, Base64-encoded parameter block, with its key first
 * recovered by decryptDes from three string resources. importTrip and importPois then write the
 * downloaded data into the local database. The instance methods use the TripDao given to the
 * constructor to build outgoing JSON, encrypt it the same way and post it as a multipart form,
 * then write the server-assigned share ids back onto local rows. Caught exceptions are reported
 * through AndroidUtils.reportException, and the methods then return null, false or -1 as their
 * Javadoc says.
 */
package com.velbevik.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.aruba.guide.R;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.core.api.FormPart;
import com.velbevik.core.api.HttpHeader;
import com.velbevik.core.api.HttpHelper;
import com.velbevik.dao.Database;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.PhotoDao;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.SyncCondition;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.Picture;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.model.TripData;
import com.velbevik.model.TripVisit;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Encoder;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.S3Uploader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataSync {

	/**
	 * Every instance method reads and writes through this DAO. It is also passed to the
	 * GuideQueries, Trip, TripVisit, Picture and PointOfInterest helpers.
	 */
	private TripDao database;
	
	public UserDataSync(TripDao database) {
		this.database = database;
	}

	/**
	 * Is the USER sync (Itineraries, Favorites) enabled?
	 * @return boolean
	 */
	public static boolean isEnabled(){
		return true;
	}

	/* ========================================================== */

	/**
	 * get user favorites with user pois from the server
	 * @param context application context
	 * @param db database
	 * @return the response JSON, or <b>null</b> on failure
	 */
	public static JSONObject fetchFavorites(Context context, Database db){
		
		try{
			//request parameters
			JSONObject reqParams = new JSONObject();
			reqParams.put("device_type", AppPreferences.getInstance(context).deviceInfo);
			reqParams.put("udid", 		AndroidUtils.getFlightNotificationId(context) );
			Object[] objGuide = GuideQueries.getSelectedGuideInfo(db);
			// getSelectedGuideInfo may return null or a short array. guide_sku (index 1) and
			// location (index 0) are sent only when there are at least three elements.
			if (objGuide != null && objGuide.length >= 3) {
				reqParams.put("guide_sku", objGuide[1] );
				reqParams.put("location", objGuide[0]  );
			}
			// The authentication token is the getAddress value of the stored user.
			reqParams.put("authentication_token", 	AppPreferences.getInstance(context).loadUser(context).getAddress(context)	);
			
			//encrypted request
				String keyBytes = AppUtils.decryptDes(
						context.getString(R.string.LPUOKTYJRTHERGYT_sk), 
						context.getString(R.string.LPUOKTYJRTHERGYT_em), 
						context.getString(R.string.LPUOKTYJRTHERGYT_ss));
				// The parameters are serialized as UTF-8, AES-encrypted with the recovered key and
				// Base64-encoded. fetchWithDict sends this string.
				String params =  Base64Encoder.encode(
			                             AppUtils.aesEncrypt(reqParams.toString().getBytes(StandardCharsets.UTF_8), keyBytes)
			    );
				
	        // Only a successful response is parsed. A body that is not valid JSON throws
	        // JSONException, which is caught below, and the method returns null.
	        ApiResponse resp = HttpHelper.fetchWithDict("https://travelapp.example/get_user_favorites_with_user_pois", params, context);
	        if (resp.isSuccessful()) {
				return new JSONObject((String)resp.body);
			}

		} catch (Exception ex) {
			AndroidUtils.reportException(ex, false);
		}
		
		return null;
	}
	
	
	/**
	 * get user itineraries with user pois from the server
	 * @param context application context
	 * @param db database
	 * @return the response JSON, <code>{"result" : 203}</code> on HTTP 203, or <b>null</b> otherwise
	 */
	public static JSONObject fetchItineraries(Context context, Database db){
		
		UserDataSync.class.getName();
		new Diagnostics((short) 0);
		
		try{
			//request parameters
			JSONObject reqParams = new JSONObject();
			reqParams.put("device_type", AppPreferences.getInstance(context).deviceInfo);
			reqParams.put("udid", 		AndroidUtils.getFlightNotificationId(context) );
			Object[] objGuide = GuideQueries.getSelectedGuideInfo(db);
			if (objGuide != null && objGuide.length >= 3) {
				reqParams.put("guide_sku", objGuide[1] );
				reqParams.put("location", objGuide[0]  );
			}
			reqParams.put("authentication_token", 	AppPreferences.getInstance(context).loadUser(context).getAddress(context)	);
			
			//encrypted request
				String keyBytes = AppUtils.decryptDes(
						context.getString(R.string.LPUOKTYJRTHERGYT_sk), 
						context.getString(R.string.LPUOKTYJRTHERGYT_em), 
						context.getString(R.string.LPUOKTYJRTHERGYT_ss));
				String params =  Base64Encoder.encode(
			                             AppUtils.aesEncrypt(reqParams.toString().getBytes(StandardCharsets.UTF_8), keyBytes)
			    );
				
	        ApiResponse resp = HttpHelper.fetchWithDict("https://travelapp.example/get_user_itineraries_with_user_pois", params, context);
	        // A 200 returns the parsed body. A 203 becomes the marker {"result": 203}, so callers
	        // can tell it apart from a failure. Any other code falls through to null.
	        if (resp.code == 200) {
				return new JSONObject((String)resp.body);
	        } else if (resp.code == 203) {
				return new JSONObject("{\"result\" : 203}");
	        }

		} catch (Exception ex) {
			AndroidUtils.reportException(ex, false);
		}
		
		return null;
	}
	

	
	/**
	 * add information about a new itinerary to the database
	 * @param td information about the trip
	 * @param dao Dao Database 
	 * @return <b>true</b> if success, <b>false</b> otherwise
	 */
	public static boolean importTrip(TripData td, TripDao dao){
		boolean success = false;

		try{
			// The trip is loaded by the server id td.id and then overwritten field by field. It is
			// made main and active and reset to day 1, period 1.
			Trip trip = Trip.loadByShareId(td.id, dao);
			trip.currentDay = 1;
			trip.currentPeriod = 1;
			trip.name      = td.name;
			// Server dates are UTC milliseconds, and utcToLocal shifts them before they are
			// stored.
			trip.setStartDate(AppUtils.utcToLocal(td.startDate.getTime()))	;
			trip.setEndDate  (AppUtils.utcToLocal(td.endDate.getTime()))	;
			trip.isMain  = true;
			trip.isActive = true;
			trip.shareId  = td.id;
			trip.userId   = td.userId;
			// webPage is set only for a non-empty identifier; otherwise the loaded trip keeps its
			// earlier value.
			if (td.identifier != null && td.identifier.length() > 0) {
				trip.webPage = "https://travelapp.example/trip/" + td.identifier; 
			}
			Trip.removeOrphans(dao);
			Trip.save(trip, false, true, dao);

			int cnt = td.visits.length();
			
			// The local primary key is read back after the save, because each visit record is
			// added with this key rather than with the share id.
			int tripId = dao.findPkByIdShareRaw(trip.shareId, "ztrip");
			
			// All visits are inserted in one transaction. A field missing from a visit becomes 0
			// through optInt.
			dao.beginTransaction();
			for (int i = 0; i < cnt; i++){
				JSONObject visit = td.visits.optJSONObject(i);
				TripVisit.addVisitRecord(
						visit.optInt("poi_id"), 		//poiId
						visit.optInt("user_poi_id"), 	//poiShareId
						visit.optInt("day_number"), 	//dayNumber
						visit.optInt("period_type_id"), //period
						visit.optInt("order_in_period"),
						tripId, dao);
			}			
			dao.setTransactionSuccessful();
			dao.endTransaction();
			success = true;
			
		} catch (Exception ex) {
			AndroidUtils.reportException(ex, false);
		}
		return success;
	}
	
	/**
	 * store user pois to the database
	 * @param sdf date format
	 * @param db database
	 * @param pois json array of pois
	 * @param context application context
	 * @param stopCondition import stops as soon as it is no longer running
	 */
	public static void importPois(SimpleDateFormat sdf, Database db, JSONArray pois, Context context, SyncCondition stopCondition){
		// A null array returns at once, without the flush or the download that follow the loop.
		if (pois == null) {
			return;
		}
		int cntPois = pois.length();
		
		AppPreferences.getInstance(context);
		new Diagnostics('\0');
		
		for (int i = 0; i < cntPois; i++) {
			// The stop condition is checked before each poi and each picture. Stopping breaks the
			// loop, but the flush and the download still run.
			if (!stopCondition.shouldContinue()) {
				break;
			}
			
			try{
				JSONObject poi= pois.getJSONObject(i);
				PointOfInterest p = PointOfInterest.fromJson(poi);
				
				// Pictures have their own try, so a bad picture does not stop the poi itself from
				// being saved after them.
				try {
					JSONArray pictures = poi.optJSONArray("pictures");
					if (pictures != null) {
						int cntPictures = pictures.length();
						for (int j = 0; j < cntPictures && stopCondition.shouldContinue(); j++){
							Picture pic = new Picture();
							JSONObject picture = pictures.optJSONObject(j);
							pic.poiMtripId = picture.optInt("poi_id");
							pic.poiShareId = picture.optInt("user_poi_id");
							// A date that does not parse throws ParseException, which skips the
							// remaining pictures of this poi.
							pic.setDate(sdf.parse(picture.optString("date_picture")));
							pic.userId = picture.optInt("user_id");
							pic.mtripId = (picture.optInt("id"));
							pic.imageFileName = picture.optString("image_file_name");
							
							// optDouble returns NaN when a coordinate is missing.
							pic.setLatitude (picture.optDouble("latitude"));
							pic.setLongitude(picture.optDouble("longitude"));
							// An explicit "position" wins. Otherwise is_main true gives 1, and
							// false or missing gives 0.
							pic.position = picture.has("position") ?
									picture.optInt("position") :  (picture.optBoolean("is_main") ? 1 : 0) ;
							Picture.save(pic, false, db);
						}
					}
				} catch (Exception ex) {
					AndroidUtils.reportException(ex, false);
				}
				
				//store the poi itself				
				PointOfInterest.saveWithNotify(p, false, null, false, db);

			} catch (Exception ex) {
				AndroidUtils.reportException(ex, false);
			}
		}
		//database updated
		
		try {
			// Flushes once, after all pois have been written.
			final DatabaseManager dbs = DatabaseManager.getInstance(db.context);
			dbs.flush();
			
		} catch (Exception ex) {
			AndroidUtils.reportException(ex, false);
		}
		
		AppSettings.getInstance(context);
		// A download starts after every non-null import, whether it ran to the end or was stopped.
		DownloadLauncher.startDownload(context,
                AppSettings.getAppNameLower(),
                AppSettings.isCategoryPoiTranslated(context),
                AppSettings.getLegacyCategoryId(context),
                true, false);
	}
	
	
	/**
	 * send user itinerary data to the server
	 * @param context - application context
	 * @return <b>1</b> if success, the HTTP status code if the server did not accept the data, <b>-1</b> on error
	 */
	public int uploadItinerary(Context context){
		// Stays -1 if anything throws before a response code is assigned.
		int result = -1;
		
		Cursor cursor = null;
		try{
			/**
			 * define request parameters
			 */
			JSONObject regParams = new JSONObject();
			regParams.put("device_type", AppPreferences.getInstance(context).deviceInfo);
			regParams.put("udid", 		 AndroidUtils.getFlightNotificationId(context));

			Object[] objGuide = GuideQueries.getSelectedGuideInfo(database);
			if (objGuide != null && objGuide.length >= 3) {
				regParams.put("guide_sku", objGuide[1]);
				regParams.put("location",  objGuide[0]);
			}
			regParams.put("authentication_token", AppPreferences.getInstance(context).loadUser(context).getAddress(context));
			
			//encrypted request
			String  params= null;
			// The header key comes from a different set of three resources than the one the
			// favorites calls use.
			String reqKey = AppUtils.decryptDes(
					context.getString(R.string.WYRJSFGHAERYHTHA_sk), 
					context.getString(R.string.WYRJSFGHAERYHTHA_em), 
					context.getString(R.string.WYRJSFGHAERYHTHA_ss));
            params = Base64Encoder.encode( AppUtils.aesEncrypt(regParams.toString().getBytes(StandardCharsets.UTF_8), reqKey) );
			/**
			 * define itinerary parameters
			 */
			JSONObject itineraryData = new JSONObject(); //prepare itinerary data
			JSONObject tripFields = new JSONObject();
			Trip trip = Trip.loadMainTrip(database);
			// A positive shareId means the server already knows the trip, so it is sent as "id";
			// otherwise the local id is sent.
			if (trip.shareId > 0) {
				tripFields.put("id", trip.shareId);
			} else {
				tripFields.put("id_local", trip.localId);
			}
			// Times are sent in seconds: 1700000000123 ms becomes "1700000000". Only created_at
			// goes through utcToLocal first.
			tripFields.put("created_at", String.valueOf(AppUtils.utcToLocal(trip.createdAt)/1000) );
			// An unnamed trip gets the localized itinerary title, formatted with the selected
			// guide's name.
			tripFields.put("name", 		 trip.name != null ? trip.name : database.context.getString(R.string.My_Itinerary___STRING, GuideQueries.getSelectedName(true, database)));
			tripFields.put("start_date", String.valueOf(trip.getStartDate()/1000) );
			tripFields.put("end_date", 	 String.valueOf(trip.getEndDate()/1000) );
			tripFields.put("user_id", 	 AppPreferences.getUserId(database.context));
			itineraryData.put("trip", tripFields);

			// The cursor is closed in the finally block, even when building the JSON fails.
			cursor = TripVisit.queryMainTripVisits(database);
			JSONArray visits = new JSONArray();
			if (cursor != null) {
				final int i_z_pk 		   = cursor.getColumnIndex("ZVISIT_Z_PK");
				final int i_dayNumber      = cursor.getColumnIndex("ZVISIT_ZDAYNUMBER");
				final int i_periodType     = cursor.getColumnIndex("ZVISIT_ZPERIODTYPE");
				final int i_orderInPeriod  = cursor.getColumnIndex("ZVISIT_ZORDERINPERIOD");
				final int i_poi_id         = cursor.getColumnIndex("ZA_ZIDMTRIP");
				final int i_poi_share_id   = cursor.getColumnIndex("ZA_ZIDSHARE");
				final int i_poi_local_id   = cursor.getColumnIndex("ZA_ZIDLOCAL");
				
				while (cursor.moveToNext()) {
					JSONObject visit = new JSONObject();
					visit.put("id" 				,cursor.getInt(   i_z_pk 				));
					visit.put("day_number" 		,cursor.getInt(   i_dayNumber			));
					visit.put("order_in_period" ,cursor.getInt(   i_orderInPeriod		));
					
					int poi_id = cursor.getInt(i_poi_id);
					int poi_share_id = cursor.getInt(i_poi_share_id);
					String poi_local_id = cursor.getString(i_poi_local_id);
					// A visit names its poi by the first available id: the server poi id, then the
					// user-poi share id, then the local id. org.json drops the key if the local id
					// is null.
					if(poi_id > 0) {
						visit.put("poi_id", poi_id);
					} else if (poi_share_id > 0) {
						visit.put("user_poi_id", poi_share_id);
					} else {
						visit.put("poi_local_id",poi_local_id);
					}
					visit.put("period_type_id" ,cursor.getInt( i_periodType));
					
					visits.put(visit);
				}
				// Visits are nested inside the trip object and left out when there are none.
				if (visits.length() > 0) {
					tripFields.put("visits", visits);
				}
			}
			
			JSONArray pois = new JSONArray();
			PointOfInterest.fillJsonArray(pois, database);
			
			/*** gather deleted objects*/
			putDeletedObjects(itineraryData);
			itineraryData.put("user_pois", pois);
			JSONArray pictures = new JSONArray();
			Picture.appendJson(database, pictures);
			itineraryData.put("user_poi_pictures", pictures);
			putFavorites(itineraryData);
			
			// The body key is recovered again from the same resources as the header key.
			String key = AppUtils.decryptDes(
                    context.getString(R.string.WYRJSFGHAERYHTHA_sk),
                    context.getString(R.string.WYRJSFGHAERYHTHA_em),
                    context.getString(R.string.WYRJSFGHAERYHTHA_ss));
			byte[] encData = AppUtils.aesEncrypt(itineraryData.toString().getBytes(StandardCharsets.UTF_8), key);
            String encodedData = Base64Encoder.encode(encData);
			// The encrypted body goes in the form field "user_data[data]", and the encrypted
			// parameters go in the request header.
			ApiResponse resp = HttpHelper.uploadForm("https://travelapp.example/save_user_itinerary", true,
				new FormPart(MultipartBody.Part.createFormData("user_data[data]", encodedData)),
				new HttpHeader("X-mTrip-Dict", params),
				context);
			int code = resp.code;
            // Only a 200 with a body counts as success. Any other code is returned as it is, and
            // so is a 200 with a null body.
            if (code == 200 && resp.body != null) {
	            JSONObject jsonObj = new JSONObject((String) resp.body);
	            //-update local-share id associations
				if (trip.shareId <= 0) {
					trip.shareId = jsonObj.optInt("trip_id");
					trip.webPage = jsonObj.optString("trip_url");
					Trip.saveAndCache(trip, false, database);
				}
	            // user_poi_ids maps each local poi id to its server id. Quotes are doubled for the
	            // SQL literal, so a'b becomes 'a''b'.
	            JSONObject objPoiPkey = jsonObj.optJSONObject("user_poi_ids");//key: local poi id
	            if (objPoiPkey != null) {
	            	@SuppressWarnings("unchecked")
					Iterator<String> keys = (Iterator<String>)objPoiPkey.keys();
	            	ContentValues dataToUpdate = new ContentValues();
	            	try {
	            		while (keys.hasNext()) {
				            String pKey = keys.next().toString();
				            dataToUpdate.put("zidshare", objPoiPkey.optInt(pKey));
				            database.update("ZPOI", "ZIDLOCAL like '" + pKey.replace("'", "''") + "'", dataToUpdate);
				            dataToUpdate.clear();
	            		}
	            	} catch (Throwable e) {
	            		AndroidUtils.reportException(e, false);
	            	}
	            } // if (objPoiPkey != null)
                result = 1; //success
            } else {
            	result = code; 
            }
            
        } catch (Exception ex) {
        	AndroidUtils.reportException(ex, false);
        } finally {
        	AndroidUtils.closeCursor(cursor);
        }
        
        return result;
	
	}
	
	
	/**
	 * Drops the user reviews already sent as suggestions (see Review.markSuggested).
	 */
	public void deleteReviews(){
		try {
			// Deletes reviews already marked as suggested whose server id is null, empty or 0.
			database.delete("ZREVIEW", "zalreadysuggested=1 AND (ifnull(zidmtrip,'')='' OR zidmtrip=0)");
		} catch (Exception ex) {
			AndroidUtils.reportException(ex, false);
		}
	}

	/**
	 * send information about user favorites to the server
	 * @param context - application context
	 * @return <b>1</b> if success, the HTTP status code if the server did not accept the data, <b>-1</b> on error
	 */
	public int uploadFavorites(Context context){
		// Follows the same steps as uploadItinerary but sends only user pois and favorites. Its
		// key comes from the same resources the fetch methods use.
		try{
			/**
			 * define request parameters
			 */
			JSONObject favParams = new JSONObject();
			favParams.put("device_type", AppPreferences.getInstance(context).deviceInfo);
			favParams.put("udid", 		 AndroidUtils.getFlightNotificationId(context));
			Object[] objGuide = GuideQueries.getSelectedGuideInfo(database);
			if (objGuide != null && objGuide.length >= 3) {
				favParams.put("guide_sku", objGuide[1]);
				favParams.put("location",  objGuide[0]);
			}
			favParams.put("authentication_token", AppPreferences.getInstance(context).loadUser(context).getAddress(context));
			
			//encrypted request
			String reqKey = AppUtils.decryptDes(
					context.getString(R.string.LPUOKTYJRTHERGYT_sk), 
					context.getString(R.string.LPUOKTYJRTHERGYT_em), 
					context.getString(R.string.LPUOKTYJRTHERGYT_ss));
            // These bytes are Base64-encoded only where the header is built.
            byte[] params = AppUtils.aesEncrypt(favParams.toString().getBytes(StandardCharsets.UTF_8), reqKey);

            /**
             * define favorites parameters
             */
            JSONObject allData = new JSONObject(); //prepare favorites data
            JSONArray pois = new JSONArray();
            PointOfInterest.fillJsonArray(pois, database);
            allData.put("user_pois", pois);
            putFavorites(allData);
            
            reqKey = AppUtils.decryptDes(
                    context.getString(R.string.LPUOKTYJRTHERGYT_sk),
                    context.getString(R.string.LPUOKTYJRTHERGYT_em),
                    context.getString(R.string.LPUOKTYJRTHERGYT_ss));
            byte[] encData = AppUtils.aesEncrypt(allData.toString().getBytes(StandardCharsets.UTF_8), reqKey);
			String encStr = Base64Encoder.encode(encData);
			
			ApiResponse resp =  HttpHelper.uploadForm("https://travelapp.example/save_user_favorites", true,
				new FormPart(MultipartBody.Part.createFormData("user_data[data]", encStr)),
				new HttpHeader("X-mTrip-Dict", Base64Encoder.encode(params)),
				context);
			int code = resp.code;
            if (code == 200  && (resp.body != null)) {
	            JSONObject jsonObj = new JSONObject((String) resp.body);
	            //-update local-share id associations
	            JSONObject objPoiPkey = jsonObj.optJSONObject("user_poi_ids");//key: local poi id
	            if (objPoiPkey != null) {
	            	@SuppressWarnings("unchecked")
					Iterator<String> keys = (Iterator<String>)objPoiPkey.keys();
	            	ContentValues dataToUpdate = new ContentValues();
	            	try {
	            		while (keys.hasNext()) {
	                		String pKey = keys.next().toString();
	                		// Besides the server id, each matched poi gets zsharedAt set to the
	                		// start of today.
	                		dataToUpdate.put("zsharedAt", AppUtils.todayStartMillis());
	                		dataToUpdate.put("zidshare", objPoiPkey.optInt(pKey));
	                		database.update("ZPOI", "ZIDLOCAL like '" + pKey.replace("'", "''") + "'", dataToUpdate);
	                		dataToUpdate.clear();
	            		}
	            	} catch (Throwable e) {
	            		AndroidUtils.reportException(e, false);
	            	}
	            }
	            // if (objPoiPkey != null)
				return 1;
            }

				// Reached for any code other than 200, or for a 200 with a null body.
				return code;
        } catch (Exception ex) {
        	AndroidUtils.reportException(ex, false);
            return -1;
        }
	}
	


    /**
     * queue an upload task for each picture that is not shared yet
     * @param syncManager service that runs the upload tasks
     * @return <b>false</b> if an error occurred, <b>true</b> otherwise
     */
	public boolean uploadPictures(final AutoSyncManadgerIntentService syncManager){
        Cursor cursor = null;
        AutoSyncManadgerIntentService.Task2 task = null;
        try{
            // Stops queuing as soon as the cursor ends or the sync service is no longer running.
            cursor = Picture.queryNotShared(database);
            while (cursor != null && cursor.moveToNext() && syncManager.isRunning()) {
                // The file name is captured for the task, which runs later on the service. The
                // result of uploadPicture is ignored.
                final String fileName = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZIMAGEFILENAME"));
                task = new AutoSyncManadgerIntentService.Task2("") {
                    @Override
                    public final void run() {
                        uploadPicture(fileName, syncManager.getApplicationContext());
                    }
                };
                syncManager.enqueueTask(task);
            }

        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            return false;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        // true means only that the tasks were queued, not that any upload finished.
        return true;

    }


    /**
	 * fill JSON object with user favorite data
	 * @param data, JSON Object to fill with data
	 * @throws JSONException
	 */
	private void putFavorites(JSONObject data) throws JSONException {
		// user_favorites is always written. After a read error it holds only the rows read so far.
		JSONArray favorites = new JSONArray();

		Cursor cursor = null;
		try {
			cursor = database.getFavorites();
			while (cursor != null && cursor.moveToNext()) {
				JSONObject fav = new JSONObject();

				int poi_id = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
				int poi_share_id = cursor.getInt(cursor.getColumnIndex("ZA_ZIDSHARE"));
				String poi_local_id = cursor.getString(cursor.getColumnIndex("ZA_ZIDLOCAL"));
				// The same id priority as visits is used. A row with no usable id still adds an
				// empty object.
				if (poi_id > 0) {
					fav.put("poi_id", poi_id);
				} else if (poi_share_id > 0) {
					fav.put("user_poi_id", poi_share_id);
				} else if (!AppUtils.isBlank(poi_local_id)) {
					fav.put("poi_local_id", poi_local_id);
				}

				favorites.put(fav);
			}
		} catch (Exception ex) {
			AndroidUtils.reportException(ex, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}

		data.put("user_favorites", favorites);
	}

	
	/**
	 * fill JSON object with the deleted objects, if there are any
	 * @param data JSON Object to fill with data
	 * @throws JSONException 
	 */
	private void putDeletedObjects(JSONObject data) throws JSONException {
		JSONArray deletedObjects = new JSONArray();
		
		Cursor cursor = null;
		try{
			cursor = database.getDeletedObjects();
			while (cursor != null && cursor.moveToNext()) {
				JSONObject deletedObject = new JSONObject();
				
				deletedObject.put("id", cursor.getInt (cursor.getColumnIndex("ZDELETEDOBJECTS_ZOBJECTSHAREID")));
				deletedObject.put("object_class", cursor.getString (cursor.getColumnIndex("ZDELETEDOBJECTS_ZOBJECTCLASS")));
				
				deletedObjects.put(deletedObject);
			}
		} catch (Exception ex) {
			AndroidUtils.reportException(ex, false);
		} finally {
			AndroidUtils.closeCursor(cursor);
		}

		// The key is added only when at least one deleted object exists.
		if (deletedObjects.length() > 0) {
			data.put("user_deleted_objects", deletedObjects);
		}
	}

	
	/**
	 * upload picture to the server 
	 * @param imageFilename - String
	 */
	private boolean uploadPicture(String imageFilename, Context context){
		try{
			// A null or empty file name returns false without any upload.
			if (imageFilename != null && imageFilename.length() > 0) {							
				String bucket = "cdn.travelapp.example";
				// Object key layout: "user_pictures/<userId>/<fileName>".
				String key    = "user_pictures/" + AppPreferences.getUserId(database.context) + "/"+ imageFilename;
				File file = new File(PhotoDao.getFilePath(imageFilename, context));
				// Uploaded with a public-read ACL. A non-null result from S3Uploader counts as
				// success.
				return S3Uploader.upload(context, bucket, key, file, CannedAccessControlList.PublicRead) != null;
			}				
		} catch (Exception ex){
			AndroidUtils.reportException(ex, false);
		}
		return false;
	}
		
}
