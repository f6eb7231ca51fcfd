/*
 * Chat thread extended with a tag and an archived flag; two instances are equal when their tags
 * match ignoring case, whatever the thread contents.
 */
package com.velbevik.view.fragment.tagged;

import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.chat.model.ChatThread;

public final class TaggedVoyage extends ChatThread {

    public String tag;
    public boolean archived;

    public TaggedVoyage(String tag, boolean flag, ChatThread chatThread) {
        // Copies the six thread fields from chatThread, and the flag argument becomes archived.
        super(chatThread.lastCreatedMessage,
                chatThread.lastUpdated,
                chatThread.voyageID,
                chatThread.displayName,
                chatThread.wall,
                chatThread.users);
        this.tag = tag;
        this.archived = flag;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof TaggedVoyage) {
            // Only this side's tag goes through emptyIfNull, and equalsIgnoreCase returns false
            // for a null other tag.
            return AppUtils.emptyIfNull(tag).equalsIgnoreCase(((TaggedVoyage) object).tag);
        }
        return false;
    }
}
