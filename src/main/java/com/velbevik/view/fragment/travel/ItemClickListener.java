package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

/**
 * Routes clicks to ItemOwner.openItem with the action and data captured
 * at construction, not the clicked view.
 */
final class ItemClickListener implements View.OnClickListener {
    private final TransportDialogFragment.ItemOwner owner;
    private final String action;
    private final JSONObject data;

    public ItemClickListener(final TransportDialogFragment.ItemOwner owner, final String action, final JSONObject data) {
        this.owner = owner;
        this.action = action;
        this.data = data;
    }

    @Override
    public final void onClick(View v) {
        this.owner.openItem(this.action, this.data);
    }

}
