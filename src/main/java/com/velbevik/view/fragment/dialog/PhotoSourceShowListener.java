/*
 * Applies the owning PhotoSourceDialog's styleButtons to its AlertDialog when the dialog is shown.
 * The dialog is kept from construction, so the onShow argument is not used.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

final class PhotoSourceShowListener implements DialogInterface.OnShowListener {
    private final PhotoSourceDialog fragment;
    private final AlertDialog dialog;


    public PhotoSourceShowListener(PhotoSourceDialog fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        fragment.styleButtons(dialog);
    }
}
