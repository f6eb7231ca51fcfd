/*
 * Refreshes one stored voyage from the server and reports the outcome as status codes through a
 * single shared intent with request code 16. sync fetches in three cases: when forced, when online
 * with a refresh older than two minutes, or when an update is pending. HTTP 200 replaces the whole
 * voyage through VoyageImporter, and other successes merge a partial voyage object; both paths
 * then stamp the refresh time and update notifications. The local result carries the outcome, with
 * -1 for success and 502 as the untouched default, and every status is skipped when service is
 * null.
 */
package com.velbevik.dao.services.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velbevik.api.VoyageApi;
import com.velbevik.core.AppPaths;
import com.velbevik.core.VoyageImporter;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.CancelCheck;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.LocationJobService;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageInfo;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;

import org.json.JSONObject;

public class DataSyncService {

    /**
     * Shared by every status this class sends.
     */
    private static final Intent actionIntent = new Intent("com.velbevik.dl6");

    /**
     * A voyageId of zero or less targets trip -1. force skips the freshness and pending checks,
     * and refreshAlways also refreshes notifications after a partial update.
     */
    public static void sync(AutoSyncManadgerIntentService service, final CancelCheck cancelCheck, Context context, int voyageId, boolean finishOnUpdate, boolean force, boolean refreshAlways) {
        new Diagnostics();
        TripDao dao = TripDao.getInstance(context);
        boolean shouldCheck = false;
        boolean hasPending = false;
        boolean updated = false;
        boolean notifyFinished = finishOnUpdate;
        int result = 502;
        try {
            int tripId;
            if(voyageId <= 0) {
                SettingsManager.isDevBuild();
                tripId = -1;
            }
            else {
                tripId = voyageId;
            }

            AppPreferences preferences = AppPreferences.getInstance(context);
            // Index 0 goes to the server with the fetch. Index 1 is the last refresh in seconds,
            // and values below 2 never count as recent.
            long[] timestamps = VoyageQueries.getVoyageTimestamps(dao, tripId);
            if(!force) {
                // Only check when online and the last refresh is older than two minutes
                boolean check = AndroidUtils.isNetworkConnected(context);
                // Example: a refresh 60 seconds ago gives 60 < 120, so no fetch happens unless an
                // update is pending.
                if(check && timestamps[1] >= 2L && AppUtils.secondsBetween(timestamps[1] * 1000L, System.currentTimeMillis()) < 120L) {
                    check = false;
                }

                shouldCheck = check;
                hasPending = VoyageQueries.hasPendingUpdate(dao, tripId);
            }

            if(force || shouldCheck || hasPending) {
                if(service != null && !shouldCheck) {
                    service.sendStatus(DataSyncService.actionIntent, 124, 16);
                }

                ApiResponse response = VoyageApi.fetchVoyage(context, tripId, timestamps[0]);
                if(response != null && response.isSuccessful()) {
                    // HTTP 200 means a full voyage to import; any other successful code is merged
                    // as a partial update.
                    boolean fullUpdate = response.code == 200;
                    if(!fullUpdate) {
                        JSONObject voyage = new JSONObject((String) response.body).optJSONObject("voyage");
                        boolean modified = VoyageQueries.updateVoyageFromJson(dao, voyage, tripId);
                        updated = modified;
                        VoyageImporter.saveOfflineVoyage((Database) dao, voyage, tripId, false, cancelCheck);
                    }
                    else {
                        updated = true;
                        JSONObject object = new JSONObject((String) response.body);
                        JSONObject voyage = object.optJSONObject("voyage");
                        // A full response without a voyage object stops with status 1616 before
                        // any stored state is touched.
                        if(voyage == null) {
                            if(service != null) {
                                service.sendStatus(DataSyncService.actionIntent, 1616, -1);
                            }
                            return;
                        }

                        ContentValues values = new ContentValues();
                        preferences.removeKey("TIMER_SET_".concat(String.valueOf(tripId)));
                        EventVisitReceiver.cancelVisit(context, tripId);
                        CheckingFlightReceiver.cancelVoyageCheckIn(context, tripId);
                        VoyageQueries.fillValuesFromJson(dao, voyage, tripId, values);
                        if(service != null) {
                            service.sendStatus(DataSyncService.actionIntent, 501, 16);
                        }

                        result = VoyageImporter.saveVoyage(dao, object, tripId, false, cancelCheck);
                        // saveVoyage signals success with -10; any other value sends the error
                        // status and stops.
                        if(result != -10) {
                            DataSyncService.sendError(service);
                            return;
                        }

                        // A cancellation during the import ends the run without saving the
                        // response or sending a status.
                        if(!cancelCheck.isActive()) {
                            return;
                        }

                        AppUtils.saveText(AppPaths.getInstance(context).getUsctConfFile(), (String) response.body);
                        result = -1;
                        EventIntentService.enqueue(context, 10);
                        EventIntentService.enqueue(context, 12);
                        SyncLauncher.startAutoSync(context);
                    }

                    LocationJobService.scheduleJob(context, fullUpdate);
                    // Stamps this trip's row with the current Unix seconds; with no voyage id this
                    // targets zidmtrip=-1.
                    dao.execSQL(" update ZVOYAGE set ZUSERUPDATE=" + AppUtils.currentUnixSeconds() + " WHERE  zidmtrip=" + tripId);
                    // A partial update with pending downloads refreshes notifications with false.
                    // Otherwise notifications refresh with true only after a full update or with
                    // refreshAlways, and only while the main voyage has not ended.
                    if(!fullUpdate && DestinationQueries.hasPendingDownloads(dao)) {
                        VoyageImporter.updateNotifications(context, false);
                    }
                    else if(fullUpdate || refreshAlways) {
                        VoyageInfo voyageInfo = VoyageQueries.getMainVoyage(dao);
                        if(voyageInfo != null && !voyageInfo.hasEnded()) {
                            VoyageImporter.updateNotifications(context, true);
                        }
                    }
                }
                else {
                    boolean failed = response == null || response.isFailure();
                    // A failed fetch for a previously refreshed, unforced voyage reports 122, the
                    // same code as an unchanged result, rather than 121121.
                    if(response != null && !force && timestamps[1] > 2L && failed) {
                        if(service != null) {
                            service.sendStatus(DataSyncService.actionIntent, 122, 16);
                        }
                        return;
                    }

                    if(failed) {
                        if(service != null) {
                            service.sendStatus(DataSyncService.actionIntent, 121121, 16);
                        }
                        return;
                    }

                    DataSyncService.sendError(service);
                    return;
                }
            }
        }
        catch(Throwable e) {
            // The status then follows from result as it stood at the throw. For example, a throw
            // after saveVoyage returned -10 keeps -10 and sends the generic error.
            AndroidUtils.reportException(e, false);
        }

        // A routine freshness check without a pending update counts as success, even after a
        // partial update, and never restarts the sync service.
        if(!force && shouldCheck && !hasPending) {
            notifyFinished = false;
            result = -1;
        }

        // Mapping: 0 gives 125, 502 is sent as is, and any other value except -1 gives 121 through
        // sendError.
        if(result != -1) {
            if(result != 0) {
                if(result != 502) {
                    DataSyncService.sendError(service);
                }
                else if(service != null) {
                    service.sendStatus(DataSyncService.actionIntent, result, 16);
                }
            }
            else if(service != null) {
                service.sendStatus(DataSyncService.actionIntent, 125, 16);
            }
        }
        else {
            // Restarting needs finishOnUpdate, a main voyage and a still-active run.
            if(notifyFinished && VoyageQueries.getMainVoyage(dao) != null && cancelCheck.isActive()) {
                VoyageImporter.startSyncService(context, true);
            }

            if(service != null) {
                service.sendStatus(DataSyncService.actionIntent, updated ? 554 : 122, 16);
            }
        }
    }

    /**
     * Asks the sync service (action 16) to sync the current voyage.
     */
    public static void start(Context context) {
        SyncLauncher.startForcedGuideSync(context, false, false, false);
    }

    private static void sendError(AutoSyncManadgerIntentService service) {
        if(service == null) {
            return;
        }

        service.sendStatus(DataSyncService.actionIntent, 121, 16);
    }

    /**
     * Broadcasts status 122 with request code 16 straight through LocalBroadcastManager, so no
     * service instance is needed. The extras are written into the shared intent.
     */
    public static void broadcastStatus(Context context) {
        DataSyncService.actionIntent.putExtra("fbMode", 122);
        DataSyncService.actionIntent.putExtra("rq_code", 16);
        LocalBroadcastManager.getInstance(context).sendBroadcast(DataSyncService.actionIntent);
    }
}
