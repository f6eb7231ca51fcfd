package com.velbevik.view.menu;

/**
 * A screen's action menu and what it asks of the fragment that hosts it.
 */
public final class MenuHost {

    private MenuHost() {
    }

    public interface Listener {
        void onRefreshRequested();

        /** Adds a place of the subject, from a scan when augmentedReality is set. */
        void launchScanner(int subjectId, int pk, boolean augmentedReality);

        /** The menu has no item to show. */
        void onEmptyAction();

        boolean isCameraEnabled();

        boolean isLocationEnabled();
    }
}
