/*
 * Click listener that dismisses the settings dialog it was built with; the dialog attaches it to
 * its back button.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    private final JournalSettingsDialog dialog;

    public CloseClickListener(JournalSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View p1) {
        dialog.dismiss();
    }
}
