/*
 * Chat message paired with a tag string and a flagged marker; two instances are equal when their
 * tags match ignoring case, whatever the message contents.
 */
package com.velbevik.view.fragment.tagged;

import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.chat.model.MessageInfo;

public final class TaggedMessage extends MessageInfo {

    public String tag;
    public boolean flagged;

    public TaggedMessage(String tag, MessageInfo messageInfo) {
        super(messageInfo.text, messageInfo.creatorID, messageInfo.delivered,
                messageInfo.type, messageInfo.createdAt);
        this.tag = tag;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof TaggedMessage) {
            // Only this side's tag goes through emptyIfNull; the other tag is used as it is, and
            // String.equalsIgnoreCase returns false for a null argument.
            return AppUtils.emptyIfNull(tag).equalsIgnoreCase(((TaggedMessage) object).tag);
        }
        return false;
    }

}
