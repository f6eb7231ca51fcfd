/*
 * Each click calls openRoute on the owning TransportFlightDialog; the listener holds no other
 * state.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class TripRefreshClickListener implements View.OnClickListener {

    private final TransportFlightDialog owner;

    public TripRefreshClickListener(TransportFlightDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.openRoute();
    }
}
