package com.velbevik.dao.services;

import com.velbevik.dao.entity.DownloadItem;

/**
 * A sync service seen as a CancelCheck: active while running, progress goes out as a broadcast.
 */
public interface SyncListener extends CancelCheck {

    boolean isRunning();

    void broadcastProgress(double[] progress, String progressText, DownloadItem item);

    @Override
    default boolean isActive() {
        return isRunning();
    }

    @Override
    default void updateProgress(double[] progress, String message, DownloadItem item) {
        broadcastProgress(progress, message, item);
    }
}
