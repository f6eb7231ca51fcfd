/*
 * Re-reads the offline download status of the owning GuideDownloadTask's city on a background
 * thread and starts the download when the status is incomplete. It keeps no state of its own: the
 * activity, cityKey and tripId all come from the owner, which starts it at the end of its
 * onPostExecute.
 */
package com.velbevik.view.travel;

import android.os.AsyncTask;

import com.velbevik.core.OfflineDataManager;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.tools.AndroidUtils;

final class GuideRefreshTask extends AsyncTask {

    final GuideDownloadTask owner;

    GuideRefreshTask(GuideDownloadTask owner) {
        super();
        this.owner = owner;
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
            boolean fnc = owner.activity.isFinishing();
            if (fnc) {
                return;
            }
            if ((dls != null) && (!dls.isComplete())) {
                boolean routeDone = dls.routeDone;
                // fnc is false here, so the first operand is true exactly when any of the twelve
                // flags is false; with all of them true it reduces to !routeDone, which is false.
                // Example: all flags true, isComplete false and no network means no download.
                if ((!routeDone || !dls.poiDone || !dls.streetsDone || !dls.mapDone
                        || !dls.picturesDone || !dls.wikiDone
                        || !dls.mapRequired || !dls.picturesRequired || !dls.cityDone || !dls.guideDone
                        || !dls.wikiRequired || !dls.streetsRequired ? !fnc : !routeDone)
                        || (AndroidUtils.isNetworkConnected(owner.activity.getApplicationContext()))) {
                    OfflineDataManager.startDownload(owner.activity, owner.cityKey, fnc, owner.tripId, fnc);
                }
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    /**
     * Failures are reported and return null, which onPostExecute ignores.
     */
    private DownloadItem loadDownload() {
        try {
            DownloadItem dls = OfflineDataManager.buildDownloadStatus(owner.activity.getApplicationContext(), owner.cityKey, false, owner.tripId, false, false, true);
            return dls;
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
    }

}
