package com.velbevik.view.fragment;

import android.view.View;

final class MoreTabClickListener implements View.OnClickListener {
    private final ToolBarFragment fragment;

    public MoreTabClickListener(final ToolBarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        ToolBarFragment.onMoreTabClick(fragment);
    }
}
