package com.velbevik.view.fragment;

import android.view.View;

final class MapTabClickListener implements View.OnClickListener {
    private final ToolBarFragment fragment;

    public MapTabClickListener(final ToolBarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        ToolBarFragment.onMapTabClick(fragment);
    }
}
