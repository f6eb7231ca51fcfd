/*
 * Click listener for MoreDialogFragment's back button; any click dismisses the dialog it was built
 * with.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

final class MoreDialogDismissListener implements View.OnClickListener {
    private final MoreDialogFragment dialog;

    public MoreDialogDismissListener(MoreDialogFragment settingsDialog) {
        this.dialog = settingsDialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
