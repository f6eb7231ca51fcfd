package com.velbevik.view.fragment;

import android.view.View;

final class GuideTabClickListener implements View.OnClickListener {
    private final ToolBarFragment fragment;

    public GuideTabClickListener(final ToolBarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        ToolBarFragment.onGuideTabClick(fragment);
    }
}
