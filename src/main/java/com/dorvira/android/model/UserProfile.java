/*
 * Gson-mapped contact profile with an id, a profile string, integer primary and active values, the
 * owning user id and a type code. It is Parcelable and travels nested inside MemberUser. The
 * constructor takes its arguments in field order. The parcel carries the id, the profile string,
 * then the four remaining ints.
 */
package com.dorvira.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UserProfile implements Parcelable {
    @SerializedName("prf_id") public int nProfileId;
    @SerializedName("prf_profile") public String strEmailphone;     // phone_email_address
    @SerializedName("prf_primary") public int nPrimary;
    @SerializedName("prf_active") public int nState;
    @SerializedName("prf_user_id") public int nUid;
    @SerializedName("prf_type") public int nType;

    /**
     * Arguments map by position: id, profile, primary, state, uid, type. Five of the six are ints,
     * so swapping two of them still compiles.
     */
    public UserProfile(int id, String profile, int primary, int state, int uid, int type) {
        nProfileId = id;
        strEmailphone = profile;
        nPrimary = primary;
        nState = state;
        nUid = uid;
        nType = type;
    }

    /**
     * Must read in writeToParcel's order: id, profile string, primary, active state, user id,
     * type.
     */
    protected UserProfile(Parcel in) {
        nProfileId = in.readInt();
        strEmailphone = in.readString();
        nPrimary = in.readInt();
        nState = in.readInt();
        nUid = in.readInt();
        nType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(nProfileId);
        dest.writeString(strEmailphone);
        dest.writeInt(nPrimary);
        dest.writeInt(nState);
        dest.writeInt(nUid);
        dest.writeInt(nType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild profiles, including the one nested in
     * MemberUser.
     */
    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
