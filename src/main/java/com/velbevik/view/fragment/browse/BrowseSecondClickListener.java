/*
 * Click listener that hands every click to BaseBrowserListFragment.performSecondClick for its
 * fragment, ignoring the view.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

final class BrowseSecondClickListener implements View.OnClickListener {
    private final BaseBrowserListFragment fragment;

    public BrowseSecondClickListener(BaseBrowserListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        BaseBrowserListFragment.performSecondClick(this.fragment);
    }
}
