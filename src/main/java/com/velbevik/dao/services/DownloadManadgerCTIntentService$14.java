package com.velbevik.dao.services;

import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.sync.DownloadTasks;

/**
 * Map step, queued when map data is missing. speed is passed on to the map download. Mode 128 is
 * broadcast only after a successful download, never on failure.
 */
final class DownloadManadgerCTIntentService$14 extends DownloadManadgerCTIntentService.DownloadTask {
    final DownloadManadgerCTIntentService outer;
    final DownloadItem item;
    final int speed;
    final boolean flag;

    DownloadManadgerCTIntentService$14(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, int speed, boolean flag) {
        outerService.super(s, taskItem);
        this.outer = outerService;
        this.item = item;
        this.speed = speed;
        this.flag = flag;
    }

    @Override
    public final void run() {
        this.succeeded = DownloadTasks.downloadMap(this.item, this, this.outer.getApplicationContext(), this.speed);
        if (this.succeeded) {
            this.outer.sendStatus(128, this.item.sku, this.speed);
        }
    }
}
