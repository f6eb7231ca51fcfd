/*
 * Makes a nearby-items page centred on one given place. createFragment keeps the place as the
 * origin in a field and stores its id under "ID_POI_KEY", and getExcludedPoiId reads that id back
 * to leave the place out of the list.
 */
package com.velbevik.view.fragment.guide.nearby.items;

import android.os.Bundle;

import com.velbevik.model.PointOfInterest;

/**
 * A subject's places around a place, the place itself left out.
 */
public final class PlaceItemFragment extends NearbyItemFragment {
    private PointOfInterest poi;

    public static NearbyItemFragment createFragment(final int subjectId, final PointOfInterest poi, final int poiId, final String label, final int categoryCount) {
        final PlaceItemFragment fragment = new PlaceItemFragment();
        final Bundle args = createArguments(subjectId, label, categoryCount);
        args.putInt("ID_POI_KEY", poiId);
        fragment.setArguments(args);
        fragment.poi = poi;
        return fragment;
    }

    @Override
    org.mapsforge.geo.GeoCoordinate getOrigin() {
        return poi;
    }

    @Override
    int getExcludedPoiId() {
        // Gives -1 when no id was stored.
        return getArguments().getInt("ID_POI_KEY", -1);
    }
}
