package com.velbevik.dao.services;

import com.velbevik.api.InAppConfigLoader;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;

import java.io.File;

/**
 * Product step, queued when the product is not loaded. Success depends on the directory from
 * getCameraLogDir existing after the load. Any exception counts as failure, and the outcome is
 * logged in every case.
 */
final class DownloadManadgerCTIntentService$13 extends DownloadManadgerCTIntentService.DownloadTask {
    final DownloadManadgerCTIntentService outer;
    final DownloadItem item;

    DownloadManadgerCTIntentService$13(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item) {
        outerService.super(s, taskItem);
        this.outer = outerService;
        this.item = item;
    }

    @Override
    public final void run() {
        try {
            InAppConfigLoader.loadAllGuides(true, this.item.sku, this.outer.getApplicationContext());
            this.succeeded = new File(AppPaths.getInstance(this.outer.getApplicationContext()).getCameraLogDir()).exists();
        } catch (Exception e) {
            this.succeeded = false;
            AndroidUtils.reportException(e, true);
        } finally {
            AnalyticsLogger.logDownloadEvent("product_" + this.item.sku, this.succeeded, isActive(), this.outer.getApplicationContext());
        }
    }
}
