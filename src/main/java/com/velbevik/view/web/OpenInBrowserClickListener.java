/*
 * Click listener that holds an InternalWebViewActivity and, on each click, passes it to the static
 * InternalWebViewActivity.openInBrowser.
 */
package com.velbevik.view.web;

import android.view.View;

final class OpenInBrowserClickListener implements View.OnClickListener {
    private final InternalWebViewActivity activity;

    public OpenInBrowserClickListener(InternalWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        InternalWebViewActivity.openInBrowser(activity);
    }
}
