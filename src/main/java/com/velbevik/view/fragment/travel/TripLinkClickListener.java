/*
 * Click listener that keeps a URL, its link JSON and a Context fixed at construction. Each click
 * passes them unchanged to openManageFlight on the owning TransportFlightDialog.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class TripLinkClickListener implements View.OnClickListener {

    private final String url;
    private final JSONObject linkJson;
    private final Context context;
    private final TransportFlightDialog owner;

    public TripLinkClickListener(TransportFlightDialog owner, String url, JSONObject linkJson,
            Context context) {
        this.owner = owner;
        this.url = url;
        this.linkJson = linkJson;
        // The Context stays reachable as long as the view keeps this listener.
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        owner.openManageFlight(url, linkJson, context);
    }
}
