package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

/** The Cancel button of DateRangeDialog: closes it without saving. */
final class CancelClickListener implements DialogInterface.OnClickListener {
    private final DateRangeDialog dialog;

    CancelClickListener(DateRangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialog.dismiss();
    }
}
