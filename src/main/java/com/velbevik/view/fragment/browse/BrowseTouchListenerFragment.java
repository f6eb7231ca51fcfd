/*
 * Touch listener that passes each event to BaseBrowserListFragment.handleTouchEvent and returns
 * its result, which says whether the event is consumed.
 */
package com.velbevik.view.fragment.browse;

import android.view.MotionEvent;
import android.view.View;

final class BrowseTouchListenerFragment implements View.OnTouchListener {
    private final BaseBrowserListFragment fragment;

    public BrowseTouchListenerFragment(BaseBrowserListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return BaseBrowserListFragment.handleTouchEvent(this.fragment, event);
    }
}
