/*
 * Looks up the main trip description in the local trip database off the main thread, then opens
 * the about-voyage screen with that text under the About_your_trip title. A lookup failure is
 * reported and becomes an empty string, which the blank check turns into a silent no-op.
 */
package com.velbevik.view.menu;

import android.content.Context;
import android.os.AsyncTask;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

final class AboutTripTask extends AsyncTask {

    private final BaseMtripActivity activity;

    protected Object doInBackground(final Object[] params) {
        return fetchTripSummary();
    }

    protected void onPostExecute(Object obj) {
        String txt = (String) obj;
        super.onPostExecute(txt);
        // The task can finish after the activity is gone, so the screen is opened only for a live,
        // non-finishing activity.
        if (this.activity != null && !this.activity.isFinishing()) {
            if (!AppUtils.isBlank(txt)) {
                Navigator.openAboutVoyage(this.activity, txt, this.activity.getString(R.string.About_your_trip));
            }
        }
    }

    private String fetchTripSummary() {
        try {
            final Context ctx = this.activity.getApplicationContext();
            final TripDao dao = TripDao.getInstance(ctx);
            return VoyageQueries.getMainDescription(dao);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return "";
        }
    }

    AboutTripTask(BaseMtripActivity activity) {
        this.activity = activity;
    }
}
