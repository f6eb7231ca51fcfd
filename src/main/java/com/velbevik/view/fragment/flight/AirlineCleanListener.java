/*
 * Click listener that asks its FlightSearchFragment to clear the airline field, whatever view was
 * clicked.
 */
package com.velbevik.view.fragment.flight;

import android.view.View;

final class AirlineCleanListener implements View.OnClickListener {

	private final FlightSearchFragment fragment;

	AirlineCleanListener(FlightSearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.clearAirline();
	}
}
