/*
 * Starts taking a picture through Navigator with the hosting activity. The fragment attaches this
 * listener to a button it leaves invisible.
 */
package com.velbevik.view.fragment.journal2;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;

final class TakePictureListener implements View.OnClickListener {
    private final FullScreenPictureFragment activity;

    public TakePictureListener(FullScreenPictureFragment activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        com.velbevik.Navigator.takePicture((BaseMtripActivity) activity.getActivity());
    }
}
