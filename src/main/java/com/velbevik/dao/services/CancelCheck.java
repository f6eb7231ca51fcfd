package com.velbevik.dao.services;

import com.velbevik.dao.entity.DownloadItem;

/**
 * Lets long imports and downloads ask whether their caller is still active and report progress.
 */
public interface CancelCheck {

    boolean isActive();

    void updateProgress(double[] progress, String message, DownloadItem item);
}
