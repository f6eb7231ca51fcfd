/*
 * Forwards each click to ToolBarFragment's static guide-tab handler with the fragment given at
 * construction.
 */
package com.velbevik.view.fragment;

import android.view.View;

final class GuideTabClickListener implements View.OnClickListener {
    private final ToolBarFragment fragment;

    GuideTabClickListener(ToolBarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ToolBarFragment.onGuideTabClick(fragment);
    }
}
