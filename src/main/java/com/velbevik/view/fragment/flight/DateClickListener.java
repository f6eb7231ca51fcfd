/*
 * Click listener that asks its FlightSearchFragment to open the date picker.
 */
package com.velbevik.view.fragment.flight;

import android.view.View;

final class DateClickListener implements View.OnClickListener {

	private final FlightSearchFragment fragment;

	DateClickListener(FlightSearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.showDatePicker();
	}
}
