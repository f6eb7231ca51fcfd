/*
 * A click on the preview footer runs PreviewFooterFragment.openUpgrade with the activity given at
 * construction, whichever view was clicked.
 */
package com.velbevik.view.fragment.preview;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;

final class FooterUpgradeClickListener implements View.OnClickListener {
    private final BaseMtripActivity activity;

    public FooterUpgradeClickListener(final BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        PreviewFooterFragment.openUpgrade(activity);
    }
}
