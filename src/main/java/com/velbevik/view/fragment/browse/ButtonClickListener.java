package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Delegates clicks to BaseBrowserListFragment.ListLoadTask.performButtonClick and does not pass the view on.
 */
final class ButtonClickListener implements View.OnClickListener {
    private final BaseBrowserListFragment.ListLoadTask fragment;

    public ButtonClickListener(BaseBrowserListFragment.ListLoadTask fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        BaseBrowserListFragment.ListLoadTask.performButtonClick(this.fragment);
    }
}
