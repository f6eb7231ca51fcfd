/*
 * Submits the login form from the keyboard, starting the login button's task when the password
 * field reports its send action.
 */
package com.velbevik.view.account;

import android.view.KeyEvent;
import android.widget.TextView;

final class EditorActionListener implements TextView.OnEditorActionListener {
    private final BaseLoginActivity activity;

    public EditorActionListener(BaseLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        boolean b;
        // 4 is EditorInfo.IME_ACTION_SEND, the action set on couponField; returning true consumes
        // it, and other actions are left to default handling.
        if (i == 4) {
            b = true;
            this.activity.validationButton.startTask(false);
        } else {
            b = false;
        }
        return b;
    }
}
