/*
 * Click listener that holds a BaseWebViewDialog and calls its goBackOrClose on each click.
 */
package com.velbevik.view.web;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
    private final BaseWebViewDialog webFragment;

    public BackClickListener(BaseWebViewDialog webFragment) {
        this.webFragment = webFragment;
    }

    @Override
    public final void onClick(View view) {
        webFragment.goBackOrClose();
    }
}
