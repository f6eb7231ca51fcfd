/*
 * Models a chat thread document stored in Firestore under "apps/aruba/threads" and provides static
 * helpers that write to it. createChatThread adds the thread document, then links the generated ID
 * into both participants' user documents. The update helpers later patch that same document by its
 * ID, moving lastCreatedMessage, lastUpdated and each user's lastReadMessage forward. The public
 * fields, no-argument constructor and accessors let Firestore map documents to and from this
 * class.
 */
package com.velbevik.view.fragment.chat.model;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.velbevik.view.fragment.tagged.TaggedMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatThread {
    public String lastCreatedMessage = "";
    public String voyageID = "";
    public Date lastUpdated;
    public String displayName = "";
    public boolean wall;
    /**
     * Keyed by user ID; the update helpers write each user's "lastReadMessage" inside the matching
     * inner map.
     */
    public Map<String, Map<String, Object>> users;

    /**
     * Firestore's object mapping needs this constructor; lastUpdated and users stay null until
     * set.
     */
    public ChatThread() {
    }

    public ChatThread(String lastCreatedMessage, Date lastUpdated, String voyageID, String displayName, boolean wall, Map<String, Map<String, Object>> users) {
        this.lastCreatedMessage = lastCreatedMessage;
        this.lastUpdated = lastUpdated;
        this.voyageID = voyageID;
        this.displayName = displayName;
        this.wall = wall;
        this.users = users;
    }


    // Adds the thread, then registers it under both users' "threads" map in one batch.
    public static void createChatThread(final ChatThread chatThread, String myUID, String tLeaderId, final FirebaseFirestore db, final OnCompleteListener<DocumentReference> onCompleteListener) {
        // The participants' updates run only after the add succeeds, because they need the
        // generated document ID; if the add fails, nothing further runs and the listener is not
        // called.
        db.collection("apps/aruba/threads").add(chatThread).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
            @Override
            public void onComplete(Task<DocumentReference> task) {
                if(task.isSuccessful()) {
                    String docId = task.getResult().getId();
                    WriteBatch batch = db.batch();

                    DocumentReference myDoc = db.collection("apps/aruba/users").document(myUID);

                    // The dotted string is a nested field path, so voyageID "v1" and ID "abc" set
                    // threads → v1 → abc to 1; a dot inside either value would nest one level
                    // deeper. An update fails on a missing user document, and the batch then
                    // applies neither change.
                    batch.update(
                            myDoc,
                            String.format("threads.%s.%s", chatThread.voyageID, docId), 1);

                    DocumentReference tlDoc = db.collection("apps/aruba/users").document(tLeaderId);
                    batch.update(
                            tlDoc,
                            String.format("threads.%s.%s", chatThread.voyageID, docId), 1);

                    Task<Void> batchTask = batch.commit();
                    if(onCompleteListener != null) {
                        batchTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> batchTask) {
                                // Passes the caller the add task rather than the batch task, so
                                // the caller can read the new DocumentReference; this runs whether
                                // or not the batch succeeded.
                                onCompleteListener.onComplete(task);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * One update call sets the thread's latest message tag, stamps lastUpdated with the device
     * clock, and marks the given user as having read up to that same tag. The returned task is not
     * observed.
     */
    public static void updateLastCreatedMessage(String newledtag, String myUID, String threadID, FirebaseFirestore db) {
        Map<String, Object> map = new HashMap<>();
        map.put("lastCreatedMessage", newledtag);
        map.put("lastUpdated", new Date());
        String userId = String.format("users.%s.lastReadMessage", myUID);
        map.put(userId, newledtag);
        DocumentReference th = db.document(String.format("apps/aruba/threads/%s", threadID));
        th.update(map);
    }

    public static void updateReadStatus(String threadID, String myUID, final TaggedMessage lastMessage, final FirebaseFirestore db) {
        updateLastReadCreatedMessage(lastMessage.tag, myUID, threadID, FirebaseFirestore.getInstance());

    }

    /**
     * Unlike updateLastCreatedMessage, this leaves lastCreatedMessage untouched, so it only moves
     * one user's read marker and the timestamp in a single unobserved update.
     */
    public static void updateLastReadCreatedMessage(String lastMessageTag, String myUID, String threadID, FirebaseFirestore db) {
        Map<String, Object> map = new HashMap<>();
        String t = String.format("users.%s.lastReadMessage", myUID);
        map.put("lastUpdated", new Date());
        map.put(t, lastMessageTag);
        DocumentReference th = db.document(String.format("apps/aruba/threads/%s", threadID));
        th.update(map);
    }

    //region Property accessors

    public String getLastCreatedMessage() {
        return lastCreatedMessage;
    }

    public void setLastCreatedMessage(String lastCreatedMessage) {
        this.lastCreatedMessage = lastCreatedMessage;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getVoyageID() {
        return voyageID;
    }

    public void setVoyageID(String voyageID) {
        this.voyageID = voyageID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isWall() {
        return wall;
    }

    public void setWall(boolean wall) {
        this.wall = wall;
    }

    public Map<String, Map<String, Object>> getUsers() {
        return users;
    }

    public void setUsers(Map<String, Map<String, Object>> users) {
        this.users = users;
    }
    //endregion
}
