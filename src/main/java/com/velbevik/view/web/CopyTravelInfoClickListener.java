/*
 * Click listener that holds an InternalWebViewActivity and, on each click, passes it to the static
 * InternalWebViewActivity.showTransportInfo.
 */
package com.velbevik.view.web;

import android.view.View;

final class CopyTravelInfoClickListener implements View.OnClickListener {
    private final InternalWebViewActivity activity;

    public CopyTravelInfoClickListener(InternalWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        InternalWebViewActivity.showTransportInfo(activity);
    }
}
