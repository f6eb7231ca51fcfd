package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.b;

final class ConfirmShowListener implements DialogInterface.OnShowListener {
    private final ConfirmDialogFragment owner;
    private final b dialog;

    public ConfirmShowListener(ConfirmDialogFragment owner, b dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface di) {
        // Runs each time the dialog is shown. AddToTripDialog installs its own show listener
        // instead of this one.
        owner.styleButtons(dialog);
    }
}
