/*
 * Opens the departure date picker for a travel-limited fragment, reading the departure time and
 * both limits at click time so bounds that finish loading afterwards apply.
 */
package com.velbevik.view.component.calendar;

import android.view.View;

import com.velbevik.Navigator;

final class TravelLimitedDepartureClickListener implements View.OnClickListener {
	private final TowDateTravelLimitedFragment fragment;

	public TravelLimitedDepartureClickListener(TowDateTravelLimitedFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		Navigator.showDatePicker(fragment.getChildFragmentManager(), false, fragment.departureMillis, false, fragment.minMillis, fragment.maxMillis);
	}
}
