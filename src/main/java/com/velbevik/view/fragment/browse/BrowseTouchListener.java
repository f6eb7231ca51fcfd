/*
 * Touch listener that returns the fragment's onSearchTouch result, so the fragment decides whether
 * the touch event is consumed.
 */
package com.velbevik.view.fragment.browse;

import android.view.MotionEvent;
import android.view.View;

final class BrowseTouchListener implements View.OnTouchListener {
    private final CheckInListFragment fragment;

    public BrowseTouchListener(CheckInListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return this.fragment.onSearchTouch(event);
    }
}
