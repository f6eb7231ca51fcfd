/*
 * Touch listener for the miles toggle: any touch event stores false under distance_unit_key
 * through the fragment's helper and is reported as consumed.
 */
package com.velbevik.view.fragment.setting;

import android.view.MotionEvent;
import android.view.View;

final class MilesTouchListener implements View.OnTouchListener {
    private final GeneralSettingsFragment fragment;

    public MilesTouchListener(GeneralSettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        this.fragment.helper.putBoolean("distance_unit_key", false);
        return true;
    }
}
