/*
 * Forwards a click on the view it is attached to into
 * GuideContainerSplashScreenActivity.onContinueButtonClick with the splash activity stored at
 * construction; the clicked view is ignored.
 */
package com.velbevik.view;

import android.view.View;

final class SplashClickListener implements View.OnClickListener {

    /**
     * Splash screen.
     */
    private final GuideContainerSplashScreenActivity splashActivity;

    public SplashClickListener(final GuideContainerSplashScreenActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public void onClick(final View v) {
        GuideContainerSplashScreenActivity.onContinueButtonClick(splashActivity);
    }

}
