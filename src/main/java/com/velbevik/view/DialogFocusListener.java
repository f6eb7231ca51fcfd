package com.velbevik.view;

import android.support.v7.app.b;
import android.view.View;

final class DialogFocusListener implements View.OnFocusChangeListener {
    private final b dialog;

    public DialogFocusListener(b dialog) {
        this.dialog = dialog;
    }

    /**
     * Runs on both gaining and losing focus; hasFocus is ignored.
     */
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        ItineraryNameDialogFragment.setPositiveButtonActive(dialog);
    }
}
