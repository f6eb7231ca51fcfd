package com.velbevik.view.map;

/**
 * The trip map opened from the itinerary editor; back leaves the edit mode.
 */
public final class TripMapSwitchActivity extends TripMapActivity {

	@Override
	public void handleBackPressed() {
		exitEditMode();
	}
}
