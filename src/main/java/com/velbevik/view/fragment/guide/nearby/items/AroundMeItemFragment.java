/*
 * A nearby page whose origin is the last location held by LocationProvider and which leaves no
 * place out of the list.
 */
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
    org.mapsforge.geo.GeoCoordinate getOrigin() {
        // With no last location, the origin is null and the query runs without a point.
        final Location location = LocationProvider.getInstance().getLastLocation();
        return location != null ? new org.mapsforge.geo.GeoCoordinate(location) : null;
    }

    @Override
    int getExcludedPoiId() {
        // Returning -1 means no place is left out of the list.
        return -1;
    }
}
