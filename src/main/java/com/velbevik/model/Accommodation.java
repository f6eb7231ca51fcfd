/*
 * Imports a voyage's accommodations from a JSON array into the local database, and deletes them
 * again either by voyage or by point of interest. The import builds one entity from each JSON
 * object and saves it. It then writes that entity's travel tags, name translations and transport
 * distances, so one object produces rows in several tables. Both delete methods remove dependent
 * tag and transport-option rows before the accommodation rows. Every method reports its exceptions
 * instead of throwing them.
 */
package com.velbevik.model;

import android.content.ContentValues;

import com.velbevik.dao.Database;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.entity.BaseModel;
import com.velbevik.dao.services.CancelCheck;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Accommodation extends BaseModel
{

	/**
	 * The result comes only from the final ZACCOMMODATION delete. An exception at any step skips
	 * the remaining deletes and returns false.
	 */
	public static boolean deleteForVoyage(Database database, int intVoyageId)
	{
		boolean blnReturn = false;
		try
		{
			String strWhere = "ZMODELTYPE='accommodation' "
					+ " and zmodelid in( "
					+ " select zidmtrip from ZACCOMMODATION "
					+ " where zvoyageid=" + intVoyageId + ")";
			// Tag and transport-option rows are found through the accommodations' zidmtrip values,
			// so both deletes must run while the ZACCOMMODATION rows still exist.
			database.delete("ZMODELTRAVELTAG", strWhere);

			database.delete("ZTRANSPORTOPTION",
					" ZTRANSPORTOPTION.ZACCOMMODATIONID in ("
							+ "select distinct zidmtrip "
							+ "from ZACCOMMODATION "
							+ " where zvoyageid=" + intVoyageId + ")", null);

			blnReturn = database.delete("ZACCOMMODATION",
					 "zvoyageid=" + intVoyageId);
		}
		catch (Throwable ex)
		{
			AndroidUtils.reportException(ex, false);
		}

		return blnReturn;
	}

	/**
	 * The argument is matched against zpoi.z_pk, and each subquery turns it into that POI's
	 * zidshare. When no such POI exists, the subqueries yield NULL, the comparisons never hold,
	 * and nothing is deleted.
	 */
	public static boolean deleteForPoi(int intPoiIdShare, Database database)
	{
		boolean blnTemp = false;
		try
		{
			database.delete("ZMODELTRAVELTAG",
					"ZMODELTYPE='accommodation' "
							+ " and zmodelid>0 "
							+ " and zmodelid =(select zidshare "
							+ "from zpoi"
							+ " where z_pk="
							+ intPoiIdShare
							+ " limit 1 ) ");

			database.delete("ZTRANSPORTOPTION",
					" ZTRANSPORTOPTION.ZACCOMMODATIONID "
							+ "=(select zidshare "
							+ "from zpoi"
							+ " where z_pk="
							+ intPoiIdShare
							+ " limit 1 ) ", null);


			// Only this delete decides the returned value. The earlier deletes may succeed while
			// this one returns false.
			blnTemp = database.delete("ZACCOMMODATION",
					  "zpoiidshare =(select zidshare from "
							+ "zpoi where z_pk=" + intPoiIdShare + " limit 1 ) ");
		}
		catch (Throwable ex)
		{
			AndroidUtils.reportException(ex, false);
		}

		return blnTemp;
	}

	/**
	 *
	 * @param jsonAccommodations
	 * json array of accommodations data
	 */
	public static void importAccommodations(int intDestinationId, int intVoyageId, int intUserId,
			JSONArray jsonAccommodations, SimpleDateFormat sdf, CancelCheck objCancelCheck,
			Database objConnection)
	{
		// Each array element that is a JSON object becomes one saved accommodation, and other
		// elements are skipped. The loop stops early once objCancelCheck reports inactive, and
		// rows already saved stay in place.
		try
		{
			JSONObject objAccommodationJSON = null;
			Accommodation objAccommodation = null;
			// One ContentValues is reused for every translation row. It is cleared before each
			// insert so model columns from the previous row never leak into the next one.
			ContentValues objValues = new ContentValues();

			DestinationQueries.hasDestinationTranslation(objConnection, intDestinationId);

			// any failure while importing an accommodation stops the whole import
			for (int i = 0; jsonAccommodations != null && i < jsonAccommodations.length() && (objCancelCheck == null || objCancelCheck.isActive()); i++)
			{
				objAccommodationJSON = jsonAccommodations.optJSONObject(i);
				if (objAccommodationJSON != null)
				{
					objAccommodation = new Accommodation(intVoyageId, intUserId,
							objAccommodationJSON, sdf);

					int poiId = 0;
					int userPoiId = 0;

					DatabaseManager.getInstance(objConnection.context).save(objAccommodation, true);

					// Tags are linked to the JSON "id" value, not to any key produced by the save
					// above.
					saveTravelTags(objConnection, objAccommodationJSON.optJSONArray("tags"),
							objAccommodationJSON.optInt("id"));

					if(objAccommodationJSON.has("translations"))
					{
						JSONObject objTranslations  = objAccommodationJSON.optJSONObject("translations");
						Iterator<String> keys = null;
						if(objTranslations!=null)
						{
							poiId = objAccommodationJSON.optInt("poi_id");
							userPoiId = objAccommodationJSON.optInt("user_poi_id");
							keys = objTranslations.keys();
							String key = null,value;
							// The cancel check is repeated here so a long translation map also
							// stops promptly.
							while(keys !=null && keys.hasNext() && (objCancelCheck == null || objCancelCheck.isActive()) )
							{
								key = keys.next();
								value = objTranslations.optString(key);
								try
								{
									objValues.clear();
									objValues.put("zname", value);
									// A positive poi_id takes precedence. poi_id 12 with
									// user_poi_id 7 gives ZMODELID 12 and ZMODELIDSHARE -1. poi_id
									// 0 with user_poi_id 7 gives -1 and 7. When both are 0, the
									// row carries only the name and language.
									if(poiId >0)
									{
										objValues.put("zmodeltype", "poi");
										objValues.put("ZMODELID", poiId);
										objValues.put("ZMODELIDSHARE", -1);
									}else if(userPoiId>0)
									{
										objValues.put("zmodeltype", "poi");
										objValues.put("ZMODELID", -1);
										objValues.put("ZMODELIDSHARE", userPoiId);
									}
									// Each JSON key is stored as the language: {"en": "Harbour
									// Hotel"} stores zlanguage en with that name.
									objValues.put("zlanguage", key);
									objConnection.insert("ZTRANSLATION", objValues);
								}
								catch (Throwable e)
								{
									// A failed translation insert is reported, and the next key is
									// still tried.
									AndroidUtils.reportException(e, false);
								}
							}
						}
					}

					// Distances are imported whether or not the object has translations.
					TransportOption.importDistances(objAccommodationJSON, objConnection);
				}
			}
		}
		catch (Exception ex)
		{
			AndroidUtils.reportException(ex, false);
		}
	}

	/**
	 * Writes one ZMODELTRAVELTAG row of model type accommodation for each tag object with a
	 * positive id. Returns 1 once a non-empty array has been walked. Returns -1 for a null or
	 * empty array, or when an exception such as a non-object element stops the loop; tags inserted
	 * before that point remain.
	 */
	private static int saveTravelTags(Database objConnection, JSONArray jsonTravelTags,
			int intAccommodationId)
	{
		int intTemp = -1;
		try
		{
			ContentValues objTags = new ContentValues();

			if (jsonTravelTags != null && jsonTravelTags.length() > 0)
			{
				int intTagId = 0;
				objTags.clear();
				// objTags is not cleared per tag, but every insert sets the same five keys, so
				// each row carries only the current tag's values.
				for (int j = 0; j < jsonTravelTags.length(); j++)
				{
					intTagId = jsonTravelTags.optJSONObject(j).optInt("id");
					if (intTagId > 0)
					{
						objTags.put("ZDESTINATIONID", -1);
						objTags.put("zmodelid", intAccommodationId);
						objTags.put("ZMODELIDSHARE", -1);
						objTags.put("ztag", intTagId);
						objTags.put("zmodeltype", "accommodation");
						objConnection.insert("ZMODELTRAVELTAG", objTags);
					}
				}
				intTemp = 1;
			}
		}
		catch (Throwable ex)
		{
			AndroidUtils.reportException(ex, false);
		}

		return intTemp;
	}

	/**
	 * Missing numeric fields become 0 through optInt. A date is parsed only when its string is not
	 * blank. A parse failure is reported, and that date keeps its default value.
	 */
	private Accommodation(int intVoyageId, int intUserId,
			JSONObject objAccommodation, SimpleDateFormat sdf)
	{
		voyageId = intVoyageId;
		userId = intUserId;
		id = objAccommodation.optInt("id") ;
		creatorId = objAccommodation.optInt("creator_id") ;
		poiId = objAccommodation.optInt("poi_id") ;
		userPoiId = objAccommodation.optInt("user_poi_id") ; 
		name = objAccommodation.optString("name") ;
		{
			String strTemp = objAccommodation.optString("start_date");
			boolean blnBlank;
			if (!(blnBlank = AppUtils.isBlank(strTemp)))
			{
				try
				{
					startDate = sdf.parse(strTemp).getTime();
				}
				catch (Exception ex)
				{
					// blnBlank is always false inside this branch, so the report always passes
					// false.
					AndroidUtils.reportException(ex,  blnBlank);
				}
			}
		}
		{
			String strTemp = objAccommodation.optString("end_date");
			boolean blnBlank;
			if (!(blnBlank = AppUtils.isBlank(strTemp)))
			{
				try
				{
					endDate = sdf.parse(strTemp).getTime();
				}
				catch (Exception ex)
				{
					AndroidUtils.reportException(ex, blnBlank);
				}
			}
		}
		checkInTime = objAccommodation.optString("check_in_time");
		checkOutTime = objAccommodation.optString("check_out_time");
		comments = objAccommodation.optString("comments");		
		roomType = objAccommodation.optString("type_of_room") ; 
		reservationCode = objAccommodation.optString("reservation_code") ; 
	}
}
