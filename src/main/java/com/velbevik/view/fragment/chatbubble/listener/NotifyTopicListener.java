/*
 * Runs when a user document fetch completes and sends a push notification about a message to the
 * voyage's other active members. It takes the sender's user name from the fetched document and the
 * message text from the MessageInfo given at construction. The voyage is read from the fragment at
 * completion time.
 */
package com.velbevik.view.fragment.chatbubble.listener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.velbevik.api.PushNotifier;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.tagged.TaggedVoyage;
import com.velbevik.view.fragment.chat.model.MessageInfo;
import com.velbevik.view.fragment.chat.model.User;

import java.util.ArrayList;
import java.util.Map;

final class NotifyTopicListener implements OnCompleteListener<DocumentSnapshot> {
    final ChatDialogFragment fragment;
    final MessageInfo messageInfo;

    NotifyTopicListener(ChatDialogFragment fragment, MessageInfo messageInfo) {
        this.fragment = fragment;
        this.messageInfo = messageInfo;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public final void onComplete(Task<DocumentSnapshot> task) {
        // No notification goes out when the dialog is closing, no voyage is loaded, or the fetch
        // failed.
        if (fragment.isDismissing() || fragment.voyage == null || !task.isSuccessful())
            return;

        User user = task.getResult().toObject(User.class);
        TaggedVoyage voyage = fragment.voyage;
        // notify every other active member of the voyage
        ArrayList<String> recipients = new ArrayList<>();
        if (voyage.users != null) {
            for (Map.Entry<String, Map<String, Object>> entry : voyage.users.entrySet()) {
                String uid = entry.getKey();
                // The current user is skipped by a case-insensitive uid match. An entry counts
                // only when its "active" value, turned to text, reads "true" in any case, so a
                // missing or false flag excludes it.
                if (!uid.equalsIgnoreCase(fragment.currentUserId) && Boolean.valueOf(AppUtils.toStringOrEmpty(entry.getValue().get("active")).toString())) {
                    recipients.add(uid);
                }
            }
        }
        // The call still runs with an empty recipient list, for example when voyage.users is null.
        PushNotifier.sendTopicNotification(user.getUserName(), messageInfo.text, voyage.voyageID, recipients, voyage.tag);
    }
}
