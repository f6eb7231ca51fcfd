package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Footer action of the geofence list: opens the browse map.
 */
final class GeofenceClickListener implements View.OnClickListener {

    private final GeofenceBrowserListFragment fragment;

    GeofenceClickListener(GeofenceBrowserListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View footer) {
        GeofenceBrowserListFragment.navigateToHelpList(this.fragment);
    }
}
