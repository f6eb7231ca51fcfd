/*
 * Opens the photo options dialog only when the subclass reports pictures for the current file;
 * otherwise an OK dialog says there are no pictures. It reads pager.getCurrent(), so the pager
 * must already exist.
 */
package com.velbevik.view.fragment.journal2;

import android.view.View;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.album.PhotoOptionsDialog;

final class SharePictureListener implements View.OnClickListener {
    private final FullScreenPictureFragment activity;

    public SharePictureListener(FullScreenPictureFragment activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {

        if (activity.hasPictures(activity.pager.getCurrent())) {
            PhotoOptionsDialog.show(activity.getChildFragmentManager());
        } else {
            Navigator.showOkMessageDialog((BaseMtripActivity) activity.getActivity(), activity.getString(R.string.No_Pictures));
        }
    }
}
