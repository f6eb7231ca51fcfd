package com.velbevik.dao.services;

import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.sync.DownloadTasks;

/**
 * Wiki step, queued when wiki data is missing. A false result ends the queue, or for a partial
 * update skips this SKU's later steps.
 */
final class DownloadManadgerCTIntentService$3 extends DownloadManadgerCTIntentService.DownloadTask {
    final DownloadManadgerCTIntentService outer;
    final DownloadItem item;
    final boolean flag;

    DownloadManadgerCTIntentService$3(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, boolean flag) {
        outerService.super(s, taskItem);
        this.outer = outerService;
        this.item = item;
        this.flag = flag;
    }

    @Override
    public final void run() {
        this.succeeded = DownloadTasks.downloadWiki(this.item, this, this.outer.getApplicationContext());
    }
}
