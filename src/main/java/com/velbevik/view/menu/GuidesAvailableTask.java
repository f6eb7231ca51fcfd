/*
 * Decides whether the load-voyage screen may open. A background step asks the trip database
 * whether any voyage is stored, treating any failure as none. If one exists, the screen opens at
 * once. Otherwise ensureConnected is called with the not-connected message, and the screen opens
 * only when it returns true.
 */
package com.velbevik.view.menu;

import android.os.AsyncTask;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.VoyageQueries;
import com.velbevik.view.BaseMtripActivity;

final class GuidesAvailableTask extends AsyncTask {

    private final BaseMtripActivity activity;

    GuidesAvailableTask(BaseMtripActivity activity) {
        this.activity = activity;
    }

    protected final Object doInBackground(final Object[] params) {
        return checkGuidesDownloaded();
    }

    protected final void onPostExecute(final Object obj) {
        Boolean res = (Boolean) obj;
        super.onPostExecute(res);
        BaseMtripActivity act = this.activity;
        if (act != null) {
            boolean isFinishing = act.isFinishing();
            if (!isFinishing && (res || this.activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides))) {
                // isFinishing is always false at this point, so false is passed.
                Navigator.openLoadVoyage(this.activity, isFinishing);
            }
        }
    }

    private Boolean checkGuidesDownloaded() {
        try {
            return VoyageQueries.hasAnyVoyage(TripDao.getInstance(this.activity.getApplicationContext()));
        } catch (Exception e) {
            return Boolean.valueOf(false);
        }
    }
}
