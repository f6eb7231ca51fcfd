package com.velbevik.dao.services;

import com.velbevik.core.OfflineDataManager;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;

/**
 * Queued first, and only for full downloads. Extraction errors are reported but still count as
 * success, so a failed extraction never stops the queue. The outcome is logged either way.
 */
final class DownloadManadgerCTIntentService$7 extends DownloadManadgerCTIntentService.DownloadTask {
    final DownloadManadgerCTIntentService outer;
    final DownloadItem item;

    DownloadManadgerCTIntentService$7(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item) {
        outerService.super(s, taskItem);
        this.outer = outerService;
        this.item = item;
    }

    @Override
    public final void run() {
        try {
            OfflineDataManager.extractExpansionFiles(this.outer.getApplicationContext(), this);
            this.succeeded = true;
        } catch (Exception e) {
            this.succeeded = true;
            AndroidUtils.reportException(e, true);
        } finally {
            AnalyticsLogger.logDownloadEvent("expansion_" + this.item.sku, this.succeeded, isActive(), this.outer.getApplicationContext());
        }
    }
}
