package com.velbevik.core;

import android.content.Context;

import java.io.File;

/**
 * Which guides of the store list have content on this device: their offline map or their routes.
 */
public final class GuideFilter {

    private GuideFilter() {
    }

    public static boolean isAvailable(final Context context, final String guideName) {
        final AppPaths paths = AppPaths.getInstance(context);
        return new File(paths.getMapFilePath(guideName)).exists() || new File(paths.getRoutePath(guideName)).exists();
    }
}
