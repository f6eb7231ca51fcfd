/*
 * Key listener that returns the fragment's onSearchKey result, so the fragment decides whether the
 * key event is consumed.
 */
package com.velbevik.view.fragment.browse;

import android.view.KeyEvent;
import android.view.View;

final class BrowseKeyListener implements View.OnKeyListener {
    private final CheckInListFragment fragment;

    public BrowseKeyListener(CheckInListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        return this.fragment.onSearchKey(keyCode, event);
    }
}
