/*
 * Click listener that holds a BaseWebViewActivity and, on each click, passes it to the static
 * BaseWebViewActivity.closeAd.
 */
package com.velbevik.view.web;

import android.view.View;

final class ClosePubClickListener implements View.OnClickListener {
    private final BaseWebViewActivity activity;

    public ClosePubClickListener(BaseWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BaseWebViewActivity.closeAd(activity);
    }
}
