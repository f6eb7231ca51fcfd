/*
 * Builds a list-style alert dialog that asks where a photo should come from. Item clicks go to
 * PhotoSourceClickListener, and button styling is applied by PhotoSourceShowListener once the
 * dialog is shown. The third choice, keeping the default photo, appears only when
 * showPhotoSourceDialog was called with isFacebookPOI true.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.aruba.guide.R;

public class PhotoSourceDialog extends ConfirmDialogFragment {

    public static void showPhotoSourceDialog(FragmentManager fm, boolean isFacebookPOI) {
        // An existing dialog under the class-name tag is removed first, then the arguments are
        // attached before show.
        removeExistingDialog(fm, PhotoSourceDialog.class.toString());

        PhotoSourceDialog dialog = new PhotoSourceDialog();
        Bundle args = new Bundle();
        args.putInt("facebook-session", -111);
        args.putBoolean("includeKeepPoiPhoto", isFacebookPOI);
        dialog.setArguments(args);
        dialog.show(fm, PhotoSourceDialog.class.toString());
    }

    @Override
    protected final AlertDialog createDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);

        // A missing includeKeepPoiPhoto key reads as false, which gives the two-item list.
        final boolean keepPhoto = getArguments().getBoolean("includeKeepPoiPhoto");

        CharSequence[] items;
        if (keepPhoto) {
            items = new CharSequence[]{getString(R.string.Select_a_photo_from_your_album), getString(R.string.Snap_a_photo), getString(R.string.Keep_the_default_photo)};
        } else {
            items = new CharSequence[]{getString(R.string.Select_a_photo_from_your_album), getString(R.string.Snap_a_photo)};
        }

        // The items are set as a plain list, so a tap delivers its index as the which argument.
        dialogBuilder.setItems(items, new PhotoSourceClickListener(this));

        final AlertDialog dialog = dialogBuilder.create();
        // styleButtons runs from the show listener, after the dialog has been created and
        // displayed, rather than here in createDialog.
        dialog.setOnShowListener(new PhotoSourceShowListener(this, dialog));
        return dialog;
    }

    public interface PhotoOptionListener {
        void onOptionSelected(int option);
    }
}
