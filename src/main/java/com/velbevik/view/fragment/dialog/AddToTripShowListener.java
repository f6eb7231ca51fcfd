package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.b;

final class AddToTripShowListener implements DialogInterface.OnShowListener {
    private final AddToTripDialog owner;
    private final b dialog;

    public AddToTripShowListener(AddToTripDialog owner, b dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface di) {
        owner.styleButtons(dialog);

        // Captured on show, after styling, so that AddToTripDialog can disable this button once a
        // choice is confirmed.
        owner.confirmButton = dialog.a(DialogInterface.BUTTON_POSITIVE);
    }
}
