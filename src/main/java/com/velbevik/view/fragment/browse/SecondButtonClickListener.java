package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Delegates clicks to BaseBrowserListFragment.ListLoadTask.performSecondButtonClick and does not pass the
 * view on.
 */
final class SecondButtonClickListener implements View.OnClickListener {
    private final BaseBrowserListFragment.ListLoadTask fragment;

    public SecondButtonClickListener(BaseBrowserListFragment.ListLoadTask fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        BaseBrowserListFragment.ListLoadTask.performSecondButtonClick(this.fragment);
    }
}
