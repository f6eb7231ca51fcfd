/*
 * Click listener that keeps a URL, its link JSON and a Context fixed at construction. Each click
 * passes all three unchanged to a ride-opening method of the owning AirportServicesTask.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class TripActionClickListener implements View.OnClickListener {

    private final String url;
    private final JSONObject linkJson;
    /**
     * The Context stays reachable as long as the view keeps this listener.
     */
    private final Context context;
    private final AirportServicesTask owner;

    public TripActionClickListener(AirportServicesTask owner, String url, JSONObject linkJson,
            Context context) {
        this.owner = owner;
        this.url = url;
        this.linkJson = linkJson;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        owner.openUberRide(url, linkJson, context);
    }
}
