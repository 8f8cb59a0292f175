/*
 * Holds one shared-folder entry: the folder name, the other user's name and email, and flags for
 * read-only, pending and shared-to-me. It implements Parcelable so it can travel in a Bundle. The
 * display helpers fall back to the email when userName is null or empty, and CREATOR must read
 * fields in the same order writeToParcel writes them.
 */
package com.zenrolia.songbook.directorysync.sbcloud;

import android.os.Parcel;
import android.os.Parcelable;

public class SBSharedFolder implements Parcelable {

    public String name;
    public String userName;
    public String email;
    public Boolean readonly = false;
    public Boolean pending = false;
    public Boolean toMe = false;

    public String getShortUserName() {
        if (userName == null || userName.isEmpty()) {
            return email;
        } else {
            return userName;
        }
    }

    /**
     * With a user name this returns "name (email)", and otherwise only the email.
     */
    public String getLongUserName() {
        if (userName == null || userName.isEmpty()) {
            return email;
        } else {
            return userName + " (" + email + ")";
        }
    }

    public static final Creator<SBSharedFolder> CREATOR = new Creator<SBSharedFolder>() {
        public SBSharedFolder createFromParcel(Parcel in) {
            SBSharedFolder folder = new SBSharedFolder();
            // writeValue and readValue keep nulls, so unset strings round-trip as null.
            folder.name = (String) in.readValue(String.class.getClassLoader());
            folder.userName = (String) in.readValue(String.class.getClassLoader());
            folder.email = (String) in.readValue(String.class.getClassLoader());
            folder.readonly = (Boolean) in.readValue(Boolean.class.getClassLoader());
            folder.pending = (Boolean) in.readValue(Boolean.class.getClassLoader());
            folder.toMe = (Boolean) in.readValue(Boolean.class.getClassLoader());
            return folder;
        }

        public SBSharedFolder[] newArray(int size) {
            return new SBSharedFolder[size];
        }
    };

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(name);
        dest.writeValue(userName);
        dest.writeValue(email);
        dest.writeValue(readonly);
        dest.writeValue(pending);
        dest.writeValue(toMe);
    }

    /**
     * 0 means the parcel contains no file descriptors.
     */
    public int describeContents() {
        return 0;
    }
}
