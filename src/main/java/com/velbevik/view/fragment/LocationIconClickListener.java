package com.velbevik.view.fragment;

import android.view.View;

final class LocationIconClickListener implements View.OnClickListener {
    private final WaitingGPSFragment fragment;

    LocationIconClickListener(WaitingGPSFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        WaitingGPSFragment.onLocationIconClick(fragment);
    }
}
