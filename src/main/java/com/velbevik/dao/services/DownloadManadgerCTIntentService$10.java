package com.velbevik.dao.services;

import android.content.Context;

import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.sync.DownloadTasks;
import com.velbevik.model.GuideQueries;
import com.velbevik.tools.AndroidUtils;

final class DownloadManadgerCTIntentService$10 extends DownloadManadgerCTIntentService.DownloadTask {
    final DownloadManadgerCTIntentService outer;
    final DownloadItem item;
    final int speed;

    DownloadManadgerCTIntentService$10(DownloadManadgerCTIntentService outerService, String s, DownloadItem taskItem, DownloadItem item, int speed) {
        outerService.super(s, taskItem);
        this.outer = outerService;
        this.item = item;
        this.speed = speed;
    }

    /**
     * Nothing else happens when the trip download fails. On success, mode 128 is broadcast unless
     * the item is silent. Errors looking up the guide name afterwards are reported without failing
     * the step, since succeeded is already true.
     */
    @Override
    public final void run() {
        Context applicationContext = this.outer.getApplicationContext();
        this.succeeded = DownloadTasks.downloadTrip(this.item, this, applicationContext);
        if (!this.succeeded) {
            return;
        }
        if (!this.item.quiet) {
            this.outer.sendStatus(128, this.item.sku, this.speed);
        }
        try {
            if (this.outer.downloader != null) {
                this.outer.downloader.a(GuideQueries.getGuideNameBySku(TripDao.getInstance(applicationContext), this.item.sku), false);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }
}
