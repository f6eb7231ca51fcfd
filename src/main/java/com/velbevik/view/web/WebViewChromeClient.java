/*
 * Passes each progress update on to WebChromeClient first, then acts only on the final value.
 */
package com.velbevik.view.web;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Hides the activity's loading indicator once the page has fully loaded.
 */
final class WebViewChromeClient extends WebChromeClient {
    private final BaseWebViewActivity activity;

    public WebViewChromeClient(BaseWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Progress below 100 does nothing here, and a finishing activity is skipped so no view
        // work reaches a screen that is closing.
        if (newProgress == 100 && !activity.isFinishing()) {
            activity.hideProgress(95);
        }
    }
}
