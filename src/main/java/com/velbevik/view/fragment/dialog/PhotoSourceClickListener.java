/*
 * Passes the tapped item index of PhotoSourceDialog to a PhotoOptionListener and dismisses the
 * dialog. Any exception is reported through AndroidUtils.reportException instead of being thrown.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import com.velbevik.tools.AndroidUtils;

final class PhotoSourceClickListener implements DialogInterface.OnClickListener {
    private final PhotoSourceDialog fragment;


    public PhotoSourceClickListener(PhotoSourceDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            // The activity is checked before the parent fragment. The index follows the item order
            // built in createDialog: 0 for album, 1 for camera, and 2 for keeping the default
            // photo when that item exists.
            if (fragment.getActivity() instanceof PhotoSourceDialog.PhotoOptionListener) {
                ((PhotoSourceDialog.PhotoOptionListener) fragment.getActivity()).onOptionSelected(which);
            } else if (fragment.getParentFragment() instanceof PhotoSourceDialog.PhotoOptionListener) {
                ((PhotoSourceDialog.PhotoOptionListener) fragment.getParentFragment()).onOptionSelected(which);
            }
            fragment.dismiss();
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }
}
