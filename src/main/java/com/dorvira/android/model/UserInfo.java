/*
 * User account record mapped from user_-prefixed JSON keys and Parcelable. Two constants name the
 * free and pro values of userLevel. Only nine fields travel through a parcel. strUserPwd,
 * strEmailphone and userSubscribeDate are neither written nor read, so they are null after a
 * parcel round trip.
 */
package com.dorvira.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UserInfo implements Parcelable {
    /**
     * userLevel values: 0 for free, 1 for pro.
     */
    public static final int USER_LEVEL_FREE = 0;
    public static final int USER_LEVEL_PRO = 1;

    @SerializedName("user_id") public int nUserId;
    @SerializedName("user_name") public String strUserName;
    @SerializedName("user_pwd") public String strUserPwd;
    @SerializedName("user_email") public String strEmailphone;
    @SerializedName("user_avatar") public String strUserAvatar;
    @SerializedName("user_jid") public String strUserJid;
    @SerializedName("user_jpwd") public String strUserJpwd;
    @SerializedName("user_show") public String strUserShow;
    @SerializedName("user_mood") public String strUserMood;
    @SerializedName("user_duration") public double userDuration;
    @SerializedName("user_level") public int userLevel;
    @SerializedName("user_last_subscribe_date") public String userSubscribeDate;

    /**
     * Leaves every field at its Java default, null or 0. MessageFriend uses this for its non-null
     * friend_info default.
     */
    public UserInfo() {

    }

    /**
     * Must mirror writeToParcel field by field: id, name, avatar, jid, jpwd, show, mood, then
     * duration as a double and level as an int.
     */
    protected UserInfo(Parcel in) {
        nUserId = in.readInt();
        strUserName = in.readString();
        strUserAvatar = in.readString();
        strUserJid = in.readString();
        strUserJpwd = in.readString();
        strUserShow = in.readString();
        strUserMood = in.readString();
        userDuration = in.readDouble();
        userLevel = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(nUserId);
        dest.writeString(strUserName);
        dest.writeString(strUserAvatar);
        dest.writeString(strUserJid);
        dest.writeString(strUserJpwd);
        dest.writeString(strUserShow);
        dest.writeString(strUserMood);
        dest.writeDouble(userDuration);
        dest.writeInt(userLevel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays from a parcel.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
