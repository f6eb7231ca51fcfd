/*
 * Click listener that holds an InternalWebViewActivity and, on each click, passes it to the static
 * InternalWebViewActivity.openInWebView.
 */
package com.velbevik.view.web;

import android.view.View;

final class OpenInWebViewClickListener implements View.OnClickListener {
    private final InternalWebViewActivity activity;

    public OpenInWebViewClickListener(InternalWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        InternalWebViewActivity.openInWebView(activity);
    }
}
