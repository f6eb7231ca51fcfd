package com.velbevik.dao.services;

import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.sync.DownloadTasks;

/**
 * Metro step, queued when metro data is missing. Its result feeds drainQueue's success flag, so a
 * failure stops the remaining steps unless this is a partial update.
 */
final class DownloadManadgerCTIntentService$2 extends DownloadManadgerCTIntentService.DownloadTask {
    final DownloadManadgerCTIntentService outer;
    final DownloadItem item;
    final boolean flag;

    DownloadManadgerCTIntentService$2(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, boolean flag) {
        outerService.super(s, taskItem);
        this.outer = outerService;
        this.item = item;
        this.flag = flag;
    }

    @Override
    public final void run() {
        this.succeeded = DownloadTasks.downloadMetro(this.item, this, this.outer.getApplicationContext());
    }
}
