/*
 * Click listener that passes a click on the airline field on to its FlightSearchFragment.
 */
package com.velbevik.view.fragment.flight;

import android.view.View;

final class AirlineClickListener implements View.OnClickListener {

	private final FlightSearchFragment fragment;

	AirlineClickListener(FlightSearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.onAirlineFieldClick();
	}
}
