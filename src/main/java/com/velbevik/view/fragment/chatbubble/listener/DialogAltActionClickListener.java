/*
 * Click listener that routes every click to ChatDialogFragment.handleSecondaryClick with the
 * stored dialog, ignoring which view was clicked.
 */
package com.velbevik.view.fragment.chatbubble.listener;

import android.view.View;

final class DialogAltActionClickListener implements View.OnClickListener {

    private final ChatDialogFragment dialog;

    public DialogAltActionClickListener(ChatDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        ChatDialogFragment.handleSecondaryClick(dialog);
    }
}
