package com.velbevik.dao.services;

import android.content.Context;

import com.velbevik.tools.AppSettings;

/**
 * Starts the download service for the app's own guide, as the update screen asks.
 */
public final class ServiceLauncher {

    public static void launch(Context context) {
        AppSettings.getInstance(context);
        DownloadLauncher.startDownload(context, AppSettings.getAppNameLower(), AppSettings.isCategoryPoiTranslated(context),
                AppSettings.getLegacyCategoryId(context), false, false);
    }
}
