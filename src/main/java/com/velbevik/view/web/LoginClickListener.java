/*
 * Click listener that holds a LoginDialogFragment and, on each click, passes it to the static
 * onLoginClicked.
 */
package com.velbevik.view.web;

import android.view.View;

final class LoginClickListener implements View.OnClickListener {
    private final LoginDialogFragment dialog;

    public LoginClickListener(LoginDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        LoginDialogFragment.onLoginClicked(dialog);
    }
}
