/*
 * Holds the DateRangeDialog given at construction and, on a click, calls its saveDateRange; which
 * button was pressed is not checked.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

/** The Save button of DateRangeDialog. */
final class DialogShowListener implements DialogInterface.OnClickListener {
    private final DateRangeDialog dialog;

    DialogShowListener(DateRangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialog.saveDateRange();
    }
}
