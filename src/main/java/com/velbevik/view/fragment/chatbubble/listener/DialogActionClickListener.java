/*
 * Click listener that forwards any click to ChatDialogFragment.handlePrimaryClick for the dialog
 * it was built with, ignoring the clicked view.
 */
package com.velbevik.view.fragment.chatbubble.listener;

import android.view.View;

final class DialogActionClickListener implements View.OnClickListener {

    private final ChatDialogFragment dialog;

    public DialogActionClickListener(ChatDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        ChatDialogFragment.handlePrimaryClick(dialog);
    }
}
