package com.velbevik.view.fragment.dialogs;

/**
 * The guide content update (shown by GuideUpdateSyncFragment) and what its hosts are told.
 */
public final class DownloadDialog {

    private DownloadDialog() {
    }

    public interface SyncUpdateListener {
        /** The guide's data changed: hosts reload what they show. */
        default void onDataChanged() {
        }

        /** The update found the guide up to date. */
        default void onGuideUpToDate() {
            onDataChanged();
        }
    }
}
