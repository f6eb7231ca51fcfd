/*
 * Opens the arrival date picker for a travel-limited fragment, reading its arrival time and limits
 * at click time so bounds loaded later are used.
 */
package com.velbevik.view.component.calendar;

import android.view.View;

import com.velbevik.Navigator;

final class TravelLimitedArrivalClickListener implements View.OnClickListener {
	private final TowDateTravelLimitedFragment fragment;

	public TravelLimitedArrivalClickListener(TowDateTravelLimitedFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		Navigator.showDatePicker(fragment.getChildFragmentManager(), true, fragment.arrivalMillis, false, fragment.minMillis, fragment.maxMillis);
	}
}
