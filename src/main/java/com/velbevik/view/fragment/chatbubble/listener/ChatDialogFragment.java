/*
 * Runs a chat over chained Firestore snapshot listeners: onStart listens to the signed-in user's
 * document, that read opens the first thread found, and the thread read opens its messages
 * collection, which refills the list adapter. Every listener goes into registrations so onStop can
 * remove them together, and every handler first checks isDismissing so callbacks after stop do
 * nothing. Sending reads the thread, adds the message, then updates the thread's last message and
 * fetches the user document for notification.
 */
package com.velbevik.view.fragment.chatbubble.listener;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.chat.model.ChatThread;
import com.velbevik.view.fragment.chat.model.MessageInfo;
import com.velbevik.view.fragment.chat.model.User;
import com.velbevik.view.fragment.chatbubble.BubbleDrawableFactory;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.tagged.TaggedMessage;
import com.velbevik.view.fragment.tagged.TaggedVoyage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Group chat of the voyage: the user's document names the threads, the first thread is listened to
 * with its messages, and the primary action sends the typed message.
 */
public class ChatDialogFragment extends BaseDialogFragment {

    /**
     * Set by the first thread read; while non-null, later user-document snapshots do not open
     * another thread.
     */
    TaggedVoyage voyage;
    String currentUserId;
    User currentUser;
    /**
     * Backs the adapter directly, so handlers refill this list in place and then call
     * notifyDataSetChanged.
     */
    final List<TaggedMessage> messages = new ArrayList<>();
    /**
     * Every listener added here is removed and the list cleared in onStop.
     */
    private final List<ListenerRegistration> registrations = new ArrayList<>();
    /**
     * Also kept in registrations; this reference only tells handleThreadDocument whether the
     * messages listener exists yet.
     */
    private ListenerRegistration messagesRegistration;
    /**
     * Carried from handleThreadLoaded to handleTaskComplete; a newer send that reaches the add
     * step replaces it.
     */
    private MessageInfo pendingMessage;
    private ArrayAdapter<TaggedMessage> adapter;
    private EditText input;
    /**
     * True from onStop until the next onStart.
     */
    private boolean dismissing;

    public static void show(FragmentManager fm) {
        removeExistingDialog(fm, ChatDialogFragment.class.toString());
        new ChatDialogFragment().show(fm, ChatDialogFragment.class.toString());
    }

    static String threadPath(String threadId) {
        // Example: threadId "t1" gives "apps/aruba/threads/t1"; callers append "/messages" for the
        // message collection.
        return String.format("apps/aruba/threads/%s", threadId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(getActivity());
        // Resource 0 is unused because getView builds or reuses a plain TextView per row.
        adapter = new ArrayAdapter<TaggedMessage>(getActivity(), 0, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                TaggedMessage m = getItem(position);
                // A message counts as incoming when its creator differs from currentUserId
                // ignoring case; incoming rows align to the start, own rows to the end.
                boolean incoming = !AppUtils.emptyIfNull(m.creatorID).equalsIgnoreCase(currentUserId);
                tv.setText(m.text);
                tv.setGravity(incoming ? Gravity.START : Gravity.END);
                // A flagged message gets the selected bubble drawable, others the normal one.
                tv.setBackground(m.flagged ? BubbleDrawableFactory.getSelectedBubble(getContext(), incoming)
                        : BubbleDrawableFactory.getBubble(getContext(), incoming));
                return tv;
            }
        };
        list.setAdapter(adapter);
        // Height 0 with weight 1 lets the list take the space left above the input and the
        // buttons.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        input = new EditText(getActivity());
        root.addView(input);
        LinearLayout buttons = new LinearLayout(getActivity());
        root.addView(buttons);
        addButton(buttons, R.string.OK).setOnClickListener(new DialogActionClickListener(this));
        addButton(buttons, R.string.Done).setOnClickListener(new DialogAltActionClickListener(this));
        addButton(buttons, R.string.Cancel).setOnClickListener(new DismissClickListener(this));
        return root;
    }

    private Button addButton(LinearLayout parent, int text) {
        Button b = new Button(getActivity());
        b.setText(text);
        parent.addView(b);
        return b;
    }

    @Override
    public void onStart() {
        super.onStart();
        dismissing = false;
        FirebaseUser usr = FirebaseAuth.getInstance().a();
        currentUserId = usr == null ? null : usr.a();
        // A null user or a blank currentUserId closes the dialog before any listener is added.
        if (AppUtils.isBlank(currentUserId)) {
            dismiss();
            return;
        }
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        registrations.add(db.collection("apps/aruba/users").document(currentUserId)
                .addSnapshotListener(new UserDocumentListener(this)));
    }

    @Override
    public void onStop() {
        // Set before the listeners are removed, so any callback already queued sees isDismissing
        // and returns.
        dismissing = true;
        for (ListenerRegistration r : registrations) {
            r.remove();
        }
        registrations.clear();
        // Cleared along with the list, since its listener was removed above.
        messagesRegistration = null;
        super.onStop();
    }

    public final boolean isDismissing() {
        // Also true while the activity finishes or the fragment is being removed, before onStop
        // runs.
        return dismissing || isActivityFinishing() || isRemoving();
    }

    /** The user's first voyage thread is opened once the user document is read. */
    static void handleUserDocument(ChatDialogFragment dialog, DocumentSnapshot snap, FirebaseFirestoreException err) {
        // A failed, missing or absent snapshot is ignored, keeping the state from the last good
        // read.
        if (dialog.isDismissing() || err != null || snap == null || !snap.exists()) {
            return;
        }
        dialog.currentUser = snap.toObject(User.class);
        // Stops once a thread was read, and when the user has no threads.
        if (dialog.voyage != null || dialog.currentUser.threads == null || dialog.currentUser.threads.isEmpty()) {
            return;
        }
        // Takes the entry under the smallest key in string order; example: keys "b1" and "a2" pick
        // "a2".
        Map<String, Object> threads = dialog.currentUser.threads.get(new TreeSet<>(dialog.currentUser.threads.keySet()).first());
        if (threads == null || threads.isEmpty()) {
            return;
        }
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The thread id is likewise the smallest key of that entry's map.
        String threadId = new TreeSet<>(threads.keySet()).first();
        dialog.registrations.add(db.document(threadPath(threadId)).addSnapshotListener(new ThreadDocumentListener(dialog, db)));
    }

    /** Keeps the thread and starts listening to its messages the first time it is read. */
    static void handleThreadDocument(ChatDialogFragment dialog, FirebaseFirestore db, DocumentSnapshot snap, FirebaseFirestoreException err) {
        if (dialog.isDismissing() || err != null || snap == null || !snap.exists()) {
            return;
        }
        // Replaced on every snapshot of the thread, so voyage follows its latest data.
        dialog.voyage = new TaggedVoyage(snap.getId(), false, snap.toObject(ChatThread.class));
        // Guards against a second messages listener, since this handler runs on every change of
        // the thread.
        if (dialog.messagesRegistration == null) {
            dialog.messagesRegistration = db.collection(threadPath(snap.getId()) + "/messages")
                    .addSnapshotListener(new QuerySnapshotListener(dialog));
            dialog.registrations.add(dialog.messagesRegistration);
        }
    }

    /** Lists the messages oldest first and marks the last one as read. */
    static void handleQuerySnapshot(ChatDialogFragment dialog, QuerySnapshot snap, FirebaseFirestoreException err) {
        if (dialog.isDismissing() || err != null || snap == null) {
            return;
        }
        // Each snapshot holds the whole collection, so the list is rebuilt rather than merged.
        dialog.messages.clear();
        for (DocumentSnapshot d : snap.getDocuments()) {
            dialog.messages.add(new TaggedMessage(d.getId(), d.toObject(MessageInfo.class)));
        }
        // Oldest first by createdAt; a message without createdAt compares equal to every other,
        // and the stable sort leaves such pairs in snapshot order.
        Collections.sort(dialog.messages, (a, b) -> a.createdAt == null || b.createdAt == null ? 0 : a.createdAt.compareTo(b.createdAt));
        if (dialog.adapter != null) {
            dialog.adapter.notifyDataSetChanged();
        }
        // The last item after sorting is the one marked; this runs on every snapshot, so new
        // messages are marked while the dialog is open.
        if (!dialog.messages.isEmpty() && dialog.voyage != null) {
            ChatThread.updateReadStatus(dialog.voyage.tag, dialog.currentUserId,
                    dialog.messages.get(dialog.messages.size() - 1), FirebaseFirestore.getInstance());
        }
    }

    /** Sends the typed text: the thread is read first so the message goes only to an existing thread. */
    static void handlePrimaryClick(ChatDialogFragment dialog) {
        if (dialog.isDismissing() || dialog.voyage == null || dialog.input == null) {
            return;
        }
        // Surrounding whitespace is trimmed, and blank input sends nothing.
        String text = dialog.input.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The message starts undelivered with type 0 and the device's current time as createdAt.
        MessageInfo message = new MessageInfo(text, dialog.currentUserId, false, 0, new Date());
        db.document(threadPath(dialog.voyage.tag)).get()
                .addOnCompleteListener(new ThreadLoadCompleteListener(dialog, db, message));
    }

    /** Marks the last message as read by the user. */
    static void handleSecondaryClick(ChatDialogFragment dialog) {
        if (dialog.isDismissing() || dialog.voyage == null || dialog.messages.isEmpty()) {
            return;
        }
        ChatThread.updateReadStatus(dialog.voyage.tag, dialog.currentUserId,
                dialog.messages.get(dialog.messages.size() - 1), FirebaseFirestore.getInstance());
    }

    static void handleThreadLoaded(ChatDialogFragment dialog, FirebaseFirestore db, MessageInfo message, Task task) {
        // A failed read or a missing thread drops the message without telling the user.
        if (dialog.isDismissing() || !task.isSuccessful() || !((DocumentSnapshot) task.getResult()).exists()) {
            return;
        }
        // Stored for handleTaskComplete, which passes it on to the notify step.
        dialog.pendingMessage = message;
        db.collection(threadPath(dialog.voyage.tag) + "/messages").add(message)
                .addOnCompleteListener(new TaskCompleteListener(dialog))
                .addOnFailureListener(FailureListener.instance);
    }

    /** The message is stored: the thread's last message moves and the other members are told. */
    static void handleTaskComplete(ChatDialogFragment dialog, Task task) {
        if (dialog.isDismissing() || !task.isSuccessful() || dialog.voyage == null) {
            return;
        }
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Uses the id of the newly added message document from the task result.
        ChatThread.updateLastCreatedMessage(((DocumentReference) task.getResult()).getId(), dialog.currentUserId,
                dialog.voyage.tag, db);
        if (dialog.input != null) {
            dialog.input.setText("");
        }
        // The sender's user document is fetched and handed with pendingMessage to
        // NotifyTopicListener.
        db.collection("apps/aruba/users").document(dialog.currentUserId).get()
                .addOnCompleteListener(new NotifyTopicListener(dialog, dialog.pendingMessage));
    }

    static void handleFailure(Exception exc) {
        // Failures of the add are reported with false as the second argument and otherwise
        // dropped.
        AndroidUtils.reportException(exc, false);
    }
}
