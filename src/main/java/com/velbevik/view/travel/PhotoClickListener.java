/*
 * Binds one AncillaryModel photo to a view, so that a click calls
 * GuideLoadVoyageActivity.onPhotoClick with the photo captured when the listener was built.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.dao.entity.AncillaryModel;

final class PhotoClickListener implements View.OnClickListener {

    private final GuideLoadVoyageActivity activity;
    private final AncillaryModel            photo;

    public PhotoClickListener(GuideLoadVoyageActivity activity, AncillaryModel photo) {
        this.activity = activity;
        this.photo    = photo;
    }

    @Override
    public final void onClick(View view) {
        activity.onPhotoClick(photo);
    }
}
