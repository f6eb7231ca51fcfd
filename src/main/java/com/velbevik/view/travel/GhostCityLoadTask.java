/*
 * Resolves the offline download state for the "ghost_city" key of a trip in the background, then
 * opens the guide screen and starts any download still missing.
 * TravelNavigator.onVoyageItemClicked writes the category settings and then starts this task.
 * doInBackground builds a DownloadItem, and onPostExecute passes its sku to
 * TravelNavigator.openGuideByTripId and, when the status is incomplete, to
 * OfflineDataManager.startDownload.
 */
package com.velbevik.view.travel;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.core.OfflineDataManager;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.model.GuideQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMainMtripActivity;

final class GhostCityLoadTask extends AsyncTask {

    final int tripId;
    final int startDay;
    final int endDay;
    final boolean hasGuide;
    final int nights;
    final GuideVoyageActivity activity;
    final Context context;
    final int menuId;

    GhostCityLoadTask(int tripId, int startDay, int endDay, boolean hasGuide, int nights, GuideVoyageActivity activity, Context context, int menuId) {
        super();
        this.tripId = tripId;
        this.startDay = startDay;
        this.endDay = endDay;
        this.hasGuide = hasGuide;
        this.nights = nights;
        this.activity = activity;
        this.context = context;
        this.menuId = menuId;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadDownload();
    }

    @Override
    protected final void onPostExecute(Object result) {
        DownloadItem dls = (DownloadItem) result;
        super.onPostExecute(dls);
        try {
            boolean fnc = activity.isFinishing();
            if (fnc) {
                return;
            }

            // A null status, from a negative trip id or a failure, still opens the guide, with a
            // null city id.
            String cityId = dls != null ? dls.sku : null;
            TravelNavigator.openGuideByTripId((BaseMainMtripActivity) activity, cityId, menuId);

            if (dls != null && !dls.isComplete()) {
                // fnc is false here because of the early return above, so both boolean arguments
                // are false.
                OfflineDataManager.startDownload(activity, dls.sku, fnc, tripId, fnc);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    private DownloadItem loadDownload() {
        try {
            // A negative trip id skips guide activation and the status read, and onPostExecute
            // then treats it like a failure.
            if (tripId < 0) {
                return null;
            }
            // The guide is activated with an empty key and settings are reloaded before the status
            // for "ghost_city" is built.
            GuideQueries.activateGuide("", TripDao.getInstance(activity.getApplicationContext()));
            SettingsManager.getInstance(context).loadSettings(context);
            DownloadItem dls = OfflineDataManager.buildDownloadStatus(context, "ghost_city", false, tripId, false, false, true);
            return dls;
        } catch (Exception e) {
            // Failures are reported and give null, which onPostExecute handles like a negative
            // trip id.
            AndroidUtils.reportException(e, false);
            return null;
        }
    }

}
