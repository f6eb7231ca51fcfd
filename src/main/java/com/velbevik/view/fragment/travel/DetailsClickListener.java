package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

/**
 * Hands the action and data fixed at construction to TransportDialogFragment.openItem; the
 * clicked view is ignored.
 */
final class DetailsClickListener implements View.OnClickListener {
    private final TransportDialogFragment owner;
    private final String action;
    private final JSONObject data;

    public DetailsClickListener(final TransportDialogFragment handler, final String action, final JSONObject data) {
        this.owner = handler;
        this.action = action;
        this.data = data;
    }

    @Override
    public final void onClick(View v) {
        this.owner.openItem(this.action, this.data);
    }

}
