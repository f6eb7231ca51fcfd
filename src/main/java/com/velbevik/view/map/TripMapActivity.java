package com.velbevik.view.map;

import com.aruba.guide.R;
import com.velbevik.view.fragment.map.display.TripMapFragment;

/**
 * The trip of the day on the map, with the day's visits in a gallery under it.
 */
public class TripMapActivity extends BaseTripMapActivity<TripMapFragment> {

	@Override
	protected int getLayoutResId() {
		return R.layout.trip_map_activity;
	}

	@Override
	protected TripMapFragment createMapFragment() {
		return showMapFragment(new TripMapFragment());
	}

	/** A tapped marker selects its visit in the gallery. */
	@Override
	public boolean onItemSelected(int index) {
		if (gallery == null || index < 0) {
			return false;
		}
		gallery.setCurrentItem(index);
		return true;
	}

	/** Once the map is up, the trip of the day is loaded into the gallery and onto the map. */
	@Override
	public void onMapDataLoaded() {
		loadTrip();
	}

	@Override
	public void onMapClosed() {
	}

	/** Trip markers are the map view's own; annotation taps keep the map's handling. */
	@Override
	public boolean onAnnotationSelected(int uniqueId) {
		return false;
	}
}
