/*
 * Click listener that dismisses the ClearDataFragment it was built with; that dialog's back button
 * uses it.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    private final ClearDataFragment fragment;

    public DismissClickListener(ClearDataFragment clearDataFragment) {
        fragment = clearDataFragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.dismiss();
    }
}
