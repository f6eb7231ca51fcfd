/*
 * Hands an AlertDialog's on-show work to ItineraryNameDialogFragment.onDialogShown, passing the
 * owning fragment, the dialog and its EditText captured at construction; the DialogInterface given
 * to onShow is not used.
 */
package com.velbevik.view;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

final class DialogShowListener implements DialogInterface.OnShowListener {
    private final ItineraryNameDialogFragment owner;
    private final AlertDialog dialog;
    private final EditText editText;

    public DialogShowListener(ItineraryNameDialogFragment owner, AlertDialog dialog, EditText editText) {
        this.owner = owner;
        this.dialog = dialog;
        this.editText = editText;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        ItineraryNameDialogFragment.onDialogShown(owner, dialog, editText);
    }
}
