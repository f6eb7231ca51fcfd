/*
 * Stateless failure listener that forwards each task exception to
 * ChatDialogFragment.handleFailure, so one shared instance serves any task.
 */
package com.velbevik.view.fragment.chatbubble.listener;

import com.google.android.gms.tasks.OnFailureListener;

final class FailureListener implements OnFailureListener {

    public static final FailureListener instance = new FailureListener();

    public FailureListener() {
    }

    @Override
    public final void onFailure(Exception exc) {
        ChatDialogFragment.handleFailure(exc);
    }
}
