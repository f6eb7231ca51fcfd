/*
 * Click listener that hands every click to BaseBrowserListFragment.performClick for its fragment
 * and does not pass the view on.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

final class BrowseClickListener implements View.OnClickListener {
    private final BaseBrowserListFragment fragment;

    public BrowseClickListener(BaseBrowserListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        BaseBrowserListFragment.performClick(this.fragment);
    }
}
