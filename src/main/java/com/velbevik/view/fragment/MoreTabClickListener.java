/*
 * Forwards each click to ToolBarFragment's static more-tab handler with the fragment given at
 * construction.
 */
package com.velbevik.view.fragment;

import android.view.View;

final class MoreTabClickListener implements View.OnClickListener {
    private final ToolBarFragment fragment;

    MoreTabClickListener(ToolBarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ToolBarFragment.onMoreTabClick(fragment);
    }
}
