/*
 * Raw event listener for a thread document that casts each snapshot to DocumentSnapshot. It passes
 * the snapshot, the error and the Firestore instance captured at construction to
 * ChatDialogFragment.handleThreadDocument. A null snapshot passes through the cast, while any
 * other snapshot type throws ClassCastException.
 */
package com.velbevik.view.fragment.chatbubble.listener;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;

final class ThreadDocumentListener implements EventListener {

    private final ChatDialogFragment dialog;
    private final FirebaseFirestore db;

    public ThreadDocumentListener(ChatDialogFragment dialog, FirebaseFirestore db) {
        this.dialog = dialog;
        this.db = db;
    }

    @Override
    public final void onEvent(Object objSnap, FirebaseFirestoreException err) {
        ChatDialogFragment.handleThreadDocument(dialog, db, (DocumentSnapshot) objSnap, err);
    }
}
