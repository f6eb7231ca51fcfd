/*
 * Turns a click on the ride button into a ride request built from the transport JSON: departure
 * address as pickup and arrival_airport as destination, sent with the owning dialog's stored
 * location, its context and the API key.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.tools.AppUtils;
import com.velbevik.uber.UberRideLauncher;

import org.json.JSONObject;

final class DirectionsClickListener implements View.OnClickListener {
	private final TransportDetailDialog owner;
	private final JSONObject json;
	private final String uberApiKey;

	public DirectionsClickListener(final TransportDetailDialog owner, final JSONObject json,
			final String uberApiKey) {
		this.owner = owner;
		this.json = json;
		this.uberApiKey = uberApiKey;
	}

	@Override
	public final void onClick(final View view) {
		String departureAddress = json.optString("departure_address");
		final String departureCity = json.optString("departure_city");
		if(!AppUtils.isBlank(departureCity)) {
			// A non-blank city is appended after a comma, e.g. address "A" and city "B" give "A,
			// B"; a blank city leaves the address unchanged.
			departureAddress = departureAddress + ", " + departureCity;
		}
		final String destinationAddress = json.optString("arrival_airport");
		UberRideLauncher.requestRide(owner.location, departureAddress, uberApiKey, destinationAddress,
				owner.getContext());
	}
}
