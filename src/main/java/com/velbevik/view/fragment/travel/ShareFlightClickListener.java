/*
 * A click passes the flight JSON object captured at construction to the owning
 * TransportFlightDialog's shareFlight.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

final class ShareFlightClickListener implements View.OnClickListener {

	private final TransportFlightDialog dialog;
	private final JSONObject flight;

	ShareFlightClickListener(TransportFlightDialog dialog, JSONObject flight) {
		this.dialog = dialog;
		this.flight = flight;
	}

	@Override
	public void onClick(View v) {
		dialog.shareFlight(flight);
	}
}
