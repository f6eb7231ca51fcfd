/*
 * Forwards a press of the dialog's positive button to ItineraryNameDialogFragment.confirmName with
 * the stored fragment and name field, so the field's text is read when the button is pressed, not
 * when the listener is built.
 */
package com.velbevik.view;

import android.content.DialogInterface;
import android.widget.EditText;

final class ConfirmClickListener implements DialogInterface.OnClickListener {

    /**
     * Dialog.
     */
    private final ItineraryNameDialogFragment dialog;

    /**
     * Itinerary name field.
     */
    private final EditText nameField;

    public ConfirmClickListener(final ItineraryNameDialogFragment dialog, final EditText nameField) {
        this.dialog = dialog;
        this.nameField = nameField;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        ItineraryNameDialogFragment.confirmName(this.dialog, nameField);
    }

}
