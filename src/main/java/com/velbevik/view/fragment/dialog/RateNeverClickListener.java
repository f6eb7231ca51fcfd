/*
 * Handles the don't-ask-again choice. It logs the action, sends a Rating_NO event and sets
 * DONT_ASK_AGAIN, then opens feedback through Navigator.sendFeedback and dismisses.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

import com.velbevik.Navigator;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;

final class RateNeverClickListener implements View.OnClickListener {
    private final RateAppDialog fragment;


    public RateNeverClickListener(RateAppDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        AnalyticsLogger.logUserAction("rate the app never");
        AppPreferences settings = AppPreferences.getInstance(fragment.getContext());
        ((BaseMtripActivity) fragment.getActivity()).sendAnalyticsEvent("Rating_request", "Rating_NO", "");
        settings.putBoolean("DONT_ASK_AGAIN", true);
        // Feedback is started before dismiss, while getActivity still returns the host.
        Navigator.sendFeedback(fragment.getActivity());
        fragment.dismiss();
    }
}
