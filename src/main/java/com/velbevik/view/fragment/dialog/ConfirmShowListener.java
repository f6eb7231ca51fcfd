/*
 * Applies the owner's button styling when the confirm dialog is shown; the dialog is kept from
 * construction because its buttons can be fetched only after showing.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

final class ConfirmShowListener implements DialogInterface.OnShowListener {
    private final ConfirmDialogFragment owner;
    private final AlertDialog dialog;

    public ConfirmShowListener(ConfirmDialogFragment owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface di) {
        owner.styleButtons(dialog);
    }
}
