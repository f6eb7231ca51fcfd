/*
 * A click asks the owning TransportFlightDialog to open the flight whose id was fixed when this
 * listener was made.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;


final class NextFlightClickListener implements View.OnClickListener {

	private final TransportFlightDialog dialog;
	private final int flightId;

	NextFlightClickListener(TransportFlightDialog dialog, int flightId) {
		this.dialog = dialog;
		this.flightId = flightId;
	}

	@Override
	public void onClick(View v) {
		dialog.openNextFlight(flightId);
	}
}
