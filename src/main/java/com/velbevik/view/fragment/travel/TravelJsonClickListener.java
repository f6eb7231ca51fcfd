/*
 * Click handler that passes its stored JSON object to the TransportFlightDialog's shareFlight,
 * tying each view to the flight data it was created with.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

final class TravelJsonClickListener implements View.OnClickListener {
    private final TransportFlightDialog dialog;
    private final JSONObject json;

    public TravelJsonClickListener(TransportFlightDialog dialog,
                                   JSONObject json) {
        super();
        this.dialog = dialog;
        this.json = json;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.shareFlight(this.json);
    }
}
