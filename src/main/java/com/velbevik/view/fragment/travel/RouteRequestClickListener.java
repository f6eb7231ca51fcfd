/*
 * Each click asks the owning AirportServicesTask for a route location through
 * requestRouteLocation; no other state is kept.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class RouteRequestClickListener implements View.OnClickListener {

	private final AirportServicesTask owner;

	RouteRequestClickListener(AirportServicesTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.requestRouteLocation();
	}
}
