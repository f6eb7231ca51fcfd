/*
 * A ConfirmDialogFragment whose dialog ignores touches outside it; show fills the same argument
 * keys as the base class's tagged showDialog, so buttons, text and styling come from the inherited
 * createDialog.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

/**
 * The confirm dialog fragment with:
 *
 * "setCanceledOnTouchOutside(false)"
 */
public final class NonCancelableConfirmDialog extends ConfirmDialogFragment {
    /** ConfirmDialogFragment.showDialog with the same arguments, for this dialog. */
    public static void show(FragmentManager fragmentManager, String key1, String key2,
                            String textKey, int sessionId, boolean isKey3, String dt_key, String TAG) {
        removeExistingDialog(fragmentManager, TAG);
        NonCancelableConfirmDialog dialog = new NonCancelableConfirmDialog();
        Bundle bundledt = new Bundle();
        bundledt.putInt("facebook-session", sessionId);
        bundledt.putString("KEY_BTN_NEGATIVE", key1);
        bundledt.putString("KEY_BTN_POSITIVE", key2);
        bundledt.putString("KY_DATA", dt_key);
        bundledt.putString("KY_TEXT", textKey);
        bundledt.putBoolean("KEY_HAS_RED_NEGATIVE_BTN", isKey3);
        dialog.setArguments(bundledt);
        dialog.show(fragmentManager, TAG);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);

        // Set after super has built the dialog, so outside touches no longer dismiss it while the
        // base configuration stays as built.
        d.setCanceledOnTouchOutside(false);

        return d;
    }
}
