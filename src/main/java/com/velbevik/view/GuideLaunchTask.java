/*
 * Marks the activity busy, then off the main thread loads the settings and checks TripDao for an
 * advertising picture, then clears the busy flag. It opens the ads screen when a picture exists
 * and the guide screen otherwise, and a failure in the check counts as no picture.
 */
package com.velbevik.view;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.SettingsManager;

final class GuideLaunchTask extends AsyncTask {
    final GuideIAMtripActivity activity;

    GuideLaunchTask(GuideIAMtripActivity guideiamtripactivity) {
        super();
        this.activity = guideiamtripactivity;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return isGuideDataReady();
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean shouldShowAdvertising = (Boolean) result;
        super.onPostExecute(shouldShowAdvertising);
        // The busy flag set in onPreExecute is cleared before navigating, so list refreshes resume
        // if the user returns.
        activity.dialogShown = false;
        activity.getApplicationContext();
        if (shouldShowAdvertising) {
            Navigator.openAds(activity);
        } else {
            Navigator.startGuideActivity(activity);
        }
    }

    private Boolean isGuideDataReady() {
        try {
            Context context = activity.getApplicationContext();
            SettingsManager settingsManager = SettingsManager.fromContext(context);
            settingsManager.loadSettings(context);
            // The preference key removed here is "KY_KEY_SCROLL_STATE", which is not the key used
            // by the activity.
            activity.preferences.removeKey("KY_KEY_SCROLL_STATE");
            TripDao tripDao = TripDao.getInstance(context);
            boolean hasAdvertisingPicture = GuideQueries.hasAdvertisingPicture(tripDao);
            return hasAdvertisingPicture;
        } catch (Exception ignored) {
            AndroidUtils.reportException(ignored, false);
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.dialogShown = true;
    }
}
