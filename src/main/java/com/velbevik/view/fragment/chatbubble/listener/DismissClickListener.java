/*
 * Click listener that dismisses the dialog passed in at construction, whichever view was clicked.
 */
package com.velbevik.view.fragment.chatbubble.listener;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {

    private final ChatDialogFragment dialog;

    public DismissClickListener(ChatDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
