/*
 * Forwards a positive-button tap to ConfirmDialogFragment's static onPositiveClicked hook with the
 * owning fragment, then dismisses that fragment.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

final class ConfirmPositiveListener implements DialogInterface.OnClickListener {
    private final ConfirmDialogFragment owner;

    public ConfirmPositiveListener(ConfirmDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ConfirmDialogFragment.onPositiveClicked(owner);
        owner.dismiss();
    }
}
