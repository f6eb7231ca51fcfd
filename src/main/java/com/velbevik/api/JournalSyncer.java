/*
 * Builds a JSON snapshot of the main travel journal, its entries and the user's points of
 * interest, sends it encrypted to a sync endpoint, and then writes the server-assigned share ids
 * back into local tables. exportJournal fills the request that publishJournal encrypts and posts.
 * On success, applySyncResponse matches the returned ids to journal, entry, POI and picture rows
 * by local id or file name. The two upload methods queue one task per image file on the sync
 * service. Both DAOs are set by the constructor and released by clear.
 */
package com.velbevik.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.core.api.FormPart;
import com.velbevik.core.api.HttpHelper;
import com.velbevik.core.api.RequestHeaders;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.TripQueries;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.model.Picture;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Encoder;
import com.velbevik.tools.S3Uploader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state besides the two DAOs, so callers must call clear only after they finish using the
 * instance.
 */
public final class JournalSyncer {


	/**
	 * Journal tables: queries, row updates and the user filter appended to WHERE clauses.
	 */
	private JournalDao database;
	/**
	 * Trip data store, used for user POIs and pictures; its context is also used by the user
	 * picture upload tasks.
	 */
	private TripDao store;
	

	public JournalSyncer(TripDao store,JournalDao database){
		this.database = database;
		this.store = store;
	}
	
	
	
	/**
	 * Reads only the first row of the main journal query. It adds "journal" to the request only if
	 * that row exists, and adds "user_pois" and "user_poi_pictures" to the request directly.
	 * Failures are reported, not thrown, so a partial request can result.
	 */
	public final void exportJournal(JSONObject request) throws JSONException {
		JSONObject journalJson = new JSONObject();
		Cursor c = null;
		try {
			c = database.queryMainJournal();
			// only the first journal row is exported
			if (c != null && c.moveToNext()) {
				journalJson.put("name", c.getString(5));
				
				// Missing local ids are created and saved before export so the server reply's keys
				// can later be matched to this row. If saving fails, the error is reported but the
				// new id is still sent.
				String idLocal = c.getString(8);
				if (AppUtils.isBlank(idLocal)) {
					idLocal = AppUtils.newLocalId();
					try {
						ContentValues cv = new ContentValues();
						cv.put("ZIDLOCAL", idLocal);
						database.updateRows("ZJOURNAL", "z_pk=" + c.getInt(0), cv);
					} catch (Throwable t) {
						AndroidUtils.reportException(t, false);
					}
				}

				journalJson.put("id_local", idLocal);
				journalJson.put("id", c.getInt(1));
				journalJson.put("isMain", c.getInt(6));
				journalJson.put("journal_privacy", c.getInt(7));
				// Stored times are in milliseconds and are sent as whole seconds by integer
				// division, for example 90500 becomes 90.
				journalJson.put("created_at", c.getLong(2) / 1000);
				journalJson.put("updated_at", c.getLong(4) / 1000);
				journalJson.put("shared_at", c.getLong(3) / 1000);


				// ADD JOURNAL ENTRY
				JSONArray entries = new JSONArray();
				Cursor je = null;
				try {
					je = database.queryJournalEntries(c.getInt(0));
					while (je != null && je.moveToNext()) {
						JSONObject entryJson = new JSONObject();
						int type = je.getInt(je.getColumnIndex("ZTRIPJOURNALENTRY_ZTYPE")); // ztype
						String imageFileName = je.getString(je.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME")); //zimagefilename
						// Type 1 is a picture and needs a file name of at least 3 characters. Type
						// 2 is a note. Any other type, and any picture without a usable name, is
						// skipped without being exported.
						if (type == 1) {
							entryJson.put("type", "picture");
							if (imageFileName == null || imageFileName.length() < 3)
								continue;
						} else if (type == 2) {
							entryJson.put("type", "note");
						} else {
							continue;
						}

						String poiIdLocal = je.getString(je.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDLOCAL")); //zpoiidlocal
						// Entries without a POI local id get a new one, saved to the row so later
						// syncs reuse it.
						if (AppUtils.isBlank(poiIdLocal) || poiIdLocal.length() <= 0) {
							poiIdLocal = AppUtils.newApoiId();
							try {
								ContentValues cv = new ContentValues();
								cv.put("ZPOIIDLOCAL", poiIdLocal);
								database.updateRows("zjournalentry", "z_pk=" + je.getInt(je.getColumnIndex("_id")), cv);
							} catch (Throwable t) {
								AndroidUtils.reportException(t, c == null ? false : true);
							}
						}

						String entryLocalId = je.getString(je.getColumnIndex("ZTRIPJOURNALENTRY_ZIDLOCAL")); //zidlocal
						if (entryLocalId == null || entryLocalId.length() <= 0) {				
							entryLocalId = AppUtils.newAaLocalId();
							try {
								ContentValues cv = new ContentValues();
								cv.put("ZIDLOCAL", entryLocalId);
								database.updateRows("zjournalentry", "z_pk=" + je.getInt(je.getColumnIndex("_id")), cv);
							} catch (Throwable t) {
								AndroidUtils.reportException(t, c == null ? false : true);
							}
						}
						entryJson.put("id_local", entryLocalId);
						entryJson.put("id", je.getInt(je.getColumnIndex("ZTRIPJOURNALENTRY_ZIDSHARE"))); //zidshare
						// date and day_date carry the same value, as do caption and text.
						entryJson.put("date", je.getLong(je.getColumnIndex("ZTRIPJOURNALENTRY_ZDATE")) / 1000); //zdate
						entryJson.put("day_date", je.getLong(je.getColumnIndex("ZTRIPJOURNALENTRY_ZDATE")) / 1000); //zdate
						entryJson.put("caption", je.getString(je.getColumnIndex("ZTRIPJOURNALENTRY_ZTEXT"))); //ztext
						entryJson.put("text", je.getString(je.getColumnIndex("ZTRIPJOURNALENTRY_ZTEXT"))); //ztext
						entryJson.put("image_file_name", imageFileName);//zimagefilename
						double lon = je.getDouble(je.getColumnIndex("ZTRIPJOURNALENTRY_ZLONGITUDE")); //zlongitude
						double lat = je.getDouble(je.getColumnIndex("ZTRIPJOURNALENTRY_ZLATITUDE")); //zlatitude
						// -500 marks a missing coordinate
						if (lat != -500.0 && lon != -500.0) {
							entryJson.put("longitude", lon);
							entryJson.put("latitude", lat);
						}
						entryJson.put("poi_id", je.getInt(je.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDMTRIP"))); //zpoiidmtrip
						entryJson.put("user_poi_id", je.getInt(je.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDSHARE"))); //zpoiidshare
						entryJson.put("poi_local_id", poiIdLocal);
						entryJson.put("subject_id", je.getInt(je.getColumnIndex("ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP"))); //zsubjectidmtrip		
						entryJson.put("should_share_on_facebook", je.getInt(je.getColumnIndex("ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK")) == 1); //zshouldshareonfacebook
						entries.put(entryJson);
					}

					// APPEND USER POI AND USER POI PICTURE
					JSONArray userPois = new JSONArray();
					// User POIs and pictures are added inside the entry try block, so an exception
					// while reading entries also skips them.
					PointOfInterest.fillJsonArray(userPois, store);
					request.put("user_pois", userPois);

					JSONArray userPoiPictures = new JSONArray();
					Picture.appendJson(store, userPoiPictures);
					request.put("user_poi_pictures", userPoiPictures);
					//END
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				} finally {
					AndroidUtils.closeCursor(je);
				}

				journalJson.put("entries", entries);
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		} finally {
			AndroidUtils.closeCursor(c);
		}

		// If there is no main journal row, the request gets no "journal" key.
		if (journalJson.length() > 0)
			request.put("journal", journalJson);
	}
	
	
	/**
	 * Selects main-journal picture entries with a non-empty file name that either have no share id
	 * (null or below 1) or were updated after their share time. Uploads run later on the service.
	 * The method returns false only if the query or queueing throws, not if an upload fails.
	 */
	public final boolean uploadJournalPictures(final AutoSyncManadgerIntentService service){
		Cursor c = null;
		try {
				JournalDao dao = database;
				c = dao.query(
						"ZJOURNALENTRY",
						"left join ZJOURNAL on ZJOURNALENTRY.zjournal=zjournal.z_pk left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip",
						TripQueries.journalEntryColumns,
						 " ifnull(ZJOURNALENTRY.ZIMAGEFILENAME,'')!=''  and ZJOURNAL.ZISMAIN=1  and ZJOURNALENTRY.ZTYPE=1 and ( (ZJOURNALENTRY.ZIDSHARE is null or ZJOURNALENTRY.ZIDSHARE<1)  OR  (ZJOURNALENTRY.ZIDSHARE is not null AND ZJOURNALENTRY.ZUPDATEDAT is not null AND ZJOURNALENTRY.ZUPDATEDAT > ZJOURNALENTRY.ZSHAREDAT) )"+dao.userFilter()  , // only if it is NOT shared or updated after upload
						null);

				while (c != null && c.moveToNext()) {
					final String imageFileName = c.getString(c.getColumnIndex( "ZTRIPJOURNALENTRY_ZIMAGEFILENAME")); 
					final Context context=service.getApplicationContext();
					// imageFileName and context are captured as finals because the task runs after
					// this loop and after the cursor is closed.
					service.enqueueTask(new AutoSyncManadgerIntentService.Task2("") {
						@Override
						public void run() {
							String key = "user_pictures/" + AppPreferences.getInstance(context).loadUser(context).rank + "/journal/" + imageFileName;
							succeeded= S3Uploader.upload(context, "cdn.journalsync.example",
									key.toLowerCase(Locale.getDefault()),
									new File(AppPaths.getInstance(context).getJournalPicPath(imageFileName)),
									CannedAccessControlList.PublicRead) != null;
							succeeded=true;

						}
					});

				}
			}catch (Exception e) {
				AndroidUtils.reportException(e, false);
				return false;
			}finally{
				AndroidUtils.closeCursor(c);
			}
		return true;
	}
	
/**
 * Queues one upload per picture that is not yet shared. It stops queueing as soon as the service
 * reports that it is no longer running, leaving the remaining rows for a later run.
 */
public final boolean uploadUserPictures(final AutoSyncManadgerIntentService service){
	Cursor c = null;
    try {
            c =Picture.queryNotShared(store);
            while (c != null && c.moveToNext() &&  service.isRunning() ) {
                 
                    final String imageFileName = c.getString(c.getColumnIndex( "ZPICTURE_ZIMAGEFILENAME")); 
                    service.enqueueTask(new AutoSyncManadgerIntentService.Task2("") {
                        @Override
                        public void run() {
                                succeeded= uploadPicture(imageFileName,
                            			store.context);
                                succeeded=true;
                        }
                    });

            }
    }catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return false;
    }finally{
            AndroidUtils.closeCursor(c);
    }
    return true;
}
	

	private static boolean  uploadPicture(String fileName,Context context){
		try{
			if (fileName!=null && fileName.length() > 0) {
				S3Uploader.upload(context,
						"cdn.journalsync.example", ("user_pictures/" + AppPreferences.getInstance(context).loadUser(context).rank + "/" + fileName).toLowerCase(Locale.getDefault()), new File(AppPaths.getInstance(context).getJournalPicPath(fileName)), CannedAccessControlList.PublicRead);
				return true;
			}}catch (Exception e) {
            AndroidUtils.reportException(e, false);
    	}
		return false;
	}

	/**
	 * Returns false for an empty request. The payload and the authentication token are each
	 * AES-encrypted with a key derived from string resources, then Base64-encoded. The payload
	 * goes in a form field and the token in a header. Any exception is swallowed and also yields
	 * false.
	 */
	public final boolean  publishJournal(JSONObject request,Context context){
		try {
			if (request.length() <= 0)
				return false;
			
			String ENC_PASS=AppUtils.decryptDes(context.getString(R.string.share_m_publish_journal_key_sk),
					context.getString(R.string.share_m_publish_journal_key_em),
					context.getString(R.string.share_m_publish_journal_key_ss));
			byte[] journalData = AppUtils.aesEncrypt(request.toString().getBytes(StandardCharsets.UTF_8),  ENC_PASS);
			JSONObject userData = new JSONObject();
			userData.put("authentication_token", AppPreferences.getInstance(context).loadUser(context).getAddress(context));
			byte[] dict = AppUtils.aesEncrypt(userData.toString().getBytes(StandardCharsets.UTF_8),  ENC_PASS);
			RequestHeaders headers = new RequestHeaders();
			headers.put("X-mTrip-Dict", Base64Encoder.encode(dict ));

			ApiResponse response = HttpHelper.uploadForm(
					"https://journalsync.example/publish_user_journal",
					true,
					new FormPart(MultipartBody.Part.createFormData("user_data[data]", Base64Encoder.encode(journalData))),
					headers,
					context
			);


			// Only a successful response is parsed, with the body treated as a JSON string. Its
			// ids are applied before the method returns true.
			if (response.isSuccessful()){
					applySyncResponse(new JSONObject((String)response.body));
					return true;
			}
		
		} catch (Exception e) {
		}
		return false;
	}
	
	
	/**
	 * Updates the main journal first. A missing "journal_id" throws inside the outer try, so none
	 * of the later sections are applied. Each of the three id sections is guarded separately, so a
	 * failure in one does not stop the others.
	 */
	private String applySyncResponse(JSONObject response) throws JSONException {
		String downloadedPoiIdLocal=null;
		try {
			ContentValues cv = new ContentValues();
			cv.put("zidshare", response.getInt("journal_id"));

			// The share time is the value from todayStartMillis, not the current instant. The
			// upload query compares an entry's update time against this value.
			cv.put("zsharedat",AppUtils.todayStartMillis());
			cv.put("zuserid", database.getUserId());
			database.updateRows("zjournal", "zismain=1" + database.userFilter(), cv);

			cv.clear();

			// ADD POI ID SHARES
			try {
				// Keys are POI local ids. Each share id goes to journal entries as zpoiidshare and
				// to zpoi rows as zidshare. Rows are matched where ZIDLOCAL contains the key, with
				// single quotes doubled, so a'b becomes a''b inside the LIKE pattern.
				if (response.has("user_poi_ids")) {
					JSONObject poiIdSharesJson = response.optJSONObject("user_poi_ids");
					if (poiIdSharesJson != null) {
						Iterator<String> poiIdSharesJsonKeys = poiIdSharesJson.keys();
						while(poiIdSharesJsonKeys.hasNext() ) {
							String key = poiIdSharesJsonKeys.next();
							int share_id = poiIdSharesJson.optInt(key);

							// The same ContentValues object is reused, so it is cleared before
							// each update. Otherwise zpoiidshare would also be written to zpoi.
							cv.clear();

							cv.put("zsharedat", AppUtils.todayStartMillis());
							cv.put("zpoiidshare",share_id);



							try {
								database.updateRows("zjournalentry",  "ZIDLOCAL like '%"+key.replace("'", "''")+"%'", cv);
							} catch (Throwable t) {
								AndroidUtils.reportException(t, false);
							}
							cv.clear();
							cv.put("zsharedat", AppUtils.todayStartMillis());
							cv.put("zidshare",share_id);
							try {
								store.update("zpoi", " ZIDLOCAL like '%"+key.replace("'", "''")+"%'", cv);
							} catch (Throwable t) {
								AndroidUtils.reportException(t, false);
							}
						}
					}
				}
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}
			
			// ADD PICTURE ID SHARES
			try {
				// Picture share ids are keyed by image file name and applied to zpicture rows
				// whose file name contains the key.
				if (response.has("user_poi_picture_ids")) {
					JSONObject pictureIdSharesJson = response.optJSONObject("user_poi_picture_ids");
					if (pictureIdSharesJson != null) {
						Iterator<String> pictureIdSharesJsonKeys = pictureIdSharesJson.keys();
						while(pictureIdSharesJsonKeys.hasNext() ) {
							String key = pictureIdSharesJsonKeys.next();
							int share_id = pictureIdSharesJson.optInt(key);

							cv.clear();
							cv.put("zsharedat", AppUtils.todayStartMillis());
							cv.put("zidshare",share_id);

							try {
								store.update("zpicture", " ZIMAGEFILENAME like '%"+key.replace("'", "''")+"%'", cv);
							} catch (Throwable t) {
								AndroidUtils.reportException(t, false);
							}
						}
					}
				}
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}
			
			

			// ADD JOURNAL ENTRY ID SHARES
			try {
				// The pattern here has only a leading wildcard, so it matches entry local ids that
				// end with the key. If the value is not a JSON object, the method returns before
				// applying any entry ids.
				if (response.has("journal_entry_ids")) {
					JSONObject idSharesJson = response.optJSONObject("journal_entry_ids");
					if (idSharesJson == null)
						return downloadedPoiIdLocal;

					cv.clear();
					Iterator<?> idLocalObjects = idSharesJson.keys();

					while (idLocalObjects.hasNext()) {
						try {
							cv.clear();

							cv.put("zsharedat", AppUtils.todayStartMillis());

							String idLocal = idLocalObjects.next().toString();
							// getInt throws for a non-numeric value. The per-key catch reports it
							// and moves on to the next key.
							cv.put("zidshare", idSharesJson.getInt(idLocal));
							database.updateRows("zjournalentry", "zidlocal like '%" + idLocal.replace("'", "''") + "'", cv);
						} catch (Throwable t) {
							AndroidUtils.reportException(t, false);
						}
					}
				}
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}

			
		} catch (Throwable t) {
			AndroidUtils.reportException(t, false);
		}
		return downloadedPoiIdLocal;
	}
	
	/**
	 * Drops both DAO references. After this, any method that uses them fails with a null
	 * reference; inside their try blocks that failure is reported or swallowed.
	 */
	public final void clear(){
		store=null;
		database=null;
	}
	
}
