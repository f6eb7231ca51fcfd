package com.velbevik.dao.services;

import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.sync.DownloadTasks;
import com.velbevik.net.ProgressCallback;

/**
 * The cast compiles only because DownloadTask, through AbstractTask, implements ProgressCallback.
 * This final class could not be cast otherwise.
 */
final class DownloadManadgerCTIntentService$9 extends DownloadManadgerCTIntentService.DownloadTask {
    final DownloadManadgerCTIntentService outer;
    final DownloadItem item;

    DownloadManadgerCTIntentService$9(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item) {
        outerService.super(s, taskItem);
        this.outer = outerService;
        this.item = item;
    }

    @Override
    public final void run() {
        this.succeeded = DownloadTasks.downloadWallpaper(this.item, (ProgressCallback) this, this.outer.getApplicationContext());
    }
}
