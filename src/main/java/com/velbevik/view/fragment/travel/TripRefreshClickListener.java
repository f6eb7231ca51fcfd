package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * A click forwards to AirportServicesTask.onRefreshRequested for its owner.
 */
final class TripRefreshClickListener implements View.OnClickListener {

    private final AirportServicesTask owner;

    public TripRefreshClickListener(AirportServicesTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        AirportServicesTask.onRefreshRequested(owner);
    }
}
