/*
 * On each click, opens the date picker in the given fragment's child fragment manager, preset to
 * that fragment's departure time.
 */
package com.velbevik.view.component.calendar;

import android.view.View;

import com.velbevik.Navigator;

final class DepartureClickListener implements View.OnClickListener {
	private final TowDateFragment fragment;

	DepartureClickListener(TowDateFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		Navigator.showDatePicker(fragment.getChildFragmentManager(), false, fragment.departureMillis, false);
	}
}
