/*
 * Maps a Firestore user document that holds name fields, login flags and a per-voyage map of
 * thread entries. equals treats two users as the same when their uid matches ignoring case, and
 * isTourLeader reads a role value out of the threads map.
 */
package com.velbevik.view.fragment.chat.model;

import com.velbevik.tools.AppUtils;

import java.util.Map;

public class User {
    public String firstName;
    public String lastName;
    public String userName;
    public String uid;
    public Map<String, Boolean> hasLoggedIn;
    /**
     * Keyed by voyage ID; createChatThread adds thread document IDs with the value 1 to the inner
     * map.
     */
    public Map<String, Map<String, Object>> threads;

    public User(String firstName, String lastName, String userName, String uid, Map<String, Boolean> hasLoggedIn) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.userName = userName;
        this.uid = uid;
        this.hasLoggedIn = hasLoggedIn;
    }

    public User() {
    }

    //region Property accessors
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Map<String, Map<String, Object>> getThreads() {
        return threads;
    }

    public void setThreads(Map<String, Map<String, Object>> threads) {
        this.threads = threads;
    }
    //endregion

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof User) {
            User o = (User) obj;
            // A null o.uid gives false, since equalsIgnoreCase returns false for null.
            return AppUtils.emptyIfNull(uid).equalsIgnoreCase(o.uid);
        }
        else
            return false;
    }

    // A stored value of 2 for the voyage marks the tour leader.
    public boolean isTourLeader(String voyageId) {
        if (threads != null) {
            // The inner map is looked up again with the voyage ID as key, so {"v1": {"v1": 2}}
            // returns true, while {"v1": {"v1": 1}} or a missing entry returns false.
            Map<String, Object> tlThread = threads.get(voyageId);
            if (tlThread == null)
                return false;
            Object tag = tlThread.get(voyageId);
            if (tag == null)
                return false;
            // Parses the value's text, so a stored number 2 and the string "2" both match;
            // non-numeric text throws NumberFormatException.
            Long val = Long.valueOf(tag.toString());
            if (val == 2)
                return true;
        }
        return false;
    }
}
