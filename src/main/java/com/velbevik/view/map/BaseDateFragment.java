package com.velbevik.view.map;

import android.view.View;

import com.velbevik.Navigator;

/**
 * The list button of the trip map: leaves map mode and opens the trip as a list.
 */
final class BaseDateFragment implements View.OnClickListener {
	private final BaseTripMapActivity activity;

	BaseDateFragment(BaseTripMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.preferences.putBoolean("IS_MAP_MODE", false);
		Navigator.openTrip(activity);
	}
}
