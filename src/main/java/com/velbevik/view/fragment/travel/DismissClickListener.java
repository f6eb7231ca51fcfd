/*
 * Dismisses the TransportDialogFragment given at construction on any click, ignoring the clicked
 * view.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    private final TransportDialogFragment owner;

    public DismissClickListener(final TransportDialogFragment handler) {
        this.owner = handler;
    }

    @Override
    public final void onClick(View v) {
        this.owner.dismiss();
    }

}
