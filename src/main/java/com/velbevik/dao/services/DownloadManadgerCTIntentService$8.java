package com.velbevik.dao.services;

import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.sync.DownloadTasks;

/**
 * Document step, queued when documents are missing. A false result from downloadDocument ends the
 * queue unless the item is a partial update.
 */
final class DownloadManadgerCTIntentService$8 extends DownloadManadgerCTIntentService.DownloadTask {
    final DownloadManadgerCTIntentService outer;
    final DownloadItem item;

    DownloadManadgerCTIntentService$8(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item) {
        outerService.super(s, taskItem);
        this.outer = outerService;
        this.item = item;
    }

    @Override
    public final void run() {
        this.succeeded = DownloadTasks.downloadDocument(this.item, this, TripDao.getInstance(this.outer.getApplicationContext()));
    }
}
