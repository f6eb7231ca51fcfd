/*
 * Opens the date picker in the fragment's child fragment manager on each click, starting from the
 * fragment's arrival time.
 */
package com.velbevik.view.component.calendar;

import android.view.View;

import com.velbevik.Navigator;

final class ArrivalClickListener implements View.OnClickListener {
	private final TowDateFragment fragment;

	ArrivalClickListener(TowDateFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		Navigator.showDatePicker(fragment.getChildFragmentManager(), true, fragment.arrivalMillis, false);
	}
}
