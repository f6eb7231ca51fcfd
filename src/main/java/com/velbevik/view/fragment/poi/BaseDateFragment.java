package com.velbevik.view.fragment.poi;

import android.view.View;

import com.velbevik.view.component.calendar.TowDateFragment;

/** The itinerary dates dialog's create button: the picked dates go to the main trip. */
final class BaseDateFragment implements View.OnClickListener {

	private final ItineraryDateFragment dialog;
	private final TowDateFragment towDateFragment;

	BaseDateFragment(final ItineraryDateFragment dialog, final TowDateFragment towDateFragment) {
		this.dialog = dialog;
		this.towDateFragment = towDateFragment;
	}

	@Override
	public final void onClick(final View view) {
		ItineraryDateFragment.createItinerary(dialog, towDateFragment);
	}
}
