/*
 * Click listener that asks its FlightSearchFragment to clear the flight number field, whatever
 * view was clicked.
 */
package com.velbevik.view.fragment.flight;

import android.view.View;

final class FlightNumberCleanListener implements View.OnClickListener {

	private final FlightSearchFragment fragment;

	FlightNumberCleanListener(FlightSearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.clearFlightNumber();
	}
}
