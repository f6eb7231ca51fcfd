/*
 * Dismisses the given FlightResultDialog whenever the view it is attached to is clicked.
 */
package com.velbevik.view.fragment.flight;

import android.view.View;

final class DialogDismissListener implements View.OnClickListener {
    private final FlightResultDialog dialog;

    public DialogDismissListener(FlightResultDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
