/*
 * Raw Firestore event listener that casts each query result to QuerySnapshot and hands it, with
 * any error, to ChatDialogFragment.handleQuerySnapshot for the stored dialog; a null snapshot
 * passes through the cast.
 */
package com.velbevik.view.fragment.chatbubble.listener;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;

final class QuerySnapshotListener implements EventListener {

    private final ChatDialogFragment dialog;

    public QuerySnapshotListener(ChatDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onEvent(Object objSnap, FirebaseFirestoreException err) {
        ChatDialogFragment.handleQuerySnapshot(dialog, (QuerySnapshot) objSnap, err);
    }
}
