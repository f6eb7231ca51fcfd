/*
 * Forwards a press of the dialog's negative button to ItineraryNameDialogFragment.cancelDialog for
 * the fragment it was built with, ignoring the clicked DialogInterface and button index.
 */
package com.velbevik.view;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

    /**
     * Dialog.
     */
    private final ItineraryNameDialogFragment dialog;

    public CancelClickListener(final ItineraryNameDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        ItineraryNameDialogFragment.cancelDialog(this.dialog);
    }

}
