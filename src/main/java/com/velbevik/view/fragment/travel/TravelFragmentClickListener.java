package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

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
        this.fragment.openBaggagePolicy(url, flight, context);
    }
}
