/*
 * Forwards each click to ToolBarFragment's static map-tab handler with the fragment given at
 * construction.
 */
package com.velbevik.view.fragment;

import android.view.View;

final class MapTabClickListener implements View.OnClickListener {
    private final ToolBarFragment fragment;

    MapTabClickListener(ToolBarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ToolBarFragment.onMapTabClick(fragment);
    }
}
