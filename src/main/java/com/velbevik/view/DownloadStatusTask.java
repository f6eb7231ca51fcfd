/*
 * Fetches the offline-data status for one SKU in the background and sends the splash screen down
 * the matching branch. The status is built from the current network state and the inverse of debug
 * mode. If an exception occurs, it is reported and becomes null, and null shows the download error
 * through its Intent overload.
 */
package com.velbevik.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.core.OfflineDataManager;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.tools.AndroidUtils;

final class DownloadStatusTask extends AsyncTask<Void, Void, DownloadItem> {
    final GuideContainerSplashScreenActivity activity;
    final String sku;

    DownloadStatusTask(final GuideContainerSplashScreenActivity _this,
                       final String _sku) {
        super();
        this.activity = _this;
        this.sku = _sku;
    }

    @Override
    protected final DownloadItem doInBackground(final Void... params) {
        return fetchVoyageInfo();
    }

    @Override
    protected final void onPostExecute(final DownloadItem dls) {
        super.onPostExecute(dls);
        if (activity.isFinishing()) {
            return;
        }
        if (dls == null) {
            activity.showDownloadError((Intent) null);
            return;
        }
        // Not downloaded and required: only the map download starts. Otherwise showDownloadError,
        // which runs AdvertisingCheckTask, always follows. A download is started before it when
        // the data is missing but not required. Example: downloaded=true goes straight on.
        if (!dls.isDownloaded() && dls.isRequired()) {
            activity.startMapInitialization();
        } else {
            if (!dls.isDownloaded()) {
                activity.startMapInitialization();
            }
            activity.showDownloadError();
        }
    }

    private DownloadItem fetchVoyageInfo() {
        try {
            final Context appContext = activity.getApplicationContext();
            return OfflineDataManager.buildDownloadStatus(appContext, sku, !BaseInAppActivity.isDebugMode(), -1, false, AndroidUtils.isNetworkConnected(appContext), true);
        } catch (Exception exception) {
            AndroidUtils.reportException(exception, false);
            return null;
        }
    }

}
