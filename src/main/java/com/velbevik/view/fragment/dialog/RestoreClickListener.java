/*
 * Handles the restore button of GuideInAppDialog. Only when ensureConnected reports a connection
 * does it send a Container_Restore event and close the dialog with option 44. Otherwise the dialog
 * stays open.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

import com.aruba.guide.R;
import com.velbevik.view.BaseMtripActivity;

final class RestoreClickListener implements View.OnClickListener {
    private final GuideInAppDialog fragment;


    public RestoreClickListener(GuideInAppDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (((BaseMtripActivity) fragment.getActivity()).ensureConnected(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet)) {
            ((BaseMtripActivity) fragment.getActivity()).sendAnalyticsEvent("Container", "Container_Restore", "");
            fragment.finishWithOption(44);
        }
    }
}
