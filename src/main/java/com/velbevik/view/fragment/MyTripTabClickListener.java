/*
 * Forwards each click to ToolBarFragment's static my-trip-tab handler with the fragment given at
 * construction.
 */
package com.velbevik.view.fragment;

import android.view.View;

final class MyTripTabClickListener implements View.OnClickListener {
    private final ToolBarFragment fragment;

    MyTripTabClickListener(ToolBarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ToolBarFragment.onMyTripTabClick(fragment);
    }
}
