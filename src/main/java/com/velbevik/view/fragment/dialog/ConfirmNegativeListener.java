/*
 * Forwards a negative-button tap to ConfirmDialogFragment's static onNegativeClicked hook with the
 * owning fragment, then dismisses that fragment.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

final class ConfirmNegativeListener implements DialogInterface.OnClickListener {
    private final ConfirmDialogFragment owner;

    public ConfirmNegativeListener(ConfirmDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ConfirmDialogFragment.onNegativeClicked(owner);
        owner.dismiss();
    }
}
