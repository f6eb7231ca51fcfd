/*
 * Handles the remind-me-later choice. It logs the action, sends a Rating_MAYBE event, sets
 * REMIND_ME_LATER, resets COUNTER to 0 and dismisses. ALREADY_VOTED and DONT_ASK_AGAIN are left as
 * they were.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;

final class RateLaterClickListener implements View.OnClickListener {
    private final RateAppDialog fragment;


    public RateLaterClickListener(RateAppDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        AnalyticsLogger.logUserAction("rate the app later");
        ((BaseMtripActivity) fragment.getActivity()).sendAnalyticsEvent("Rating_request", "Rating_MAYBE", "");
        // updates the rate preferences
        AppPreferences settings = AppPreferences.getInstance(fragment.getContext());
        settings.putBoolean("REMIND_ME_LATER", true);
        // reset the counter
        settings.putInt("COUNTER", 0);
        fragment.dismiss();
    }
}
