package com.velbevik.view.fragment.guide.nearby.items;

import android.location.Location;

import com.velbevik.location.LocationProvider;

/**
 * A subject's places around the user's last known location.
 */
public final class AroundMeItemFragment extends NearbyItemFragment {

    public static NearbyItemFragment createFragment(final int subjectId, final String label, final int categoryCount) {
        final AroundMeItemFragment fragment = new AroundMeItemFragment();
        fragment.setArguments(createArguments(subjectId, label, categoryCount));
        return fragment;
    }

    @Override
    org.mapsforge.a.a.a_2 getOrigin() {
        final Location location = LocationProvider.getInstance().getLastLocation();
        return location != null ? new org.mapsforge.a.a.a_2(location) : null;
    }

    @Override
    int getExcludedPoiId() {
        return -1;
    }
}
