/*
 * When the add-to-trip dialog is shown and its buttons exist, styles them through the owner and
 * stores the positive button in owner.confirmButton, which the positive click handler later
 * disables.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

final class AddToTripShowListener implements DialogInterface.OnShowListener {
    private final AddToTripDialog owner;
    private final AlertDialog dialog;

    public AddToTripShowListener(AddToTripDialog owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface di) {
        owner.styleButtons(dialog);

        owner.confirmButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }
}
