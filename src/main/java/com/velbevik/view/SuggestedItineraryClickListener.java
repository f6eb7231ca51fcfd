/*
 * Retries loading suggested itineraries on click: it first hides the activity's data-unavailable
 * view, then reloads the list from the trip data.
 */
package com.velbevik.view;

import android.view.View;

final class SuggestedItineraryClickListener implements View.OnClickListener {
    private final SuggestedItineraryActivity activity;

    public SuggestedItineraryClickListener(SuggestedItineraryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.suggestedListDataUnavailable.setVisibility(View.GONE);
        this.activity.loadSuggestedItinerariesByTripData();
    }
}
