package com.velbevik.dao.services;

import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.sync.DownloadTasks;

/**
 * Street routing step, queued when street data is missing. A false result ends the queue, or for a
 * partial update skips this SKU's remaining steps.
 */
final class DownloadManadgerCTIntentService$1 extends DownloadManadgerCTIntentService.DownloadTask {
    final DownloadManadgerCTIntentService outer;
    final DownloadItem item;
    final boolean flag;

    DownloadManadgerCTIntentService$1(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, boolean flag) {
        outerService.super(s, taskItem);
        this.outer = outerService;
        this.item = item;
        this.flag = flag;
    }

    @Override
    public final void run() {
        this.succeeded = DownloadTasks.downloadStreet(this.item, this, this.outer.getApplicationContext());
    }
}
