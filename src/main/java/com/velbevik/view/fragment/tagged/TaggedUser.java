/*
 * Chat user extended with a tag plus selected, nickname, hidden and pinned fields; equality
 * compares only the tags, ignoring case.
 */
package com.velbevik.view.fragment.tagged;

import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.chat.model.User;

public final class TaggedUser extends User {

    public String tag;
    public boolean selected;
    public String nickname;
    public boolean hidden;
    public boolean pinned;

    public TaggedUser(String tag, User user, boolean selected) {
        // Copies the five user fields; nickname, hidden and pinned keep their defaults.
        super(user.firstName, user.lastName, user.userName, user.uid, user.hasLoggedIn);
        this.tag = tag;
        this.selected = selected;
    }

    public TaggedUser(String tag) {
        this.tag = tag;
    }

    public TaggedUser() {
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof TaggedUser) {
            // Only this side's tag goes through emptyIfNull, and equalsIgnoreCase returns false
            // when the other tag is null.
            return AppUtils.emptyIfNull(tag).equalsIgnoreCase(((TaggedUser) object).tag);
        }
        return false;
    }


}
