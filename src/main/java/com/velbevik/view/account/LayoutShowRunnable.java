/*
 * Makes the login activity's main layout visible; it is posted to run once the slide-in
 * animation's duration has elapsed.
 */
package com.velbevik.view.account;

import android.view.View;

final class LayoutShowRunnable implements Runnable {
    private final BaseLoginActivity activity;

    public LayoutShowRunnable(BaseLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.mainLayout.setVisibility(View.VISIBLE);
    }
}
