/*
 * Click handler that forwards a tap to the TransportFlightDialog's openBaggagePolicy. It passes
 * the URL, the flight JSON object and the Context captured when the listener was built, so each
 * view can carry its own flight.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class TravelFragmentClickListener implements View.OnClickListener {
    private final TransportFlightDialog fragment;
    private final String url;
    private final JSONObject flight;
    private final Context context;

    public TravelFragmentClickListener(TransportFlightDialog fragment, String url, JSONObject flight, Context context) {
        this.fragment = fragment;
        this.url = url;
        this.flight = flight;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.openBaggagePolicy(url, flight, context);
    }
}
