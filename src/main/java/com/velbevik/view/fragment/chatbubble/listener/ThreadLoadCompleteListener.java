/*
 * Completion listener that keeps the dialog, the Firestore instance and a MessageInfo from
 * construction until completion. It then passes all three, with the finished task, to
 * ChatDialogFragment.handleThreadLoaded, whether the task succeeded or failed.
 */
package com.velbevik.view.fragment.chatbubble.listener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.velbevik.view.fragment.chat.model.MessageInfo;

final class ThreadLoadCompleteListener implements OnCompleteListener {

    private final ChatDialogFragment dialog;
    private final FirebaseFirestore db;
    private final MessageInfo thread;

    public ThreadLoadCompleteListener(ChatDialogFragment dialog, FirebaseFirestore db, MessageInfo thread) {
        this.dialog = dialog;
        this.db = db;
        this.thread = thread;
    }

    @Override
    public final void onComplete(Task task) {
        ChatDialogFragment.handleThreadLoaded(dialog, db, thread, task);
    }
}
