/*
 * Decides where the splash screen goes once start-up has finished. In the background it removes
 * the saved scroll-state preference and checks whether the trip database holds an advertising
 * picture; any exception is reported and counts as no picture. Back on the main thread it hides
 * the spinner, starts the trip analytics task, and then opens either the ads screen or the guide.
 */
package com.velbevik.view;

import android.os.AsyncTask;
import android.view.View;

import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideQueries;
import com.velbevik.tools.AndroidUtils;

final class AdvertisingCheckTask extends AsyncTask<Void, Void, Boolean> {
    final GuideContainerSplashScreenActivity activity;

    AdvertisingCheckTask(final GuideContainerSplashScreenActivity _this) {
        super();
        this.activity = _this;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        return hasSavedTrip();
    }


    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected final void onPostExecute(final Boolean hasSavedTrip) {
        super.onPostExecute(hasSavedTrip);

        // onDestroy sets waitingProgress to null, so a null view means the activity is gone and
        // nothing is launched.
        if (activity.waitingProgress != null) {
            boolean finishing = activity.isFinishing();
            if (!finishing) {
                activity.waitingProgress.setVisibility(View.INVISIBLE);
                new LoadSavedTripTask(activity).execute();
                if (hasSavedTrip) {
                    Navigator.openAds(activity);
                    return;
                }
                Navigator.startGuideActivity(activity);
            }

        }
    }

    /**
     * The result is GuideQueries.hasAdvertisingPicture for the trip database. Removing the
     * scroll-state key happens first, so a stale scroll position is dropped even when the query
     * fails.
     */
    private Boolean hasSavedTrip() {
        try {
            activity.preferences.removeKey("KY_KEY_SCROLL_STATE");
            return GuideQueries.hasAdvertisingPicture(
                    TripDao.getInstance(activity.getApplicationContext()));
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return Boolean.FALSE;
        }
    }
}
