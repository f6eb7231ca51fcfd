/*
 * Stores the Firebase instance-id token under "UFT_WEROIGER" in the given preferences when the
 * task started by NotificationBinding.deleteBinding completes.
 */
package com.velbevik.api;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.velbevik.tools.AppPreferences;

final class FcmTokenUpdateListener implements OnCompleteListener<InstanceIdResult> {
    public FcmTokenUpdateListener(AppPreferences pref) {
        this.prefs = pref;
    }

    private final AppPreferences prefs;

    @Override
    public final void onComplete(Task<InstanceIdResult> task) {
        // Only a successful task writes the token; otherwise the next deleteBinding call finds it
        // blank and requests it again.
        if (task.isSuccessful()) {
            prefs.putString("UFT_WEROIGER", task.getResult().getToken());
        }
    }
}
