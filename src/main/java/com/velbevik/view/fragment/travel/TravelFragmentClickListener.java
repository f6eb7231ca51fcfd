package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Forwards each click to the dialog given at construction; the clicked view is ignored.
 */
final class TravelFragmentClickListener implements View.OnClickListener {
    private final TransportFlightDialog fragment;

    public TravelFragmentClickListener(TransportFlightDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        TransportFlightDialog.access$6100(this.fragment);
    }
}
