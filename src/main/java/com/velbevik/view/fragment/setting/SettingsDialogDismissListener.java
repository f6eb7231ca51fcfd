/*
 * Click listener for SettingsDialogFragment's back button; any click dismisses the dialog it was
 * built with.
 */
package com.velbevik.view.fragment.setting;

import android.view.View;

final class SettingsDialogDismissListener implements View.OnClickListener {
    private final SettingsDialogFragment dialog;

    public SettingsDialogDismissListener(SettingsDialogFragment settingsDialog) {
        this.dialog = settingsDialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
