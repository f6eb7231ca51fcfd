/*
 * A check-in click hands the departure time, check-in url, flight JSON and context captured at
 * construction to the owning TransportFlightDialog's openCheckIn; the listener itself makes no
 * decision.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class CheckInClickListener implements View.OnClickListener {

	private final TransportFlightDialog dialog;
	private final long departureMillis;
	private final String url;
	private final JSONObject flight;
	private final Context context;

	CheckInClickListener(TransportFlightDialog dialog, long departureMillis, String url, JSONObject flight, Context context) {
		this.dialog = dialog;
		this.departureMillis = departureMillis;
		this.url = url;
		this.flight = flight;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		dialog.openCheckIn(departureMillis, url, flight, context);
	}
}
