package com.velbevik.dao.services;

import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.sync.DownloadTasks;

/**
 * Picture download step, queued when pictures are missing. A false result stops the queue unless
 * the item is a partial update, which then skips this SKU.
 */
final class DownloadManadgerCTIntentService$5 extends DownloadManadgerCTIntentService.DownloadTask {
    final DownloadManadgerCTIntentService outer;
    final DownloadItem item;
    final boolean flag;

    DownloadManadgerCTIntentService$5(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, boolean flag) {
        outerService.super(s, taskItem);
        this.outer = outerService;
        this.item = item;
        this.flag = flag;
    }

    @Override
    public final void run() {
        this.succeeded = DownloadTasks.downloadPicture(this.item, this, this.outer.getApplicationContext());
    }
}
