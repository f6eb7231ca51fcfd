package com.velbevik.view.fragment.dialog;

import android.graphics.Bitmap;

/** Shows the picked picture in AddPoiDialog, on the UI thread. */
final class ShowPictureRunnable implements Runnable {
    private final AddPoiDialog dialog;
    private final Bitmap bitmap;

    ShowPictureRunnable(AddPoiDialog dialog, Bitmap bitmap) {
        this.dialog = dialog;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        dialog.setPictureBitmap(bitmap);
    }
}
