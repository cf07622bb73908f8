/*
 * Friend identity with an id, first and last name and a numeric avatar, mapped from usr_-prefixed
 * JSON keys and Parcelable. The no-arg constructor gives zeros and empty strings, and the
 * four-argument one sets each field as given. getUserName builds a display name from the two
 * names.
 */
package com.dorvira.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MessageFriendInfo implements Parcelable {
    @SerializedName("usr_id") public int nUserId;
    @SerializedName("usr_first_name") public String strFirstName;
    @SerializedName("usr_last_name") public String strLastName;
    @SerializedName("usr_avatar") public int nAvatar;

    public MessageFriendInfo(){
        nUserId = 0;
        strFirstName = "";
        strLastName = "";
        nAvatar = 0;
    }

    public MessageFriendInfo(int userId, String firstName, String lastName, int avatar){
        nUserId = userId;
        strFirstName = firstName;
        strLastName = lastName;
        nAvatar = avatar;
    }

    /**
     * Must mirror writeToParcel's order: id, first name, last name, then avatar.
     */
    protected MessageFriendInfo(Parcel in) {
        nUserId = in.readInt();
        strFirstName = in.readString();
        strLastName = in.readString();
        nAvatar = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(nUserId);
        dest.writeString(strFirstName);
        dest.writeString(strLastName);
        dest.writeInt(nAvatar);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a parcel.
     */
    public static final Creator<MessageFriendInfo> CREATOR = new Creator<MessageFriendInfo>() {
        @Override
        public MessageFriendInfo createFromParcel(Parcel in) {
            return new MessageFriendInfo(in);
        }

        @Override
        public MessageFriendInfo[] newArray(int size) {
            return new MessageFriendInfo[size];
        }
    };

    /**
     * Always inserts one space, even when a part is empty or null. For example, "Ann" and "" give
     * "Ann ", and a null last name gives "Ann null".
     */
    public String getUserName(){
        return strFirstName + " " + strLastName;
    }
}
