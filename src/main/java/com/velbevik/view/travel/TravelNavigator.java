/*
 * Most static entry points here start an AsyncTask that reads from TripDao, or from the voyage
 * API, off the main thread. On the main thread they then open a dialog, a screen or a download,
 * usually after checking that the activity is not finishing. Three tap handlers work from the
 * tapped view id and the row's flags: onVoyageItemClicked, onTripItemClicked and
 * onGhostItemClicked. Each picks a ghost-city download, a destination picker or
 * openTripWithDownload. Many paths write AppSettings category values on the calling thread before
 * their task starts. The download paths can end in openGuideByTripId, which refreshes guide
 * activation and routes by menu id, and they start OfflineDataManager downloads while the status
 * is incomplete.
 */
package com.velbevik.view.travel;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.api.VoyageApi;
import com.velbevik.core.AppPaths;
import com.velbevik.core.OfflineDataManager;
import com.velbevik.core.VoyageImporter;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.AncillaryModel;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.CancelCheck;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.sync.DataSyncService;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.GuideActivationHelper;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.MapMarker;
import com.velbevik.model.Trip;
import com.velbevik.model.VoyageQueries;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.travel.AccommodationDialog;
import com.velbevik.view.fragment.travel.CheckInHelper;
import com.velbevik.view.fragment.travel.CheckInLinks;
import com.velbevik.view.fragment.travel.CruiseDetailDialog;
import com.velbevik.view.fragment.travel.DestinationPickerDialog;
import com.velbevik.view.fragment.travel.TransportDetailDialog;
import com.velbevik.view.fragment.travel.TransportDialogFragment;
import com.velbevik.view.fragment.travel.TransportFlightDialog;
import com.velbevik.view.travel.pager.TripRecordLoader;
import com.velbevik.view.travel.tracking.LocationTrackingTask;
import com.velbevik.view.web.BaseWebViewDialog;

import org.json.JSONObject;

/**
 * Async tasks for loading and navigating to travel-related data
 */
public class TravelNavigator {

    /**
     * Builds a check-in script from a trip's visit JSON and shows it in a web dialog titled with
     * title. A failure is reported and leaves a null script, which is still passed to
     * showWebDialog when the activity is alive.
     */
    static void showAmenitiesPage(BaseMtripActivity activity, String key, String title, int tripId) {
        new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] objects) {
                try {
                    JSONObject json;
                    // A blank key selects the lookup by tripId; a non-blank key selects the lookup
                    // by local id.
                    if (AppUtils.isBlank(key)) {
                        json = new JSONObject(DestinationQueries.getVisitsById(TripDao.getInstance(activity.getApplicationContext()), tripId));
                    } else {
                        json = new JSONObject(DestinationQueries.getVisitsByLocalId(TripDao.getInstance(activity.getApplicationContext()), key));
                    }
                    String js = CheckInHelper.buildCheckInScript(json, activity.getApplicationContext());
                    return js;
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

            @Override
            protected final void onPostExecute(Object result) {
                String script = (String) result;
                super.onPostExecute(script);
                if (!activity.isFinishing()) {
                    Navigator.showWebDialog(-1, activity, title, script, tripId, true);
                }
            }
        }.execute();
    }

    /**
     * Resolves the ancillary URL of the given type for the trip and opens it in a URL dialog. A
     * failure returns an empty string, so nothing is shown.
     */
    static void showTemplatePage(BaseMtripActivity activity, String type, int tripId) {

        new AsyncTask() {

            @Override
            protected final Object doInBackground(Object[] params) {
                try {
                    String url = AncillaryInfo.getAncillaryUrl(type, TripDao.getInstance(activity.getApplicationContext()), tripId);
                    return url;
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return "";
                }
            }

            @Override
            protected final void onPostExecute(Object result) {
                String url = (String) result;
                super.onPostExecute(url);
                boolean catGui = AppUtils.isBlank(url);
                if (!catGui && !activity.isFinishing()) {
                    // catGui is false inside this branch, so the dialog's last flag is false.
                    Navigator.showUrlDialog(activity.getSupportFragmentManager(), null, url, catGui);
                }
            }

        }.execute();

    }

    /**
     * Saves a journal entry from the shared uri as a new map marker, makes it the main journal and
     * opens the journal screen. Code 93 is sent through sendHandlerMessage before the work and
     * through sendArgMessage after it.
     */
    static void loadTripFromUri(final BaseMtripActivity activity, final Uri uri) {
        new AsyncTask() {

            @Override
            protected final Object doInBackground(Object[] params) {
                return loadTrip();
            }

            private MapMarker loadTrip() {
                try {
                    // The background thread waits 1.5 seconds before it builds the marker.
                    Thread.sleep(1500);
                    MapMarker mm = new MapMarker(1);
                    mm.sourceId = AppUtils.newLocalPngName();
                    Location loc = LocationProvider.getInstance().getLastLocation();
                    // Without a last known location the marker keeps its default coordinates.
                    if (loc != null) {
                        mm.setLatitude(loc.getLatitude());
                        mm.setLongitude(loc.getLongitude());
                    }
                    JournalDao journalDao = activity.getTripDao();
                    MapMarker saved = journalDao.saveEntryFromUri(mm, uri, activity.getApplicationContext(), activity, TripDao.getInstance(activity.getApplicationContext()));
                    // The saved marker's orderIndex becomes the main journal id. A null return
                    // from saveEntryFromUri ends in the catch with a null result.
                    journalDao.setMainJournal(saved.orderIndex);
                    return saved;
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

            @Override
            protected final void onPreExecute() {
                if (activity.isFinishing()) {
                    return;
                }
                activity.sendHandlerMessage(93);
            }

            @Override
            protected final void onPostExecute(Object result) {
                // The journal opens even when the background step failed and result is null.
                // finishing is false here, so openJournalTravel gets false.
                boolean finishing = activity.isFinishing();
                if (!finishing) {
                    activity.sendArgMessage(93);
                    Navigator.openJournalTravel(activity, finishing);
                }
            }

        }.execute();
    }

    /**
     * Activates guide cat, builds its offline status and then opens a screen chosen by menuId,
     * starting the download when needed. The legacy category id and the category language are
     * written on the calling thread before the task starts.
     */
    public static void openTripWithDownload(final BaseMainMtripActivity activity, final int menuId, final String cat, final boolean org, final int tripId, int mark, int selCatenDayPos, final int days, final String sourceName) {
        AppSettings.setLegacyCategoryId(tripId, activity.getApplicationContext());
        AppSettings.setCategoryLanguage(cat, activity.getApplicationContext());
        new AsyncTask() {

            @Override
            protected final Object doInBackground(Object[] params) {
                return loadGuide();
            }

            private DownloadItem loadGuide() {
                try {
                    if (activity == null) {
                        return null;
                    }
                    // A null return here still reaches onPostExecute, which stops on the same
                    // finishing check.
                    boolean finishing = activity.isFinishing();
                    if (finishing) {
                        return null;
                    }

                    if (!AppUtils.isBlank(sourceName) && !"default".equalsIgnoreCase(sourceName) && !"default_new".equalsIgnoreCase(sourceName)
                            && !"organized_trip".equalsIgnoreCase(sourceName)) {
                        "organized_trip_2".equalsIgnoreCase(sourceName);
                    }

                    Context context = activity.getApplicationContext();
                    GuideQueries.activateGuide(cat, TripDao.getInstance(context));
                    // For an org entry with a blank or "-1" cat the status is never built, and the
                    // null result sends onPostExecute down its main-trip path.
                    if (org && (AppUtils.isBlank(cat) || "-1".equalsIgnoreCase(cat))) {
                        return null;
                    }
                    SettingsManager.getInstance(context).loadSettings(context);
                    Trip.loadMainTrip(TripDao.getInstance(context));
                    // finishing is false at this point, so the three flags built from it are false
                    // and only the network state varies.
                    DownloadItem status = OfflineDataManager.buildDownloadStatus(context, cat, finishing, tripId, finishing, AndroidUtils.isNetworkConnected(context), finishing);
                    if (!status.isComplete()) {
                        // Event 2 is logged only for an incomplete status that has no error.
                        if (!status.hasError()) {
                            DownloadManadgerCTIntentService.logEvent(cat, context, 2);
                        }
                    }
                    return status;
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

            @Override
            protected final void onPostExecute(Object result) {
                DownloadItem dlStatus = (DownloadItem) result;
                super.onPostExecute(dlStatus);
                try {
                    if (activity == null) {
                        return;
                    }
                    boolean finishing = activity.isFinishing();
                    if (finishing) {
                        return;
                    }
                    Context context = activity.getApplicationContext();
                    if (dlStatus == null) {
                        // By precedence this reads org && (blank cat || ("-1" && one of the two
                        // trip menus)). Example: org true, cat "-1" and menuId guideRL fail the
                        // test, and with a null status nothing more happens.
                        if (org && (AppUtils.isBlank(cat) || "-1".equalsIgnoreCase(cat)
                                && (menuId == R.id.myTripRL || menuId == R.id.trip_container_o_trips_2))) {
                            AppSettings.setFilterCityPoiTranslated(org, context);
                            Trip trip = Trip.loadMainTrip(TripDao.getInstance(context));
                            // A main trip with dates opens the trip screen; one without dates
                            // opens the my-trip screen.
                            if (trip.hasDates()) {
                                Navigator.openTrip(activity);
                            } else {
                                Navigator.openMyTrip(activity, TripDao.getInstance(context));
                            }
                            return;
                        }
                    }
                    if ((activity != null) && (!activity.isFinishing())) {
                        if (dlStatus != null) {
                            // A partial status without error opens the guide only for an org
                            // guideRL tap whose route is done, or for any menu other than guideRL
                            // and mapRL; otherwise a data sync starts. Example: a partial status
                            // from a mapRL tap starts the sync and opens no guide.
                            if ((!dlStatus.hasError()) && (dlStatus.isPartial())) {
                                if (((org) && (menuId == R.id.guideRL) && (dlStatus.routeDone)) || ((menuId != R.id.guideRL) && (menuId != R.id.mapRL))) {
                                    TravelNavigator.openGuideByTripId((BaseMainMtripActivity) activity, dlStatus.sku, menuId);
                                } else {
                                    DataSyncService.start(activity);
                                }

                            } else {
                                // A status with an error, or one that is not partial, still opens
                                // the guide.
                                TravelNavigator.openGuideByTripId((BaseMainMtripActivity) activity, dlStatus.sku, menuId);
                            }
                            // The download starts whether or not the guide was opened, using the
                            // current network state.
                            if (!dlStatus.isComplete()) {
                                OfflineDataManager.startDownload(activity, dlStatus.sku, finishing, tripId, AndroidUtils.isNetworkConnected(context));
                            }
                        }
                    }
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
            }
        }.execute();
    }

    /**
     * Runs deleteTripData for catId in the background. On TRUE it routes by menuId: guideRL opens
     * the guide, mapRL the map, and myTripRL or trip_container_o_trips_2 the main trip, chosen by
     * its dates. Each route first sets the filter-city setting to true. Any other menuId, or
     * FALSE, opens nothing.
     */
    static void openGuideByTripId(final BaseMainMtripActivity activity, final String catId, final int menuId) {
        new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] objects) {
                try {
                    return TravelNavigator.deleteTripData(catId, TripDao.getInstance(activity.getApplicationContext()));
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return Boolean.FALSE;
                }
            }

            @Override
            protected final void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected final void onPostExecute(Object result) {
                Boolean success = (Boolean) result;
                super.onPostExecute(success);
                // A null or FALSE result, or a finishing activity, ends here.
                if (activity == null || activity.isFinishing() || success == null) {
                    return;
                }
                if (success.booleanValue()) {
                    Context context = activity.getApplicationContext();
                    switch (menuId) {
                        case R.id.guideRL:
                            AppSettings.setFilterCityPoiTranslated(true, context);
                            Navigator.startGuideActivity(activity);
                            return;
                        case R.id.mapRL:
                            AppSettings.setFilterCityPoiTranslated(true, context);
                            Navigator.openMap(activity);
                            return;
                        case R.id.myTripRL:
                        case R.id.trip_container_o_trips_2:
                            AppSettings.setFilterCityPoiTranslated(true, context);
                            Trip trip = Trip.loadMainTrip(TripDao.getInstance(context));
                            if (trip.hasDates()) {
                                Navigator.openTrip(activity);
                            } else {
                                Navigator.openMyTrip(activity, TripDao.getInstance(context));
                            }
                    }
                }
            }
        }.execute();
    }

    /**
     * Refreshes guide activation for cat and removes the saved scroll state key from preferences.
     * It returns true on success and false when either step throws; Throwable is caught, not only
     * Exception.
     */
    static boolean deleteTripData(String cat, TripDao dao) {
        TravelNavigator.class.getName();
        new Diagnostics();
        try {
            GuideActivationHelper.refreshGuideActivation(cat, dao);
            AppPreferences preferences = AppPreferences.getInstance(dao.context);
            preferences.removeKey("KY_KEY_SCROLL_STATE");
            return true;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return false;
        }
    }

    static void showVoyageLoader(BaseMtripActivity activity) {
        // Starts a LocationTrackingTask for the activity; no AsyncTask is used here.
        new LocationTrackingTask<>(activity).start();
    }

    /**
     * Fetches the satisfaction_survey ancillary in the background and shows its URL in a dialog
     * titled with its name.
     */
    static void showSatisfactionSurvey(final BaseMtripActivity activity) {

        new AsyncTask() {

            @Override
            protected final Object doInBackground(Object[] params) {
                return loadSurvey();
            }

            @Override
            protected final void onPostExecute(Object result) {
                AncillaryModel content = (AncillaryModel) result;
                super.onPostExecute(content);
                // A template URL is shown at once, without the blank and finishing checks of the
                // branch below.
                boolean nativeXl = content.urlIsTemplate;
                if (nativeXl) {
                    Navigator.showUrlDialog(activity.getSupportFragmentManager(), content.name, content.url, false);
                    return;
                }

                if (!AppUtils.isBlank(content.url) && !activity.isFinishing()) {
                    // nativeXl is false here, so the last flag is false.
                    Navigator.showUrlDialog(activity.getSupportFragmentManager(), content.name, content.url, nativeXl);
                }

            }

            private AncillaryModel loadSurvey() {
                try {
                    return AncillaryInfo.getAncillaryByType("satisfaction_survey", false, TripDao.getInstance(activity.getApplicationContext()));
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

        }.execute();

    }

    /**
     * Loads the JSON of one visit of a voyage, fetching and storing the voyage from the server
     * when it is not stored yet. It then shows the visit's check-in link together with a check-in
     * script in a web dialog. Code 95 is sent through sendHandlerMessage before the task and
     * through sendArgMessage after it.
     */
    public static void loadVoyageAndShow(final BaseParseActivity activity, final int voyageId, final int destId) {
        activity.sendHandlerMessage(95);
        AsyncTask voyageLoadTask = new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] params) {
                return loadVoyage();
            }


            private JSONObject loadVoyage() {
                Context ctx = null;
                TripDao dao = null;

                try {
                    DataSyncService.class.getName();
                    new Diagnostics();
                    ctx = activity.getApplicationContext();
                    dao = TripDao.getInstance(ctx);
                    String voyageData = DestinationQueries.getVisitsByIds(dao, destId, voyageId);
                    // Only an empty local result starts the network fetch; a stored visit is
                    // parsed without contacting the server.
                    if (AppUtils.isBlank(voyageData)) {
                        ApiResponse response = VoyageApi.fetchVoyage(ctx, voyageId, -1L);

                        if (response != null && response.isSuccessful()) {
                            JSONObject jObject = new JSONObject((String) (response).body);
                            JSONObject jvoyageObject = jObject.optJSONObject("voyage");
                            ContentValues cv = new ContentValues();
                            //clean old notification
                            AppPreferences.getInstance(ctx).removeKey("TIMER_SET_" + voyageId);
                            EventVisitReceiver.cancelVisit(ctx, voyageId);
                            CheckingFlightReceiver.cancelVoyageCheckIn(ctx, voyageId);
                            Integer.valueOf(voyageId);
                            // The voyage object's fields are copied into cv, while saveVoyage
                            // receives the whole response object.
                            VoyageQueries.fillValuesFromJson(dao, jvoyageObject, voyageId, cv);
                            Integer.valueOf(voyageId);
                            // The CancelCheck reports active while the activity is not finishing
                            // and ignores progress updates.
                            int voAction = VoyageImporter.saveVoyage(dao, jObject, voyageId, false, new CancelCheck() {
                                @Override
                                public final boolean isActive() {
                                    return !activity.isFinishing();
                                }

                                @Override
                                public final void updateProgress(double[] arr, String msg, DownloadItem status) {
                                }
                            });

                            // Only a saveVoyage result of -10 continues: the raw body is written
                            // to the conf file and the visit is read again. Any other result, a
                            // finishing activity or a still-empty read returns null.
                            if (voAction == -10) {
                                if (activity.isFinishing()) {
                                    return null;
                                }
                                AppUtils.saveText(AppPaths.getInstance(ctx).getUsctConfFile(), (String) (response).body);
                                voyageData = DestinationQueries.getVisitsByIds(dao, destId, voyageId);
                                if (AppUtils.isBlank(voyageData)) {
                                    return null;
                                }
                            } else {
                                return null;
                            }
                        }
                    }
                    return new JSONObject(voyageData);
                } catch (Throwable e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

            @Override
            protected final void onPostExecute(Object result) {
                JSONObject json = (JSONObject) result;
                super.onPostExecute(json);
                boolean fnc = activity.isFinishing();
                // This return comes before the try, so its finally does not run, and
                // sendArgMessage(95) is not sent when the activity is finishing or the load
                // failed.
                if (fnc || (json == null)) {
                    return;
                }

                try {
                    Context ctx = activity.getApplicationContext();
                    String url = CheckInLinks.getCheckInLink(ctx, json);
                    // A blank check-in link returns inside the try, so the finally still sends
                    // code 95.
                    if (AppUtils.isBlank(url)) {
                        return;
                    }
                    String js = CheckInHelper.buildCheckInScript(json, ctx);
                    int voyageId = json.optInt("id");
                    // The check-in URL fills the position where showAmenitiesPage passes a title.
                    // voyageId is read back from the JSON's id field, and fnc is false here.
                    Navigator.showWebDialog(-1, activity, url, js, voyageId, fnc);
                } catch (Exception e) {
                    AndroidUtils.reportException(e, fnc);
                } finally {
                    activity.sendArgMessage(95);
                }
            }

        };

        voyageLoadTask.execute();
    }

    /**
     * Logs the view and opens a dialog chosen by transport type, compared without regard to case.
     * cruise_type, Plane and Car each get their own dialog; any other type gets the generic
     * transport dialog. Only the cruise and flight dialogs receive visitId.
     */
    public static void openTransportByType(FragmentManager fm, String json, String type, int visitId) {
        AnalyticsLogger.logTransportView(type);
        if ("cruise_type".equalsIgnoreCase(type)) {
            CruiseDetailDialog.show(fm, json, visitId);
        } else if ("Plane".equalsIgnoreCase(type)) {
            TransportFlightDialog.show(fm, json, visitId);
        } else if ("Car".equalsIgnoreCase(type)) {
            TransportDetailDialog.showDialog(fm, json);
        } else {
            TransportDialogFragment.showDialog(fm, json);
        }
    }

    /**
     * Reads a visit's JSON, by destId when guideId is blank and by guideId otherwise, and opens it
     * through openTransportByType.
     */
    public static void loadTransportAndOpen(final BaseMtripActivity a, final FragmentManager fm, final String guideId, final int destId) {
        AsyncTask loadTask = new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] arg0) {
                try {
                    JSONObject js = null;
                    TripDao dao = TripDao.getInstance(a.getApplicationContext());
                    if (AppUtils.isBlank(guideId)) {
                        String jstr = DestinationQueries.getVisitsById(dao, destId);
                        js = new JSONObject(jstr);
                    } else {
                        String jstr = DestinationQueries.getVisitsByLocalId(dao, guideId);
                        js = new JSONObject(jstr);
                    }
                    return js;
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

            @Override
            protected final void onPostExecute(Object result) {
                JSONObject json = (JSONObject) result;
                super.onPostExecute(json);
                if (!a.isFinishing() && (json != null)) {
                    String jstr = json.toString();
                    // optString gives an empty string when transport_type is missing, which falls
                    // through to the generic dialog.
                    String type = json.optString("transport_type");
                    TravelNavigator.openTransportByType(fm, jstr, type, destId);
                }
            }

        };
        loadTask.execute();

    }

    /**
     * Handles a tap on a voyage row. Rows that are downloadable, or whose cities pass allNotBlank,
     * take the ghost-city path. Other rows open a destination picker when several city ids are
     * listed, and otherwise open their first valid city.
     */
    static void onVoyageItemClicked(View v, final TripRecordLoader.VoyageItem item, GuideVoyageActivity a) {
        final Context ctx = a.getApplicationContext();
        // A view without an id (View.NO_ID, -1) counts as a tap on the my-trip row.
        int menuId = v.getId() != -1 ? v.getId() : R.id.myTripRL;
        boolean cityLegacy = AppUtils.allNotBlank(item.cities);
        //ghost
        if (cityLegacy || item.isDownloadable()) {
            int catId = item.tripId;
            int day = item.startDay;
            int daysCount = item.endDay;
            boolean hasGuide = item.hasGuide;
            int nights = item.nights;
            AppSettings.setFilterCityPoiTranslated(true, ctx);
            AppSettings.setCategoryLanguage("", ctx);
            AppSettings.setCategoryPoiTranslated(false, ctx);
            AppSettings.setLegacyCategoryId(catId, ctx);
            // startDay is passed as day and endDay as daysCount.
            new GhostCityLoadTask(catId, day, daysCount, hasGuide,
                    nights, a, ctx, menuId).execute();
            return;
        }
        // cityLegacy is always false on this path, so this setting becomes false.
        AppSettings.setCategoryPoiTranslated(cityLegacy, ctx);
        AppSettings.setLegacyCategoryId(item.tripId, ctx);
        String catIds = null;
        //action by mode
        if (menuId == R.id.mapRL) {
            catIds = item.mapIds;
        } else if (menuId == R.id.guideRL) {
            catIds = item.guideIds;
        }
        boolean multiCity = item.hasGuide;
        //multi city
        if (multiCity && !AppUtils.isBlank(catIds) && (catIds.split("_#_").length > (multiCity ? 1 : 0))) {
            DestinationPickerDialog.showDialog(a.getSupportFragmentManager(),
                    catIds, item.startDay, item.endDay,
                    menuId, "organized_trip_2");
        } else {
            String cityId = firstValidCity(item.cities);//take the first city
            boolean tid = multiCity;
            // Positionally, startDay goes to mark, endDay to selCatenDayPos and nights to days,
            // and multiCity becomes org.
            TravelNavigator.openTripWithDownload(a, menuId, cityId, tid, item.tripId, item.startDay,
                    item.endDay, item.nights, "organized_trip_2");
        }

    }

    /**
     * Returns the first entry that is neither blank nor ghost_city in any letter case, or null for
     * a null array or when no entry qualifies. Example: {"", "Ghost_City", "c7"} gives "c7".
     */
    private static String firstValidCity(String[] c) {
        if (c == null) {
            return null;
        }
        for (String o : c) {
            if (AppUtils.isBlank(o)) {
                continue;
            }
            if ("ghost_city".equalsIgnoreCase(o)) {
                continue;
            }
            return o;
        }
        return null;
    }

    /**
     * Handles a tap on a trip row; the tapped view id picks the action.
     */
    static void onTripItemClicked(View v, final TripRecordLoader.TripItem item, int tripId, GuideVoyageActivity a) {
        int menuId = v.getId() != -1 ? v.getId() : R.id.myTripRL;
        // The hotel button only looks up and shows the booking URL.
        if (menuId == R.id.bookYourHotelBtn) {
            new HotelSearchTask(item.ancillaryType, a, tripId, item.checkIn, item.checkOut, item.tripDays).execute();
            return;
        }
        // Taps on either travel toolbar do nothing.
        if (menuId == R.id.toolbar_travel || menuId == R.id.top_toolbar_travel) {
            return;
        }
        final Context ctx = v.getContext();
        if (menuId == R.id.infoTV) {
            showOfflineMapLink(item.tripId, a);
            return;
        }

        int ttId = item.getItemViewType();
        boolean requireDownload = item.isDownloadable();
        // A downloadable item takes the download path for a guide or map tap. For any other tap it
        // does so only when its view type is 2 or 148 or its typeKey is ghost_city. Everything
        // else goes on to the normal guide path.
        if (requireDownload && (menuId == R.id.guideRL || menuId == R.id.mapRL)) {
            requireDownload = true;
        } else if (requireDownload
                && (ttId == 2
                || ttId == 148
                || "ghost_city".equalsIgnoreCase(item.typeKey))) {
            requireDownload = true;
        } else {
            requireDownload = false;
        }

        if (requireDownload) {
            downloadGhostCityTrip(item.typeKey, menuId, item.tripId, item.startDay,
                    item.tripDays, item.multiCity, item.standalone, item.position, a);
            return;
        }

        AppSettings.setCategoryPoiTranslated(false, ctx);
        AppSettings.setLegacyCategoryId(item.tripId, ctx);

        //action by mode
        String catIds = null;
        if (menuId == R.id.mapRL) {
            catIds = item.mapIds;
        } else if (menuId == R.id.guideRL) {
            catIds = item.guideIds;
        }

        //multi city
        if (item.multiCity && !AppUtils.isBlank(catIds)
                && (catIds.split("_#_").length > (item.multiCity ? 1 : 0))) {
            DestinationPickerDialog.showDialog(a.getSupportFragmentManager(),
                    catIds, item.startDay, item.tripDays,
                    menuId, item.sourceTag);
        } else {
            String cityId = item.multiCity ? firstValidCity(item.cities) : item.typeKey;//take the first city if multicity
            // org is true for multi-city or standalone items.
            boolean tid = item.multiCity || item.standalone;
            TravelNavigator.openTripWithDownload(a, menuId, cityId, tid, item.tripId, item.startDay, item.tripDays,
                    item.position, item.sourceTag);
        }
    }

    /**
     * Handles a tap on a ghost row with the same view-id and download checks as onTripItemClicked,
     * but without the hotel button or the destination picker.
     */
    static void onGhostItemClicked(View v, final TripRecordLoader.GhostItem item, GuideVoyageActivity a) {
        int menuId = v.getId() != -1 ? v.getId() : R.id.myTripRL;
        if (menuId == R.id.toolbar_travel || menuId == R.id.top_toolbar_travel) {
            return;
        }
        final Context ctx = v.getContext();
        if (menuId == R.id.infoTV) {
            showOfflineMapLink(item.tripId, a);
            return;
        }

        int ttId = item.getItemViewType();
        boolean requireDownload = item.isDownloadable();
        if (requireDownload && (menuId == R.id.guideRL || menuId == R.id.mapRL)) {
            requireDownload = true;
        } else if (requireDownload
                && (ttId == 2
                || ttId == 148
                || "ghost_city".equalsIgnoreCase(item.typeKey))) {
            requireDownload = true;
        } else {
            requireDownload = false;
        }

        if (requireDownload) {
            downloadGhostCityTrip(item.typeKey, menuId, item.tripId, item.startDay,
                    item.endDay, item.multiCity, item.standalone, item.position, a);
            return;
        }

        //open normal guide
        AppSettings.setCategoryPoiTranslated(false, ctx);
        AppSettings.setLegacyCategoryId(item.tripId, ctx);
        String cityId = item.multiCity ? firstValidCity(item.cities) : item.typeKey;//take the first city if multicity
        boolean tid = item.multiCity || item.standalone;
        TravelNavigator.openTripWithDownload(a, menuId, cityId, tid,
                item.tripId, item.startDay, item.endDay, item.position, item.sourceTag);
    }

    /**
     * Writes the category language, the translated flag and the legacy id on the calling thread,
     * then starts GuideDownloadTask with the given ids.
     */
    static void openGuideWithDownload(int shareId, int mtripId, int tripId, int startDay, int endDay,
                                      boolean multiCity, int what, String cityKey, GuideVoyageActivity voyageActivity) {
        Context ctx = voyageActivity.getApplicationContext();
        AppSettings.setCategoryLanguage(cityKey, ctx);
        AppSettings.setCategoryPoiTranslated(false, ctx);
        AppSettings.setLegacyCategoryId(tripId, ctx);
        new GuideDownloadTask(voyageActivity, cityKey, tripId, startDay, endDay, multiCity, what, shareId, mtripId).execute();
    }

    /**
     * Reads a visit's JSON by id and shows it as web content whose base path is a file URL to the
     * graphics root. A blank result shows nothing.
     */
    private static void showOfflineMapLink(final int catId, final BaseMtripActivity a) {
        new AsyncTask() {

            @Override
            protected final void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected final Object doInBackground(Object[] params) {
                String str = DestinationQueries.getVisitsById(TripDao.getInstance(a.getApplicationContext()), catId);
                return str;
            }

            @Override
            protected final void onPostExecute(Object result) {
                String json = (String) result;
                boolean fnc = a.isFinishing();
                if (!fnc) {
                    super.onPostExecute(json);
                    if (!AppUtils.isBlank(json)) {
                        Navigator.showWebContentDialog(a.getSupportFragmentManager(), json, "",
                                "file://" + AppPaths.getInstance(a.getApplicationContext()).getGraphicsRoot(), -1, fnc);
                    }
                }
            }

        }.execute();
    }

    /**
     * Prepares the offline status of a ghost-city trip and opens the guide when enough of it is
     * present. The four category settings are written on the calling thread before the task
     * starts.
     */
    private static void downloadGhostCityTrip(String cat, int menuId, int tripId, int startDay,
                                              int days, boolean multiCity, boolean standalone, int pos, GuideVoyageActivity a) {

        final Context ctx = a.getApplicationContext();
        AppSettings.setFilterCityPoiTranslated(true, ctx);
        AppSettings.setCategoryLanguage("", ctx);
        AppSettings.setCategoryPoiTranslated(false, ctx);
        AppSettings.setLegacyCategoryId(tripId, ctx);
        final int trId = tripId;

        new AsyncTask() {

            @Override
            protected final Object doInBackground(Object[] params) {
                return loadGuide();
            }

            private DownloadItem loadGuide() {
                try {
                    GuideQueries.activateGuide(cat, TripDao.getInstance(a.getApplicationContext()));
                    SettingsManager.getInstance(ctx).loadSettings(ctx);
                    boolean hasGuId = false;
                    boolean showErr = false;
                    boolean stopIf404 = true;
                    // hasGuId fills two argument positions, and stopIf404 is the only true flag.
                    DownloadItem status = OfflineDataManager.buildDownloadStatus(ctx, cat, hasGuId, trId, hasGuId, showErr, stopIf404);
                    return status;
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

            @Override
            protected final void onPostExecute(Object result) {
                DownloadItem dlStatus = (DownloadItem) result;
                super.onPostExecute(dlStatus);
                try {
                    boolean fnc = a.isFinishing();
                    if (!fnc) {
                        // By precedence the guide opens when the status is complete, when a
                        // myTripRL tap has both route and city done, or when the status is not
                        // partial. Example: a partial, incomplete status from a guideRL tap opens
                        // nothing but still starts the download below.
                        if ((dlStatus != null) && (dlStatus.isComplete()
                                || ((menuId == R.id.myTripRL) &&
                                (dlStatus.routeDone && dlStatus.cityDone)
                                || (!dlStatus.isPartial()))
                        )) {
                            TravelNavigator.openGuideByTripId((BaseMainMtripActivity) a, dlStatus.sku, menuId);
                        }
                        if ((dlStatus != null) && (!dlStatus.isComplete())) {
                            // fnc is false here, so both boolean arguments are false.
                            OfflineDataManager.startDownload(a, dlStatus.sku, fnc, trId, fnc);
                        }
                    }
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
            }
        }.execute();
    }

    /**
     * Checks in the background whether any voyage is stored, not the network state. With at least
     * one voyage the voyage loader opens at once; otherwise ensureConnected decides, given the
     * not-connected message id. A failed query counts as no voyage.
     */
    public static void checkInternetAndDownload(final GuideVoyageActivity a) {
        new AsyncTask() {

            @Override
            protected final Object doInBackground(Object[] params) {
                return checkConnectivity();
            }

            private Boolean checkConnectivity() {
                try {
                    return VoyageQueries.hasAnyVoyage(TripDao.getInstance(a.getApplicationContext()));
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected final void onPostExecute(Object result) {
                boolean newNetworkConnected = (Boolean) result;
                super.onPostExecute(newNetworkConnected);
                if (newNetworkConnected
                        ||
                        a.ensureConnected(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides)
                        ) {
                    a.setLeaving();
                    Navigator.openLoadVoyage(a, false);
                }
            }

        }.execute();
    }

    /**
     * Reads a visit's JSON by guideId and shows it in an AccommodationDialog when it is not blank.
     */
    static void showGuideFragment(GuideVoyageActivity a, int guideId) {
        new AsyncTask() {

            @Override
            protected final Object doInBackground(Object[] params) {
                return loadCity();
            }

            private String loadCity() {
                try {
                    return DestinationQueries.getVisitsById(TripDao.getInstance(a.getApplicationContext()), guideId);
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

            @Override
            protected final void onPostExecute(Object result) {
                String json = (String) result;
                super.onPostExecute(json);
                if (!a.isFinishing() && !AppUtils.isBlank(json)) {
                    AccommodationDialog.newInstance(a.getSupportFragmentManager(), json);
                }
            }
        }.execute();
    }

    /**
     * In the background this only makes tripId the main journal. The journal screen then opens
     * even if that step failed.
     */
    public static void deleteGuide(GuideVoyageActivity a, final int tripId) {
        new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] params) {
                return removeGuide();
            }

            private Void removeGuide() {
                try {
                    a.getTripDao().setMainJournal(tripId);
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
                return null;
            }

            @Override
            protected final void onPostExecute(Object r) {
                super.onPostExecute((Void) r);
                boolean fnc = a.isFinishing();
                if (!fnc) {
                    Navigator.openJournalTravel(a, fnc);
                }
            }
        }.execute();
    }

    /**
     * Fetches the ancillary URL for an empty type, fills in the shoretrips placeholder and opens
     * the page in a web view dialog.
     */
    public static void showWebPage(final GuideVoyageActivity a, final int tripId, final String shoretripsId) {
        new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] params) {
                return loadUrl();
            }

            private String loadUrl() {
                try {
                    String url = AncillaryInfo.getAncillaryUrl("", TripDao.getInstance(a.getApplicationContext()), tripId);
                    // Every occurrence of the placeholder is replaced. A null shoretripsId makes
                    // replace throw, which ends in an empty URL and no dialog.
                    url = url.replace("---shoretrips_id---", shoretripsId);
                    return url;
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return "";
                }
            }

            @Override
            protected final void onPostExecute(Object result) {
                String url = (String) result;
                super.onPostExecute(url);
                boolean catGui = AppUtils.isBlank(url);
                if (!catGui && !a.isFinishing()) {
                    boolean refreshable = catGui;
                    // catGui is false here, so both refreshable and the last flag are false.
                    BaseWebViewDialog.openUrlDialog(a.getSupportFragmentManager(), -1, url, refreshable, catGui);
                }
            }

        }.execute();
    }


    /** Opens the list row at position as a tap on it does. */
    static void openItem(GuideVoyageActivity a, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, such as
        // one scrolled off screen, and then nothing is clicked.
        android.support.v7.widget.RecyclerView.ViewHolder holder = a.recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.itemView.performClick();
        }
    }
}
