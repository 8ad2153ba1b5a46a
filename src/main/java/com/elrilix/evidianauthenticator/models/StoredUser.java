/*
 * Pairs a user ID with a display name, and toString returns only the name.
 */
package com.elrilix.evidianauthenticator.models;

public class StoredUser {
    public String mUserName;
    public String mUserID;

    public StoredUser(String userID, String userName) {
        mUserID=userID;
        mUserName=userName;
    }

    @Override
    public String toString() {
        return mUserName;
    }
}
