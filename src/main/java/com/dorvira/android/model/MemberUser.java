/*
 * Gson-mapped member with an id, first and last names, a numeric avatar and a nested UserProfile.
 * It is also Parcelable so it can pass between Android components. The fields are written and read
 * in one fixed order, and the profile travels as a nested Parcelable.
 */
package com.dorvira.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MemberUser implements Parcelable {
    @SerializedName("user_id") public int nUserId;
    @SerializedName("user_first_name") public String strFirstname;
    @SerializedName("user_last_name") public String strLastname;
    @SerializedName("user_avatar") public int nUserAvatar;
    @SerializedName("user_profile") public UserProfile pProfile;

    public MemberUser(int id, String first, String last, int avatar, UserProfile profile) {
        nUserId = id;
        strFirstname = first;
        strLastname = last;
        nUserAvatar = avatar;
        pProfile = profile;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, first name, last name,
     * avatar, profile.
     */
    protected MemberUser(Parcel in) {
        nUserId = in.readInt();
        strFirstname = in.readString();
        strLastname = in.readString();
        nUserAvatar = in.readInt();
        // Passing UserProfile's class loader lets the parcel find the nested type. A profile
        // written as null comes back as null.
        pProfile = in.readParcelable(UserProfile.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(nUserId);
        dest.writeString(strFirstname);
        dest.writeString(strLastname);
        dest.writeInt(nUserAvatar);
        // The caller's flags are passed on so the nested profile is written under the same flags.
        dest.writeParcelable(pProfile, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild members and member arrays.
     */
    public static final Creator<MemberUser> CREATOR = new Creator<MemberUser>() {
        @Override
        public MemberUser createFromParcel(Parcel in) {
            return new MemberUser(in);
        }

        @Override
        public MemberUser[] newArray(int size) {
            return new MemberUser[size];
        }
    };
}
