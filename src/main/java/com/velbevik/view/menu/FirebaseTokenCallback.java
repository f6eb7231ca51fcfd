/*
 * Handles the reply to the request made from the chat menu branch. A failed request is reported
 * and its message shown on the write-message screen. A non-blank body is passed to FirebaseAuth's
 * a method, whose completion goes to onSignInComplete. On success, the stored user's rank, when
 * positive, is passed as a string to the messaging a_2 helper. On failure, the task's exception
 * message is shown, or a generic registration error when there is none. Every UI step is skipped
 * once the activity is finishing.
 */
package com.velbevik.view.menu;

import android.content.Context;

import com.aruba.guide.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.velbevik.Navigator;
import com.velbevik.model.PlaceInfo;
import com.velbevik.net.HttpDownloader;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class FirebaseTokenCallback implements Callback {

    private final BaseMtripActivity activity;

    FirebaseTokenCallback(BaseMtripActivity activity) {
        this.activity = activity;
    }

    public final void onFailure(final Call call, final IOException e) {
        AndroidUtils.reportException(e, false);
        if (this.activity != null && !this.activity.isFinishing()) {
            Navigator.openWriteMessage(this.activity, e.getMessage());
        }
    }

    public final void onResponse(final Call call, final Response resp) {
        final String firebaseToken = HttpDownloader.readBody(resp);
        final BaseMtripActivity act = this.activity;
        final OnCompleteListener listener = task -> onSignInComplete(act, task);
        // A blank body ends the flow silently: no call to FirebaseAuth is made and no message is
        // shown.
        if(!AppUtils.isBlank(firebaseToken)) {
            FirebaseAuth.getInstance().a(firebaseToken).addOnCompleteListener(listener);
        }
    }

    // Handles the result of the Firebase sign-in with the received token
    private static void onSignInComplete(final BaseMtripActivity activity, final Task<?> task) {
        if (activity != null && !activity.isFinishing()) {
            if (task.isSuccessful()) {
                final Context ctx = activity.getApplicationContext();
                final PlaceInfo user = AppPreferences.getInstance(ctx).loadUser(ctx);
                if (user != null) {
                    final int userId = user.rank;
                    // Example: a stored rank of 0 or -1 skips the messaging call, while a rank of
                    // 57 passes "57"; with no stored user nothing happens.
                    if (userId <= 0) {
                        return;
                    }
                    com.google.firebase.messaging.a_2.a().a(String.valueOf(userId));
                }
                return;
            }
            final Exception exception = task.getException();
            if (exception != null) {
                Navigator.openWriteMessage(activity, exception.getMessage());
                return;
            }
            activity.showErrorMessage(R.string.An_error_occurred_during__registration);
        }
    }

}
