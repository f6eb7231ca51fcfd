/*
 * Raw event listener that casts each snapshot to DocumentSnapshot and hands it, with any Firestore
 * error, to ChatDialogFragment.handleUserDocument for the dialog given at construction.
 */
package com.velbevik.view.fragment.chatbubble.listener;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;

final class UserDocumentListener implements EventListener {

    private final ChatDialogFragment dialog;

    public UserDocumentListener(ChatDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onEvent(Object objSnap, FirebaseFirestoreException err) {
        ChatDialogFragment.handleUserDocument(dialog, (DocumentSnapshot) objSnap, err);
    }

}
