/*
 * Shows the soft keyboard for the given AlertDialog on every focus change of the view, whether
 * focus was gained or lost.
 */
package com.velbevik.view;

import android.support.v7.app.AlertDialog;
import android.view.View;

final class DialogFocusListener implements View.OnFocusChangeListener {
    private final AlertDialog dialog;

    public DialogFocusListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        ItineraryNameDialogFragment.showSoftInput(dialog);
    }
}
