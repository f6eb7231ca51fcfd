package com.velbevik.view.fragment.dialog;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;

/** Hands DateRangeDialog its shown dialog, so it can style it and take the Save button. */
final class DateRangeShowListener implements DialogInterface.OnShowListener {
    private final DateRangeDialog owner;
    private final AlertDialog dialog;

    DateRangeShowListener(DateRangeDialog owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        owner.onDialogShown(dialog);
    }
}
