/*
 * Completion listener for an untyped task that passes the finished task, successful or not, to
 * ChatDialogFragment.handleTaskComplete together with the stored dialog.
 */
package com.velbevik.view.fragment.chatbubble.listener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class TaskCompleteListener implements OnCompleteListener {

    private final ChatDialogFragment dialog;

    public TaskCompleteListener(ChatDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onComplete(Task task) {
        ChatDialogFragment.handleTaskComplete(dialog, task);
    }
}
