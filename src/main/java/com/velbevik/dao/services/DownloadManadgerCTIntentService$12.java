package com.velbevik.dao.services;

import com.velbevik.core.OfflineDataManager;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.tools.AndroidUtils;

/**
 * Queued only for a fresh, non-partial trip download, after the trip and content steps. Mode 128
 * is broadcast for the SKU in every case, including when deletion throws.
 */
final class DownloadManadgerCTIntentService$12 extends DownloadManadgerCTIntentService.DownloadTask {
    final DownloadManadgerCTIntentService outer;
    final DownloadItem item;
    final int speed;

    DownloadManadgerCTIntentService$12(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, int speed) {
        outerService.super(s, taskItem);
        this.outer = outerService;
        this.item = item;
        this.speed = speed;
    }

    @Override
    public final void run() {
        try {
            OfflineDataManager.deletePoiDatabase(this.item.sku, this.outer.getApplicationContext(), this);
        } catch (Exception e) {
            this.succeeded = false;
            AndroidUtils.reportException(e, true);
        } finally {
            this.succeeded = true;
            this.outer.sendStatus(128, this.item.sku, this.speed);
        }
    }
}
