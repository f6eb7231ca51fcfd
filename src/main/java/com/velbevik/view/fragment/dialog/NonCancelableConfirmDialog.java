package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

/**
 * The confirm dialog fragment with:
 *
 * "setCanceledOnTouchOutside(false)"
 */
public final class NonCancelableConfirmDialog extends ConfirmDialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);

        // Touches outside the dialog no longer dismiss it. The back key is not changed here.
        d.setCanceledOnTouchOutside(false);

        return d;
    }
}
