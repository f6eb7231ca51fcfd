package com.velbevik.dao.services;

import com.velbevik.core.OfflineDataManager;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.tools.AnalyticsLogger;

/**
 * Picture sync step, always queued last. It is queued whenever content was out of date, because
 * queueTasks clears picturesSynced then. The outcome is logged together with the current running
 * state.
 */
final class DownloadManadgerCTIntentService$6 extends DownloadManadgerCTIntentService.DownloadTask {
    final DownloadManadgerCTIntentService outer;
    final DownloadItem item;

    DownloadManadgerCTIntentService$6(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item) {
        outerService.super(s, taskItem);
        this.outer = outerService;
        this.item = item;
    }

    @Override
    public final void run() {
        this.succeeded = OfflineDataManager.syncPoiPictures(this.outer.getApplicationContext(), this, this.item);
        AnalyticsLogger.logDownloadEvent("picture_sync_" + this.item.sku, this.succeeded, isActive(), this.outer.getApplicationContext());
    }
}
