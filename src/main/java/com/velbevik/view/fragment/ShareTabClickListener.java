/*
 * Forwards each click to ToolBarFragment's static share-tab handler with the fragment given at
 * construction.
 */
package com.velbevik.view.fragment;

import android.view.View;

final class ShareTabClickListener implements View.OnClickListener {
    private final ToolBarFragment fragment;

    ShareTabClickListener(ToolBarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ToolBarFragment.onShareTabClick(fragment);
    }
}
