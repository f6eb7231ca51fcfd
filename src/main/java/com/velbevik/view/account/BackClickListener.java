/*
 * Sends clicks on the login toolbar's back button to handleBackPressed, so they get the same
 * mode-based routing as the system back key.
 */
package com.velbevik.view.account;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
    private final BaseLoginActivity activity;

    public BackClickListener(BaseLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.handleBackPressed();
    }
}
