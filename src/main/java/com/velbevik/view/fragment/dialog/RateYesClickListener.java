/*
 * Handles the rate-now choice. It records the vote in AppPreferences, and only if the host
 * confirms a connection does it send Rating_YES and open the store page. The dialog is dismissed
 * either way.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;

final class RateYesClickListener implements View.OnClickListener {
    private final RateAppDialog fragment;


    public RateYesClickListener(RateAppDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        AnalyticsLogger.logUserAction("rate the app now");
        Context context = fragment.getContext();
        // updates the rate preferences
        AppPreferences settings = AppPreferences.getInstance(context);
        // ALREADY_VOTED, REMIND_ME_LATER and COUNTER are written before the connection check, so
        // they change even when offline.
        settings.putBoolean("ALREADY_VOTED", true);
        settings.putBoolean("REMIND_ME_LATER", false);
        settings.putInt("COUNTER", 0);
        // opens the rate app on google play
        boolean internet = ((BaseMtripActivity) fragment.getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet);
        if (internet) {
            // internet is always true inside this branch, so DONT_ASK_AGAIN is set only when the
            // store page is opened. Offline, the flag keeps its earlier value.
            settings.putBoolean("DONT_ASK_AGAIN", internet);
            ((BaseMtripActivity) fragment.getActivity()).sendAnalyticsEvent("Rating_request", "Rating_YES", "");
            Navigator.openUrlInBrowser("market://details?id=" + fragment.getActivity().getPackageName(), ((BaseMtripActivity) fragment.getActivity()));
        }
        fragment.dismiss();
    }
}
