package com.velbevik.dao.services;

import com.velbevik.dao.entity.DownloadItem;

/**
 * Tells an import whether to go on and hears about each imported item.
 */
public interface SyncCondition extends Runnable {

    boolean shouldContinue();

    void onItemImported(double[] latLon, String fileName, DownloadItem item);
}
