/*
 * Each click passes the TravelState and link JSON fixed at construction to openTransportation on
 * the owning AirportInfoTask. Both are held by reference, so later changes to them are seen at
 * click time.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

import com.velbevik.view.fragment.travel.state.TravelState;

final class TripSaveClickListener implements View.OnClickListener {

    private final TravelState link;
    private final JSONObject linkJson;
    private final AirportInfoTask owner;

    public TripSaveClickListener(AirportInfoTask owner, TravelState link, JSONObject linkJson) {
        this.owner = owner;
        this.link = link;
        this.linkJson = linkJson;
    }

    @Override
    public final void onClick(View v) {
        owner.openTransportation(link, linkJson);
    }
}
