/*
 * Asks the user to confirm deleting the picture on screen. The dialog's event code is the same
 * string id, and the fragment's handleDelayedEvent matches that id to carry out the deletion.
 */
package com.velbevik.view.fragment.journal2;

import android.view.View;

import com.aruba.guide.R;
import com.velbevik.Navigator;

final class DeletePictureListener implements View.OnClickListener {
    private final FullScreenPictureFragment activity;

    public DeletePictureListener(FullScreenPictureFragment activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Navigator.showConfirmDialog(activity.getChildFragmentManager(), activity.getString(R.string.Delete), activity.getString(R.string.Are_you_sure_to_delete_this_picture), R.string.Are_you_sure_to_delete_this_picture, activity.getActivity().getApplicationContext());
    }
}
