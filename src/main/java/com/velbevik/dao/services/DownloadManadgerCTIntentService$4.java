package com.velbevik.dao.services;

import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.sync.DownloadTasks;

final class DownloadManadgerCTIntentService$4 extends DownloadManadgerCTIntentService.DownloadTask {
    final DownloadManadgerCTIntentService outer;
    final DownloadItem item;

    DownloadManadgerCTIntentService$4(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item) {
        outerService.super(s, taskItem);
        this.outer = outerService;
        this.item = item;
    }

    /**
     * Weather never fails the queue: succeeded is set before the call, and the download's result
     * is ignored.
     */
    @Override
    public final void run() {
        this.succeeded = true;
        DownloadTasks.downloadWeather(this.item, this, this.outer.getApplicationContext());
    }
}
