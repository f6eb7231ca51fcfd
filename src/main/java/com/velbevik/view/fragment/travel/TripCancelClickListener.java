/*
 * Each click calls the owning AirportServicesTask's second ride-opening method, with no arguments;
 * the listener holds no other state.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class TripCancelClickListener implements View.OnClickListener {

    private final AirportServicesTask owner;

    public TripCancelClickListener(AirportServicesTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.openLyftRide();
    }
}
