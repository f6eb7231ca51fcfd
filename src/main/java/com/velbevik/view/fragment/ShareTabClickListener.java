package com.velbevik.view.fragment;

import android.view.View;

final class ShareTabClickListener implements View.OnClickListener {
    private final ToolBarFragment fragment;

    public ShareTabClickListener(final ToolBarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        ToolBarFragment.onShareTabClick(fragment);
    }
}
