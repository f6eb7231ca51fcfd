/*
 * Click listener that tells its BaseGuideListFragment the "around me" toggle was pressed, whatever
 * view was clicked.
 */
package com.velbevik.view.fragment.guide;

import android.view.View;

final class AroundMeToggleListener implements View.OnClickListener {
    private final BaseGuideListFragment fragment;

    public AroundMeToggleListener(final BaseGuideListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        fragment.onAroundMeToggled();
    }
}
