package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

/**
 * Carries one trip card's id, name, JSON and context, fixed when the view is bound. A click
 * forwards them to TransportFlightDialog.onTripCardClick.
 */
final class TripCardClickListener implements View.OnClickListener {

    private final long tripId;
    private final String tripName;
    private final JSONObject tripJson;
    private final Context context;
    private final TransportFlightDialog owner;

    public TripCardClickListener(TransportFlightDialog owner, long tripId, String tripName,
            JSONObject tripJson, Context context) {
        this.owner = owner;
        this.tripId = tripId;
        this.tripName = tripName;
        this.tripJson = tripJson;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        TransportFlightDialog.onTripCardClick(owner, tripId, tripName, tripJson, context);
    }
}
