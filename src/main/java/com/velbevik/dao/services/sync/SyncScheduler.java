/*
 * Two routines each wrap user-data work in an AutoSyncManadgerIntentService.Task2, enqueue it on
 * the service and run the queue with processQueue on the shared SYNC_INTENT. If the service is
 * still running afterwards, a status is sent: queue result -1 maps to 122, 0 to 125 and anything
 * else to 121. The second argument is 14 for the user sync and 12 for the favorites upload.
 * scheduleUserSync downloads user POIs and favorites into the database. scheduleFavoritesSync
 * uploads pictures first, then queues the favorites upload.
 */
package com.velbevik.dao.services.sync;

import android.content.Context;
import android.content.Intent;

import com.velbevik.api.UserDataSync;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncScheduler {

    /**
     * A null response stores nothing. user_pois go through saveDescriptions with weight 1, offset
     * 0 and no cancel object, so no progress is reported. Favorites follow in a second
     * transaction: a positive poi_id is marked by share id, and otherwise user_poi_id is used.
     */
    public static void scheduleUserSync(final AutoSyncManadgerIntentService service) {
        final Intent intent = SYNC_INTENT;
        final AutoSyncManadgerIntentService.Task2 task = new AutoSyncManadgerIntentService.Task2("") {
            @Override
            public final void run() {
                try {
                    final Context ctx = service.getApplicationContext();
                    final TripDao db = TripDao.getInstance(service.getApplicationContext());
                    final JSONObject resp = UserDataSync.fetchFavorites(ctx, db);
                    if (resp == null) {
                        return;
                    }
                    // saveDescriptions catches its own Throwable, so this transaction is still
                    // marked successful after a partial save.
                    db.beginTransaction();
                    DownloadTasks.saveDescriptions(resp.optJSONArray("user_pois"), db, 1, 0, null);
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    final JSONArray favs = resp.optJSONArray("favorites");
                    // An empty favorites array returns before the second transaction opens.
                    if (favs.length() <= 0) {
                        return;
                    }
                    db.beginTransaction();
                    for (int i = 0; i < favs.length(); i++) {
                        final JSONObject fav = favs.getJSONObject(i);
                        final int poiShareId = fav.optInt("poi_id");
                        if (poiShareId > 0) {
                            PointOfInterest.markFavorite(db, poiShareId);
                        } else {
                            final int userPoiId = fav.optInt("user_poi_id");
                            PointOfInterest.markFavoriteShare(db, userPoiId);
                        }
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } catch (final Exception err) {
                    AndroidUtils.reportException(err, false);
                }
            }
        };
        service.enqueueTask(task);
        final int status = service.processQueue(intent);
        // Once the service has stopped, no status is sent.
        if (!service.isRunning()) {
            return;
        }
        if (status == -1) {
            service.sendStatus(intent, 122, 14);
        } else if (status == 0) {
            service.sendStatus(intent, 125, 14);
        } else {
            service.sendStatus(intent, 121, 14);
        }
    }

    public static void scheduleFavoritesSync(final AutoSyncManadgerIntentService service) {
        final Intent intent = SYNC_INTENT;
        final UserDataSync sync = new UserDataSync(TripDao.getInstance(service.getApplicationContext()));
        // The picture upload runs on the calling thread before the favorites task is queued.
        sync.uploadPictures(service);
        final AutoSyncManadgerIntentService.Task2 task = new AutoSyncManadgerIntentService.Task2("") {
            @Override
            public final void run() {
                // Success for this task means uploadFavorites returned exactly 1.
                succeeded = (sync.uploadFavorites((Context) service.getApplicationContext()) == 1);
            }
        };
        service.enqueueTask(task);
        final int status = service.processQueue(intent);
        if (!service.isRunning()) {
            return;
        }
        if (status == -1) {
            service.sendStatus(intent, 122, 12);
        } else if (status == 0) {
            service.sendStatus(intent, 125, 12);
        } else {
            service.sendStatus(intent, 121, 12);
        }
    }

    /**
     * A single Intent instance shared by both routines for queue processing and status messages.
     */
    private static final Intent SYNC_INTENT = new Intent("com.velbevik.dl4");
}
