/*
 * Click listener for the close button that hands control to the dialog's onLoadReady hook, which
 * does nothing in BaseWebViewDialog itself.
 */
package com.velbevik.view.web;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    private final BaseWebViewDialog webFragment;

    public CloseClickListener(BaseWebViewDialog webFragment) {
        this.webFragment = webFragment;
    }

    @Override
    public final void onClick(View view) {
        webFragment.onLoadReady();
    }
}
