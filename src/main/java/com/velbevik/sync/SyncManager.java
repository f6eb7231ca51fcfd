package com.velbevik.sync;

import android.support.v4.app.Fragment;

import com.velbevik.dao.services.SyncLauncher;

/**
 * Starts, from a screen, the sync of the user's shared items; the sync service reports back through
 * its broadcasts.
 */
public final class SyncManager {

    private SyncManager() {
    }

    public static void startSync(final Fragment fragment) {
        SyncLauncher.requestSyncAction9(fragment.getActivity());
    }
}
