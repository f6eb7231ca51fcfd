/*
 * Enables the given button only while the edited text is non-empty as judged by
 * AndroidUtils.isEmptyText; a null button is ignored, and the before and during change callbacks
 * do nothing.
 */
package com.velbevik.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.velbevik.tools.AndroidUtils;

final class NameTextWatcher implements TextWatcher {
    final Button button;

    final ItineraryNameDialogFragment dialog;

    NameTextWatcher(ItineraryNameDialogFragment dialog, Button button) {
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (button != null) {
            button.setEnabled(!AndroidUtils.isEmptyText(s));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

}
