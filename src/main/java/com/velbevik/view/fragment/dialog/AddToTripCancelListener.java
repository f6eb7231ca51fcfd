/*
 * Negative-button handler for AddToTripDialog: passes the owning dialog to the static
 * onNegativeClicked hook first, then dismisses that dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

/**
 * Handles the negative button of the add-to-trip dialog.
 */
final class AddToTripCancelListener implements DialogInterface.OnClickListener {
    private final AddToTripDialog owner;

    public AddToTripCancelListener(AddToTripDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AddToTripDialog.onNegativeClicked(owner);

        owner.dismiss();
    }
}
