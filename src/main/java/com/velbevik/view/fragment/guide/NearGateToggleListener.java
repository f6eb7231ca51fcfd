/*
 * Click listener that tells its BaseGuideListFragment the "near gate" toggle was pressed, whatever
 * view was clicked.
 */
package com.velbevik.view.fragment.guide;

import android.view.View;

final class NearGateToggleListener implements View.OnClickListener {
    private final BaseGuideListFragment fragment;

    public NearGateToggleListener(final BaseGuideListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        fragment.onNearGateToggled();
    }
}
