/*
 * Forwards every touch on the photo to the fragment's GestureDetector, whose taps and flings
 * toggle the bars and change the picture. It relies on the detector built in onViewCreated.
 */
package com.velbevik.view.fragment.journal2;

import android.view.MotionEvent;
import android.view.View;

final class PictureTouchListener implements View.OnTouchListener {
    private final FullScreenPictureFragment activity;

    public PictureTouchListener(FullScreenPictureFragment activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return activity.gestureDetector.onTouchEvent(event);
    }
}
