/*
 * A click on the preview banner runs PreviewBannerFragment.openUpgrade with the banner view and
 * activity captured at construction; the clicked view itself is ignored.
 */
package com.velbevik.view.fragment.preview;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;

final class BannerUpgradeClickListener implements View.OnClickListener {
    private final View banner;
    private final BaseMtripActivity activity;

    public BannerUpgradeClickListener(final View banner, final BaseMtripActivity activity) {
        this.banner = banner;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        PreviewBannerFragment.openUpgrade(banner, activity);
    }
}
