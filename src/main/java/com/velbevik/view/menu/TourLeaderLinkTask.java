/*
 * Fetches the tour-leader tracking link from the voyage API and shows it in a URL dialog.
 * onPreExecute shows a waiting dialog only when ensureConnected passes, but the request runs
 * regardless. The response body itself is the link, with no JSON parsing. An empty result, whether
 * from a null or blank reply or a reported exception, opens nothing, yet the waiting dialog is
 * still dismissed while the activity is alive.
 */
package com.velbevik.view.menu;

import android.content.Context;
import android.os.AsyncTask;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.api.VoyageApi;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;

final class TourLeaderLinkTask extends AsyncTask {

    private final BaseMtripActivity activity;

    protected Object doInBackground(final Object[] params) {
        return fetchTourLeaderLink();
    }

    protected void onPostExecute(Object obj) {
        String trackingLink = (String) obj;
        super.onPostExecute(trackingLink);
        if (this.activity != null) {
            boolean finish = this.activity.isFinishing();
            if (!finish) {
                try {
                    // Blank links skip analytics and the dialog; the dismissal in finally runs
                    // either way.
                    if (!AppUtils.isBlank(trackingLink)) {
                        AnalyticsLogger.logActivityView("Tour-leader");
                        Navigator.showUrlDialog(activity.getSupportFragmentManager(), "", trackingLink, finish);
                    }
                } finally {
                    WaitingDialog.dismiss(activity.getSupportFragmentManager());
                }
            }
        }
    }

    private String fetchTourLeaderLink() {
        try {
            final Context ctx = activity.getApplicationContext();
            TripDao.getInstance(ctx);
            SettingsManager.isDevBuild();
            final ApiResponse response = VoyageApi.fetchTracking(this.activity.getApplicationContext());
            // The body is cast to String, so a non-string body throws, is reported and gives the
            // same empty result.
            if (response != null && !AppUtils.isBlank((String) response.body)) {
                return (String) response.body;
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
        return "";
    }

    TourLeaderLinkTask(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
            WaitingDialog.showWithId(activity.getSupportFragmentManager(), 95);
        }
    }
}
