package com.dorvira.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped user settings made of six int values, also Parcelable. The constructor and the
 * parcel methods order the fields differently, so each must be matched on its own terms.
 */
public class UserSettings implements Parcelable {
    @SerializedName("set_id") public int nSetId;
    @SerializedName("set_theme") public int nSetTheme;
    @SerializedName("set_retraction") public int nSetRetraction;
    @SerializedName("set_demo_msg") public int nSetDemoMsg;
    @SerializedName("set_notification") public int nSetAppNotification;
    @SerializedName("set_sound") public int nSetAppSound;

    /**
     * Argument order differs from field order: notify and sound come before retract and demo_msg.
     * For example, new UserSettings(1, 2, 3, 4, 5, 6) gives theme 2, notification 3, sound 4,
     * retraction 5 and demo message 6.
     */
    public UserSettings(int id, int theme, int notify, int sound, int retract, int demo_msg) {
        nSetId = id;
        nSetTheme = theme;
        nSetRetraction = retract;
        nSetDemoMsg = demo_msg;
        nSetAppNotification = notify;
        nSetAppSound = sound;
    }

    /**
     * Parcel order follows field declaration order, not constructor order: id, theme, retraction,
     * demo message, notification, sound. writeToParcel uses the same sequence.
     */
    protected UserSettings(Parcel in) {
        nSetId = in.readInt();
        nSetTheme = in.readInt();
        nSetRetraction = in.readInt();
        nSetDemoMsg = in.readInt();
        nSetAppNotification = in.readInt();
        nSetAppSound = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(nSetId);
        dest.writeInt(nSetTheme);
        dest.writeInt(nSetRetraction);
        dest.writeInt(nSetDemoMsg);
        dest.writeInt(nSetAppNotification);
        dest.writeInt(nSetAppSound);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild settings and arrays from a parcel.
     */
    public static final Creator<UserSettings> CREATOR = new Creator<UserSettings>() {
        @Override
        public UserSettings createFromParcel(Parcel in) {
            return new UserSettings(in);
        }

        @Override
        public UserSettings[] newArray(int size) {
            return new UserSettings[size];
        }
    };
}
