/*
 * Writes voyage data from server JSON into the local trip database. importVoyages replaces the
 * voyage list and group infos and makes the first voyage the main one. syncVoyage fetches one
 * voyage with its stored timestamp and hands the body to saveVoyage on HTTP 200, or to
 * saveOfflineVoyage for other successful codes. saveVoyage rebuilds that voyage's destinations,
 * accommodations, flights, cruises, visits, visit days, tags, airport codes, active items and
 * documents file, mostly inside TripDao transactions. buildFlightJson separately maps an external
 * flight entry to a transport JSON object. importVoyages returns 0 when done and the save methods
 * return -10, while -1, -500 and -501 mark a finishing activity, a failed request, and an
 * exception or missing data.
 */
package com.velbevik.core;

import android.content.ContentValues;
import android.content.Context;

import com.velbevik.api.VoyageApi;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.Database;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.ActiveItem;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.CancelCheck;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.model.Accommodation;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.TagTravelLoader;
import com.velbevik.model.TripVisit;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageInfo;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VoyageImporter
{
	/**
	 * Returns 0 after the voyages are stored, or -501 when the "voyages" array is missing or
	 * anything throws; the exception is reported first.
	 */
	public static int importVoyages(JSONObject obj, BaseMtripActivity activity)
	{
		VoyageImporter.class.getName();
		new Diagnostics();
		try
		{
			JSONArray voyages = obj.optJSONArray("voyages");

			TripDao tripDao = TripDao.getInstance(activity.getApplicationContext());
			if (voyages != null)
			{
				AppPreferences.initReceivers(activity.getApplicationContext());
				int length = voyages.length();

				SettingsManager.isDevBuild();

				// Group infos are deleted without a where clause before the loop, because each
				// voyage saves its own again through GroupInfo.saveFromJson.
				tripDao.delete("ZGROUPINFO", null);

				// Voyage dates are plain days, read as midnight GMT and stored as epoch
				// milliseconds.
				SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

				ContentValues values = new ContentValues();

				tripDao.beginTransaction();

				ArrayList<Integer> voyageIds = new ArrayList<Integer>();
				// If the activity starts finishing, the loop breaks but the voyages inserted so
				// far are still committed. The cleanup below then also drops stored voyages whose
				// ids were not reached.
				for (int i = 0; i < length; i++)
				{
					boolean isActivityFinishing = activity.isFinishing();
					if (isActivityFinishing)
					{
						break;
					}
					JSONObject voyage = voyages.optJSONObject(i);
					values.clear();

					// A blank end or start date leaves that column out of the row.
					String endDate = voyage.optString("end_date");
					if (!AppUtils.isBlank(endDate))
					{
						Date date = sdf.parse(endDate);
						values.put("zenddate", Long.valueOf(date.getTime()));
					}

					int id = voyage.optInt("id");
					voyageIds.add(Integer.valueOf(id));
					values.put("zidmtrip", Integer.valueOf(id));
					values.put("zname", voyage.optString("name"));
					values.put("ZGROUPID", Integer.valueOf(VoyageQueries.getGroupId(voyage)));
					values.put("zfirst_product_sku", voyage.optString("first_guide_sku"));
					values.put("ZHEADERURL", voyage.optString("travel_header_url"));
					String startDate = voyage.optString("start_date");
					if (!AppUtils.isBlank(startDate))
					{
						Date date = sdf.parse(startDate);
						values.put("zstartdate", Long.valueOf(date.getTime()));
					}
					// Each imported voyage is flagged for update; saveVoyage writes 0 back once
					// that voyage's details are saved.
					values.put("zshouldupdate", "1");
					values.put("ZTRAVELTYPE", voyage.optString("voyage_type"));
					values.put("ZCREATORID", Integer.valueOf(voyage.optInt("creator_id")));
					values.put("zjson", voyage.toString());

					tripDao.insert("ZVOYAGE", values);

					// isActivityFinishing is always false here, because the loop breaks before
					// this line when it is true.
					GroupInfo.saveFromJson(tripDao, voyage.optJSONArray("group_infos"), -1, isActivityFinishing);
				}
				tripDao.setTransactionSuccessful();
				tripDao.endTransaction();

				// Runs after the commit and removes stored voyages whose ids are not in this
				// response.
				tripDao.delete("ZVOYAGE", " zidmtrip not in (" + AppUtils.joinWithComma(voyageIds) + ")");

				GuideQueries.setTravelUpdate(tripDao, AppUtils.currentUnixSeconds());

				// The first voyage in server order becomes the main voyage; an empty array leaves
				// the main voyage as it was.
				if (voyages.length() > 0)
				{
					VoyageQueries.setMainVoyage(tripDao, voyages.getJSONObject(0).optInt("id"));
				}
				return 0;
			}
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}
		return -501;
	}

	/**
	 * Returns -1 if the activity is null or finishing at the start or after saving, and -500 for
	 * no response or an unsuccessful one. Returns -501 on an exception, saveVoyage's result when
	 * that is not -10, and -10 otherwise.
	 */
	public static int syncVoyage(final int voyageId, final BaseMtripActivity activity)
	{
		if ((activity == null) || (activity.isFinishing()))
		{
			return -1;
		}
		try
		{
			Context context = activity.getApplicationContext();
			// Lets the long save loops stop as soon as the activity finishes; progress updates are
			// ignored.
			CancelCheck cancelCheck = new CancelCheck()
			{
				@Override
				public final boolean isActive()
				{
					return (activity != null) && (!activity.isFinishing());
				}

				@Override
				public final void updateProgress(double[] progress, String speedAsString, DownloadItem downloadItem)
				{
				}
			};
			TripDao tripDao = TripDao.getInstance(activity.getApplicationContext());
			long timestamps[] = VoyageQueries.getVoyageTimestamps(tripDao, voyageId);
			// The first of the voyage's stored timestamps is sent with the request.
			ApiResponse response = VoyageApi.fetchVoyage(context, voyageId, timestamps[0]);
			if ((response == null) || (!response.isSuccessful()))
			{
				return -500;
			}
			// Other successful codes carry only the voyage object, which saveOfflineVoyage applies
			// without rebuilding destinations; its return value is not checked.
			if (response.code == 200)
			{
				JSONObject json = new JSONObject((String) response.body);
				int result = saveVoyage(tripDao, json, voyageId, true, cancelCheck);
				if (activity.isFinishing())
				{
					return -1;
				}
				if (result != -10)
				{
					return result;
				}
				// After a full save, the main voyage (which need not be this one) is checked, and
				// the import service is started if it is still flagged for update.
				VoyageInfo voyageInfo = VoyageQueries.getMainVoyage(tripDao);
				if ((voyageInfo != null) && (voyageInfo.shouldUpdate))
				{
					DownloadLauncher.startImport(context, true);
				}
			}
			else
			{
				JSONObject payload = new JSONObject((String) response.body).optJSONObject("voyage");
				saveOfflineVoyage(tripDao, payload, voyageId, true, cancelCheck);
			}
			return -10;
		}
		catch (Exception e)
		{
			AndroidUtils.reportException(e, false);
		}
		return -501;
	}

	/**
	 * Rebuilds one voyage's local data from the "voyage" object in responseJson and returns -10,
	 * or -501 after reporting an exception. cancelCheck may be null. When it turns inactive, the
	 * day and item loops stop and documents are not saved, while rows already written stay.
	 */
	public static int saveVoyage(
			TripDao tripDao, JSONObject responseJson, int voyageId, boolean updateMainFields, CancelCheck cancelCheck)
	{
		VoyageImporter.class.getName();
		new Diagnostics();
		try
		{
			JSONObject voyage = responseJson.optJSONObject("voyage");
			Context context = tripDao.context;
			AppPaths appPaths = AppPaths.getInstance(context);
			VoyageImporter.class.getName();
			new Diagnostics();
			ContentValues voyageValues = new ContentValues();
			// Only with updateMainFields are the voyage row's main fields filled from the JSON.
			if (updateMainFields)
			{
				VoyageQueries.fillValuesFromJson(tripDao, voyage, voyageId, voyageValues);
			}
			AppPreferences appPreferences = AppPreferences.getInstance(context);
			appPreferences.putBoolean("HAS_TRACKING_ACTIVED", true);
			appPreferences.removeKey("KTTSSL");
			// dateFormat (GMT) and dateFormat2/dateFormat4 (device zone) share one pattern but not
			// a time zone; simpleDateFormat reads plain days in GMT.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			SimpleDateFormat dateFormat4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			// These starting values of -1 and 0 stay unless the voyage is an organized trip with
			// both dates set, and they feed the visit-sync ranges below.
			long startDateDestination = -1;
			long endDateDestination = -1;
			long mainStartDayMillis = 0;
			long mainEndDayMillis = 0;
			long lastTransportTime = -1L;
			int daysBefore = 0;
			int daysAfter = 0;
			int remainingFlightDays = 1;
			boolean organizedTrip = false;
			int mainTripId = -1;
			Date[] tripDayDates = null;
			// Any earlier documents file is removed first, so a file exists afterwards only when
			// this response carries a non-empty documents array.
			String wikiPath = appPaths.getWikiConfPath(voyageId);
			File wikiFile = new File(wikiPath);
			if (wikiFile.exists())
			{
				wikiFile.delete();
			}
			voyageValues.clear();
			// Outer transaction, closed after the visit days are inserted; the voyage's old
			// destinations and accommodations are deleted inside it before new ones are saved.
			tripDao.beginTransaction();
			DestinationQueries.deleteForVoyage(tripDao, voyageId);
			Accommodation.deleteForVoyage(tripDao, voyageId);
			AncillaryInfo.saveAncillaries(
					voyage.optJSONArray("ancillaries"),
					VoyageQueries.getGroupId(voyage),
					cancelCheck,
					tripDao);
			TagTravelLoader.saveTags(tripDao, responseJson.optJSONArray("tags"), voyageValues);

			String voyageType = voyage.optString("voyage_type");
			// Three voyage types, compared case-insensitively, count as organized trips; the day
			// list and flight day indexes are built only for them.
			if ("organized_trip".equalsIgnoreCase(voyageType) || "organized_trip_2".equalsIgnoreCase(voyageType) || "default_new".equalsIgnoreCase(voyageType))
			{
				organizedTrip = true;
			}
			JSONObject mainTrip = voyage.optJSONObject("main_trip");
			JSONObject destinations = null;
			if (organizedTrip && mainTrip != null)
			{
				destinations = mainTrip.optJSONObject("destinations");
				String startDateS = voyage.optString("start_date");
				String endDateS = voyage.optString("end_date");
				String mainStartDateS = destinations.optString("start_date");
				String mainEndDateS = destinations.optString("end_date");
				Accommodation.importAccommodations(
						-1,
						voyageId,
						mainTrip.optInt("trip_id"),
						destinations.optJSONArray("accommodations"),
						simpleDateFormat,
						cancelCheck,
						tripDao);
				List<Date> mainTripDays = new ArrayList<Date>();
				boolean emptyStart = AppUtils.isBlank(startDateS);
				// Both voyage dates must be non-blank; otherwise tripDayDates stays null and no
				// day offsets are computed.
				if ((!emptyStart) && (!AppUtils.isBlank(endDateS)))
				{
					startDateDestination = simpleDateFormat.parse(startDateS).getTime();
					endDateDestination = simpleDateFormat.parse(endDateS).getTime();
					mainStartDayMillis = dateFormat.parse(mainStartDateS).getTime();
					mainEndDayMillis = dateFormat.parse(mainEndDateS).getTime();

					// Offsets are counted in days between day starts. daysCount is 1 plus the main
					// trip's span, so a span of 4 gives 5. A negative daysBefore puts its absolute
					// value into both daysBefore and remainingFlightDays; otherwise they become 0
					// and 1.
					int daysCount = (int) Math.round(1.0D + AppUtils.daysBetween(AppUtils.startOfDayMillis(mainStartDayMillis), AppUtils.startOfDayMillis(mainEndDayMillis)));
					daysBefore = (int) Math.round(AppUtils.daysBetween(AppUtils.startOfDayMillis(startDateDestination), AppUtils.startOfDayMillis(mainStartDayMillis)));
					int daysAfterEnd = (int) Math.round(AppUtils.daysBetween(AppUtils.startOfDayMillis(endDateDestination), AppUtils.startOfDayMillis(mainEndDayMillis)));
					if (daysBefore < 0)
					{
						remainingFlightDays = Math.abs(daysBefore);
						daysBefore = remainingFlightDays;
					}
					else
					{
						remainingFlightDays = 1;
						daysBefore = 0;
					}
					// With daysCount 5 and daysAfterEnd 2, daysAfter is 3; a daysAfterEnd of 0 or
					// less leaves it at 5.
					daysAfter = daysAfterEnd > 0 ? daysCount - daysAfterEnd : daysCount;
					// The overlap of voyage and main trip, whose length in days sets how many
					// further days are listed.
					long rangeStart = Math.max(startDateDestination, mainStartDayMillis);
					long rangeEnd = Math.min(endDateDestination, mainEndDayMillis);
					double daysDiff = AppUtils.absDaysBetween(rangeStart, rangeEnd);
					Calendar mainStartCal = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// These two dates are parsed in the device's default time zone, unlike
					// startDateDestination and mainStartDayMillis.
					Date mainStartDate = sdf.parse(mainStartDateS);
					sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date voyageStartDate = sdf.parse(startDateS);

					// The day list starts at the later of the two start days, with its time of day
					// cleared.
					mainStartCal.setTimeInMillis(Math.max(
							mainStartDate.getTime(), voyageStartDate.getTime()));
					AppUtils.clearTimeOfDay(mainStartCal);
					mainTripDays.add(mainStartCal.getTime());
					// one more date per further day of the overlap between voyage and main trip
					for (int i = 0; (daysDiff >= 1.0D) && (i < daysDiff) && ((cancelCheck == null) || (cancelCheck.isActive())); i++)
					{
						// For a daysDiff of 2.5 this runs for i = 0, 1 and 2, giving 4 dates in
						// all; a daysDiff below 1 leaves only the start day.
						mainStartCal.add(Calendar.DATE, 1);
						mainTripDays.add(mainStartCal.getTime());
					}
					tripDayDates = (Date[]) mainTripDays.toArray(new Date[0]);
				}
			}
			// mainTripId is read whenever a main trip object exists, whether the trip is organized
			// or not.
			if ((voyage.has("main_trip")) && (mainTrip != null))
			{
				mainTripId = mainTrip.optInt("trip_id");
			}
			JSONArray voyageItems = voyage.optJSONArray("voyage_items");
			ArrayList<String> appLanguages = GuideQueries.listAppLanguages(tripDao);
			int totalItems = voyageItems != null ? voyageItems.length() : 0;
			StringBuilder airportCodes = new StringBuilder();
			List<String> airportCodesList = new ArrayList<String>();
			// Each item is saved in its own transaction, nested in the outer one and closed before
			// the next item starts.
			for (int itemIndex = 0; (voyageItems != null) && (itemIndex < voyageItems.length()) && ((cancelCheck == null) || (cancelCheck.isActive())); itemIndex++)
			{
				voyageValues.clear();
				JSONObject voyageItem = voyageItems.optJSONObject(itemIndex);
				tripDao.beginTransaction();
				// Items are told apart by key: "cruise", then a positive "transport_id", and
				// otherwise a destination.
				if(voyageItem.has("cruise"))
				{
					JSONObject cruiseItem = voyageItem.optJSONObject("cruise");
					DestinationQueries.saveCruise(
							tripDao,
							voyageId,
							voyageValues,
							dateFormat,
							dateFormat2,
							dateFormat4,
							tripDayDates,
							organizedTrip,
							mainTripId,
							voyageItem,
							cruiseItem);
				}
				else
				{
					boolean hasTransportId = voyageItem.has("transport_id");
					if ((hasTransportId) && (voyageItem.optInt("transport_id") > 0))
					{
						JSONObject transportItem = voyageItem.optJSONObject("transports");
						int flightDayIndex = 1;
						// For a from_layover item, the next item's flight id is written into this
						// transport JSON before saving. So is the time from this arrival to that
						// departure. On the last item, optJSONObject returns null and nothing is
						// added.
						boolean isLayover = transportItem.optBoolean("from_layover");
						if (isLayover)
						{
							JSONObject nextVoyageItem = voyageItems.optJSONObject(itemIndex + 1);
							if (nextVoyageItem != null)
							{
								JSONObject nextTransportItem = nextVoyageItem.optJSONObject("transports");
								if (nextTransportItem != null)
								{
									transportItem.put("next_flight_id", nextTransportItem.optInt("id"));
									long layoverRemainingTime = DestinationQueries.parseTimeOrDefault(dateFormat, nextTransportItem.optString("estimated_departure"), nextTransportItem.optString("departure"))
											- DestinationQueries.parseTimeOrDefault(dateFormat, transportItem.optString("estimated_arrival"), transportItem.optString("arrival"));
									transportItem.put("to_layover_remaining_time", layoverRemainingTime);
								}
							}
						}
						// For a to_layover item, the previous flight's id is added. On organized
						// trips, the day index of that flight's departure (estimated time first)
						// replaces the default index 1. At index 0 there is no previous item.
						boolean isLayoverFinal = transportItem.optBoolean("to_layover");
						if (isLayoverFinal)
						{
							JSONObject previousVoyageItem = voyageItems.optJSONObject(itemIndex - 1);
							if (previousVoyageItem != null)
							{
								JSONObject previousTransportItem = previousVoyageItem.optJSONObject("transports");
								if (previousTransportItem != null)
								{
									transportItem.put("previous_flight_id", previousTransportItem.optInt("id"));

									String departure = previousTransportItem.optString("departure");
									String estimatedDeparture = previousTransportItem.optString("estimated_departure");

									if (organizedTrip)
									{
										if (!AppUtils.isBlank(estimatedDeparture))
										{
											Date departureDate = dateFormat2.parse(estimatedDeparture);
											flightDayIndex = DestinationQueries.findDayIndex(departureDate, tripDayDates);
										}
										else if (!AppUtils.isBlank(departure))
										{
											Date departureDate = dateFormat2.parse(departure);
											flightDayIndex = DestinationQueries.findDayIndex(departureDate, tripDayDates);
										}
									}
								}
							}
						}
						// The returned time is carried into the next flight's save as
						// lastTransportTime.
						lastTransportTime = DestinationQueries.saveFlightDestination(tripDao, voyageId, voyageValues, dateFormat, dateFormat2, dateFormat4, tripDayDates, organizedTrip, mainTripId, appLanguages, lastTransportTime, voyageItem, cancelCheck, transportItem, flightDayIndex);
						transportItem = voyageItem.optJSONObject("transports");
						if (transportItem != null)
						{
							JSONObject departureAirport = transportItem.optJSONObject("transport_departure_airport");
							JSONObject arrivalAirport = transportItem.optJSONObject("transport_arrival_airport");
							// Departure codes are appended before arrival codes, and each code is
							// added at most once.
							appendAirport(airportCodes, airportCodesList, departureAirport);
							appendAirport(airportCodes, airportCodesList, arrivalAirport);
						}
					}
					else
					{
						DestinationQueries.saveDestinationFromJson(
								tripDao,
								voyageId,
								appPaths,
								voyageValues,
								appPreferences,
								simpleDateFormat,
								dateFormat,
								dateFormat2,
								tripDayDates,
								organizedTrip,
								mainTripId,
								voyageItem,
								voyageType,
								cancelCheck,
								dateFormat3);
						// Visits are synced per destination only for voyages that are neither
						// organized nor have a main_trip key. The date fields still hold their
						// initial values here, so the range passed is max(-1, 0) = 0 to min(-1, 0)
						// = -1, with offsets 0, 1 and 0.
						if ((!organizedTrip) && (!voyage.has("main_trip")))
						{
							JSONObject destItem = voyageItem.optJSONObject("destinations");
							JSONArray tripVisits = null;
							if (destItem != null)
							{
								tripVisits = destItem.optJSONArray("visits");
							}
							long syncTimestamp = voyageItem.optLong("timestamp");
							int mainTripProp = -1;
							if (destItem != null)
							{
								mainTripProp = destItem.optInt("id");
							}
							TripVisit.syncTripVisits(
									mainTripProp, cancelCheck, tripDao, voyage,
									Math.max(startDateDestination, mainStartDayMillis), Math.min(endDateDestination, mainEndDayMillis),
									responseJson.optJSONArray("user_pois"), tripVisits, syncTimestamp, daysBefore, remainingFlightDays, daysAfter);
						}
					}
				}
				tripDao.setTransactionSuccessful();
				tripDao.endTransaction();
			}

			voyageValues.clear();
			// The comma list gathered over all flight items, such as osl_airport,ber_airport; with
			// no flights it stores an empty string.
			voyageValues.put("ZAIRPORT", airportCodes.toString());
			tripDao.update("ZVOYAGE", "zidmtrip=" + voyageId, voyageValues);

			// Organized trips with a main trip get that trip's tags removed and their visits
			// synced once over the voyage/main-trip overlap, with no cancel check and no
			// timestamp.
			if ((organizedTrip) && (voyage.has("main_trip")))
			{
				tripDao.delete("ZMODELTRAVELTAG", "ZDESTINATIONID=" + mainTripId);
				long rangeStart = Math.max(startDateDestination, mainStartDayMillis);
				long rangeEnd = Math.min(endDateDestination, mainEndDayMillis);
				TripVisit.syncTripVisits(
						mainTripId, null, tripDao, voyage, rangeStart, rangeEnd,
						responseJson.optJSONArray("user_pois"), null, -1L, daysBefore, remainingFlightDays, daysAfter);
			}
			// Runs for every voyage; when no day list was built, tripDayDates is passed as null.
			DestinationQueries.insertVisitDays(tripDao, voyageId, tripDayDates, organizedTrip, mainTripId, voyageType);
			tripDao.setTransactionSuccessful();
			tripDao.endTransaction();
			// Active items go through DatabaseManager after the outer transaction has ended.
			if (voyage.has("active_items"))
			{
				JSONArray activeItems = voyage.optJSONArray("active_items");
				DatabaseManager databaseManager = DatabaseManager.getInstance(context);
				ActiveItem.importActiveItems(databaseManager, activeItems, voyageId);
			}
			// Second transaction, which the finally block ends.
			tripDao.beginTransaction();
			// The documents flag is reset first, so it is set again only when a non-empty
			// documents array is written to wikiPath.
			AppPreferences.setUserDocFlag(context, voyageId, false);
			boolean hasDocuments = voyage.has("documents");
			if ((hasDocuments) && ((cancelCheck == null) || (cancelCheck.isActive())))
			{
				JSONArray documentsJson = voyage.optJSONArray("documents");
				if (documentsJson.length() > 0)
				{
					AppUtils.saveText(wikiPath, documentsJson.toString());
					AppPreferences.setUserDocFlag(context, voyageId, hasDocuments);
				}
			}
			voyageValues.clear();
			// Marks the voyage as saved and records the voyage timestamp from the response.
			voyageValues.put("zshouldupdate", "0");
			if ((organizedTrip) && (voyage.has("main_trip")))
			{
				voyageValues.put("ZMAINTRIP", Integer.valueOf(mainTripId));
			}
			voyageValues.put("ZTIMESTAMP", Long.valueOf(voyage.optLong("timestamp")));
			tripDao.update("ZVOYAGE", "zidmtrip=" + voyageId, voyageValues);
		}
		catch (Throwable err)
		{
			// On failure the open transaction is ended here, and the finally block still runs
			// before -501 is returned.
			AndroidUtils.reportException(err, false);
			if (tripDao != null)
			{
				tripDao.endTransaction();
			}
			return -501;
		}
		finally
		{
			if (tripDao != null)
			{
				tripDao.setTransactionSuccessful();
				tripDao.endTransaction();
			}
		}
		return -10;
	}

	public static void startSyncService(Context context, boolean force)
	{
		DownloadLauncher.startImport(context, force);
	}

	/**
	 * Sets the day's visit reminder again and, for an updated voyage, the daily review reminder.
	 */
	public static void updateNotifications(Context context, boolean withReview)
	{
		EventVisitReceiver.scheduleVisit(context);
		if (withReview)
		{
			EventIntentService.enqueue(context, 11);
		}
	}

	/**
	 * Applies a partial voyage object: main fields when updateMainFields is set, then active
	 * items, ancillaries and a reset of hidden flags. The reset runs inside a transaction that the
	 * finally block commits. Returns -10, or -501 after reporting an exception.
	 */
	public static int saveOfflineVoyage(
			Database database, JSONObject voyage, int voyageId, boolean updateMainFields, CancelCheck cancelCheck)
	{
		try
		{
			if (updateMainFields)
			{
				VoyageQueries.updateVoyageFromJson(database, voyage, voyageId);
			}
			if (voyage.has("active_items"))
			{
				JSONArray activeItems = voyage.optJSONArray("active_items");
				DatabaseManager databaseManager = DatabaseManager.getInstance(database.context);
				ActiveItem.importActiveItems(databaseManager, activeItems, voyageId);
			}
			AncillaryInfo.saveAncillaries(
					voyage.optJSONArray("ancillaries"), VoyageQueries.getGroupId(voyage), cancelCheck, database);
			database.beginTransaction();
			DestinationQueries.resetHiddenFlags(database);
		}
		catch (Throwable err)
		{
			AndroidUtils.reportException(err, false);
			return -501;
		}
		finally
		{
			if (database != null)
			{
				database.setTransactionSuccessful();
				database.endTransaction();
			}
		}
		return -10;
	}

	/**
	 * Appends the airport's iata code in lower case with an _airport suffix, comma-separated, so
	 * OSL then BER gives osl_airport,ber_airport. usedCodes holds each code as given, before
	 * lowering, so a repeated code is skipped. A null airport or a blank code adds nothing.
	 */
	private static void appendAirport(StringBuilder airportCodes, List<String> usedCodes, JSONObject airport)
	{
		if (airport == null)
		{
			return;
		}
		String code = airport.optString("iata");
		if ((AppUtils.isBlank(code)) || (usedCodes.contains(code + "_airport")))
		{
			return;
		}
		if (!airportCodes.toString().isEmpty())
		{
			airportCodes.append(",");
		}
		usedCodes.add(code + "_airport");
		airportCodes.append(code.toLowerCase()).append("_airport");
	}

	/**
	 * Maps a flight entry with carrier, airport and time fields onto a transport object of type
	 * Plane. Comments, reservation reference and travelers are added only when they are non-blank
	 * or non-empty. Returns null if anything outside the two date blocks throws, including a null
	 * travelers array.
	 */
	public static JSONObject buildFlightJson(JSONObject entry, String comments, String reservationReference, JSONArray travelers)
	{
		try
		{
			JSONObject voyage = new JSONObject();
			voyage.put("active_for_every_traveler", false);
			voyage.put("transport_type", "Plane");

			JSONObject flightDetail;
			JSONObject arrivalAirport;
			JSONObject location;

			// carrier object: name, iata
			flightDetail = entry.optJSONObject("carrier");
			if (flightDetail != null)
			{
				voyage.put("airline_company", flightDetail.optString("name"));
				// transport_number joins the carrier's iata code and the flight number with one
				// space.
				voyage.put("transport_number", String.format("%s %s", flightDetail.optString("iata"), entry.optString("flightNumber")));
			}

			// arrivalAirport object: city, name, iata, latitude, longitude, timeZoneRegionName
			arrivalAirport = entry.optJSONObject("arrivalAirport");
			if (arrivalAirport != null)
			{
				voyage.put("arrival_city", arrivalAirport.optString("city"));
				voyage.put("arrival_airport", arrivalAirport.optString("name"));
				voyage.put("arrival_airport_iata", arrivalAirport.optString("iata"));
				location = new JSONObject();
				location.put("latitude", arrivalAirport.optDouble("latitude"));
				location.put("longitude", arrivalAirport.optDouble("longitude"));
				voyage.put("arrival_location", location);
			}

			// departureAirport object: city, name, iata, latitude, longitude, timeZoneRegionName
			flightDetail = entry.optJSONObject("departureAirport");
			if (flightDetail != null)
			{
				voyage.put("departure_city", flightDetail.optString("city"));
				voyage.put("departure_airport", flightDetail.optString("name"));
				voyage.put("departure_airport_iata", flightDetail.optString("iata"));
				location = new JSONObject();
				location.put("latitude", flightDetail.optDouble("latitude"));
				location.put("longitude", flightDetail.optDouble("longitude"));
				voyage.put("departure_location", location);
			}

			// dates
			SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

			// departure date, read in the departure airport's time zone
			if (flightDetail != null)
			{
				try
				{
					String timeZone = flightDetail.optString("timeZoneRegionName");
					if (!AppUtils.isBlank(timeZone))
					{
						localDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
						gmtDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
					}
					String numString = entry.optString("departureTime");
					if (!AppUtils.isBlank(numString))
					{
						Date num = localDateFormat.parse(numString);
						if (num != null)
						{
							voyage.put("departure_date", gmtDateFormat.format(num));
						}
					}
				}
				catch (Exception e)
				{
					// A departure time that fails to parse is reported and skipped, and the rest
					// of the object is still built.
					AndroidUtils.reportException(e, false);
				}
			}

			// arrival date, read in the arrival airport's time zone
			if (arrivalAirport != null)
			{
				try
				{
					String timeZone = arrivalAirport.optString("timeZoneRegionName");
					if (!AppUtils.isBlank(timeZone))
					{
						localDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
						gmtDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
					}
					String numString = entry.optString("arrivalTime");
					if (!AppUtils.isBlank(numString))
					{
						Date num = localDateFormat.parse(numString);
						if (num != null)
						{
							voyage.put("arrival_date", gmtDateFormat.format(num));
						}
					}
				}
				catch (Exception e)
				{
					AndroidUtils.reportException(e, false);
				}
			}

			if (!AppUtils.isBlank(comments))
			{
				voyage.put("comments", comments);
			}
			if (!AppUtils.isBlank(reservationReference))
			{
				voyage.put("reservation_reference", reservationReference);
			}
			if (travelers.length() > 0)
			{
				voyage.put("travelers_details", travelers);
			}
			return voyage;
		}
		catch (Exception e)
		{
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

	public static void stubSetup()
	{
	}

	public static void stubTeardown()
	{
	}
}
