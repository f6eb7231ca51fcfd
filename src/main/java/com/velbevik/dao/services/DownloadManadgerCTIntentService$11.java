package com.velbevik.dao.services;

import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.sync.ContentSyncTasks;

/**
 * Content update step, queued when content is out of date. Its last argument is flag, which
 * carries zIsUpdate from queueTasks; the one before it is always true.
 */
final class DownloadManadgerCTIntentService$11 extends DownloadManadgerCTIntentService.DownloadTask {
    final DownloadManadgerCTIntentService outer;
    final DownloadItem item;
    final boolean flag;

    DownloadManadgerCTIntentService$11(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, boolean flag) {
        outerService.super(s, taskItem);
        this.outer = outerService;
        this.item = item;
        this.flag = flag;
    }

    @Override
    public final void run() {
        this.succeeded = ContentSyncTasks.updateContent(this.item, this.outer.getApplicationContext(), this, true, this.flag);
    }
}
