/*
 * Plain message record whose public fields map by name to a Firestore document; the empty
 * constructor is what toObject needs to build one, as in ChatDialogFragment.
 */
package com.velbevik.view.fragment.chat.model;

import java.util.Date;

/**
 * Firestore message document of a chat thread.
 */
public class MessageInfo {
    public String text;
    public String creatorID;
    public boolean delivered;
    public int type;
    public Date createdAt;

    public MessageInfo() {
    }

    public MessageInfo(String text, String creatorID, boolean delivered, int type, Date createdAt) {
        this.text = text;
        this.creatorID = creatorID;
        this.delivered = delivered;
        this.type = type;
        this.createdAt = createdAt;
    }
}
