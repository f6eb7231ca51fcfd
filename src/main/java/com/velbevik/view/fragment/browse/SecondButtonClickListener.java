package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Delegates clicks to BaseBrowserListFragment$3.performSecondButtonClick and does not pass the
 * view on.
 */
final class SecondButtonClickListener implements View.OnClickListener {
    private final BaseBrowserListFragment$3 fragment;

    public SecondButtonClickListener(BaseBrowserListFragment$3 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        BaseBrowserListFragment$3.performSecondButtonClick(this.fragment);
    }
}
