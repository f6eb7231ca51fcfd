/*
 * Started when settings change, it looks in the background for a guide that needs downloading
 * while no download service is running, keeping the activity marked busy meanwhile. Only guides
 * that appear both in TripDao's SKU list and in the loaded configuration are checked. The first
 * one not downloaded is returned at once; otherwise the last one with an update is returned, or
 * null. A non-null result reloads the list, starting the sync service first unless a download is
 * already running, and every path clears the busy flag.
 */
package com.velbevik.view;

import android.content.Context;

import com.velbevik.api.InAppConfigLoader;
import com.velbevik.core.OfflineDataManager;
import com.velbevik.core.VoyageImporter;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.model.Guide;
import com.velbevik.model.GuideQueries;
import com.velbevik.tools.AndroidUtils;

import java.util.ArrayList;

final class PendingDownloadTask extends android.os.AsyncTask {
    final GuideIAMtripActivity activity;

    PendingDownloadTask(GuideIAMtripActivity guideiamtripactivity) {
        super();
        this.activity = guideiamtripactivity;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return findPendingDownload();
    }

    @Override
    protected void onPostExecute(Object result) {
        DownloadItem downloaditem = (DownloadItem) result;
        super.onPostExecute(downloaditem);
        boolean isFinished = activity.isFinishing();
        // With no result, or while finishing, only the busy flag is cleared.
        if (isFinished || downloaditem == null) {
            activity.dialogShown = false;
        } else {
            AndroidUtils.noOp();
            boolean isDownloading = DownloadManadgerCTIntentService.isDownloading(activity.getApplicationContext());
            // The download service is checked again because a download may have started while the
            // search ran; a running download only needs the list reloaded.
            if (isDownloading) {
                activity.reloadGuides(false);
                // isFinished is false in this branch, so this clears the busy flag.
                activity.dialogShown = isFinished;
            } else {
                VoyageImporter.startSyncService(activity, isFinished);
                activity.reloadGuides(false);
                activity.dialogShown = isFinished;
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.dialogShown = true;
    }

    private DownloadItem findPendingDownload() {
        DownloadItem itemToDownload = null;
        try {
            boolean isDownloading = DownloadManadgerCTIntentService.isDownloading(activity.getApplicationContext());
            // Nothing is looked for while a download is already running, and isDownloading stays
            // false for the rest of this method, so it passes false to both calls below.
            if (isDownloading) {
                return null;
            }
            Context context = activity.getApplicationContext();
            TripDao tripDao = TripDao.getInstance(context);
            ArrayList<String> skus = GuideQueries.listSkus(tripDao);
            if (skus.isEmpty()) {
                return null;
            }
            ArrayList<Guide> configuredGuides = InAppConfigLoader.loadAllGuides(isDownloading, "aruba", activity);
            for (Guide g : configuredGuides) {
                if (skus.contains(g.shortName)) {
                    // The translated flag passed for the status follows the guide's lock state:
                    // true for a locked guide.
                    boolean playVideo = !g.isUnlocked();
                    DownloadItem item = OfflineDataManager.buildDownloadStatus(activity.getApplicationContext(), g.shortName, playVideo, -1, isDownloading, true, true);
                    if (item.hasUpdate()) {
                        itemToDownload = item;
                    }
                    // A guide that is not downloaded ends the search at once, ahead of any guide
                    // that only has an update.
                    if (!item.isDownloaded()) {
                        return item;
                    }
                }
            }
        } catch (Exception ignored) {
            AndroidUtils.reportException(ignored, false);
        }
        return itemToDownload;
    }
}
