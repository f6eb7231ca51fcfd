/*
 * Prepares a city guide on a background thread, then shows an activity dialog for a point before
 * chaining GuideRefreshTask. onPreExecute turns the activity's loading indicator on and
 * onPostExecute turns it off. Between them, loadDownload activates the guide for cityKey, reloads
 * settings, requests a sync and clears the saved scroll state. It then returns {0, ZPOI key,
 * shareId}. The task object itself is handed to GuideRefreshTask, which reads its activity,
 * cityKey and tripId.
 */
package com.velbevik.view.travel;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.GuideQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;

final class GuideDownloadTask extends AsyncTask<Void, Void, Object[]> {

    final String cityKey;
    final int tripId;
    final int startDay;
    final int endDay;
    final boolean multiCity;
    /**
     * Holds the constructor's what argument.
     */
    final int extra;
    final int shareId;
    final int mtripId;
    final GuideVoyageActivity activity;

    GuideDownloadTask(GuideVoyageActivity activity, String cityKey, final int tripId, final int startDay, final int endDay, boolean multiCity, final int what, final int shareId, final int mtripId) {
        super();
        this.activity = activity;
        this.cityKey = cityKey;
        this.tripId = tripId;
        this.startDay = startDay;
        this.endDay = endDay;
        this.multiCity = multiCity;
        this.extra = what;
        this.shareId = shareId;
        this.mtripId = mtripId;
    }

    @Override
    protected Object[] doInBackground(Void[] params) {
        return loadDownload();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.onLoadingShown(true);
    }

    @Override
    protected void onPostExecute(Object[] result) {
        super.onPostExecute(result);

        boolean fnc = activity.isFinishing();
        if (fnc) {
            return;
        }

        // fnc is false at this point, so this hides the indicator shown in onPreExecute.
        activity.onLoadingShown(fnc);
        if (result != null) {
            Integer dialogSliderPos = Integer.valueOf(result[1].toString());

            int progress = dialogSliderPos.intValue();
            // A key of zero or less returns here, which also skips the GuideRefreshTask below. A
            // null result from a failure skips only the dialog.
            if (progress <= 0) {
                return;
            }

            // With fnc false this reads index 0, the constant 0 set by loadDownload. Example:
            // shareId 7 and a key of 42 give {0, 42, 7}, so the dialog gets 42, 0 and 7.
            int dialogMode = Integer.valueOf(result[fnc ? 1 : 0].toString()).intValue();
            int catId = Integer.valueOf(result[2].toString()).intValue();

            ActivityDialogFragment.show(activity.getSupportFragmentManager(),
                    progress, dialogMode, catId);
        }

        new GuideRefreshTask(this).execute();

    }

    private Object[] loadDownload() {
        getClass().getName();
        new Diagnostics();
        try {
            TripDao dao = TripDao.getInstance(activity.getApplicationContext());
            GuideQueries.activateGuide(cityKey, dao);
            Context context = activity.getApplicationContext();
            SettingsManager.getInstance(context).loadSettings(context);

            SyncLauncher.requestSyncAction7(context);
            activity.getPreferences().removeKey("KY_KEY_SCROLL_STATE");

            // A positive shareId looks the ZPOI key up by share id; otherwise it is looked up from
            // mtripId.
            return new Object[]{
                    0,
                    shareId > 0 ? dao.findPkByIdShare(shareId, "ZPOI") : dao.getIdMtripByPkString(mtripId, "ZPOI"),
                    shareId};
        } catch (Throwable e) {
            // Throwable is caught, not only Exception, and any failure yields null.
            AndroidUtils.reportException(e, false);
            return null;
        }
    }

}
