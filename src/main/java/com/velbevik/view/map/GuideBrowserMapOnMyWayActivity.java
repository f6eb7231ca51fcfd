/*
 * Fills in the browse map's hooks for places on the user's way. The places come from a
 * LocationCursorProvider built on the location the base class holds. Both marker taps and item
 * toggles open the POI dialog in mode 71000 rather than changing the trip directly.
 */
package com.velbevik.view.map;

import com.velbevik.Navigator;
import com.velbevik.constants.ActionType;
import com.velbevik.core.CursorQuery;
import com.velbevik.core.LocationCursorProvider;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;

/**
 * Map of the places on the user's way (add-to-trip mode), around the last known location.
 */
public final class GuideBrowserMapOnMyWayActivity extends BaseGuideBrowserMapActivity {

	@Override
	public Class getActivityClass() {
		return GuideBrowserOnMyWayListActivity.class;
	}

	@Override
	public CursorQuery createGeoSource() {
		// This is called from the loader's background query, so it uses whichever location
		// onLocationUpdate last stored.
		return new LocationCursorProvider(location);
	}

	@Override
	void openListView() {
		Navigator.openOnMyWayList(selectedIndex, this);
	}

	@Override
	protected void onMarkerClicked(int index, int poiId) {
		showSearchDialog(poiId, index, searchQuery);
	}

	@Override
	public void onItemToggled(MapItemHolder holder) {
		showSearchDialog(holder.poiId, selectedIndex, searchQuery);
	}

	@Override
	protected void showSearchDialog(int poiId, int index, String message) {
		ActivityDialogFragment.show(getSupportFragmentManager(), 71000, poiId, selectedIndex, index, true, message);
	}
}
