/*
 * Sends a click on the buy button to its GuideInAppDialog as option 43, which then notifies the
 * listener and dismisses.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class BuyClickListener implements View.OnClickListener {
    private final GuideInAppDialog fragment;


    public BuyClickListener(GuideInAppDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.finishWithOption(43);
    }
}
