package com.velbevik.view.fragment;

import android.view.View;

final class MyTripTabClickListener implements View.OnClickListener {
    private final ToolBarFragment fragment;

    public MyTripTabClickListener(final ToolBarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        ToolBarFragment.onMyTripTabClick(fragment);
    }
}
