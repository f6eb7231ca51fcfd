/*
 * Relays cancellation of the dialog it is registered on to
 * GuideContainerSplashScreenActivity.onDialogCancelled, passing the splash activity captured at
 * construction; the cancelled DialogInterface itself is not used.
 */
package com.velbevik.view;

import android.content.DialogInterface;

final class SplashCancelListener implements DialogInterface.OnCancelListener {

    /**
     * Splash screen.
     */
    private final GuideContainerSplashScreenActivity splashActivity;

    public SplashCancelListener(final GuideContainerSplashScreenActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        GuideContainerSplashScreenActivity.onDialogCancelled(splashActivity);
    }

}
