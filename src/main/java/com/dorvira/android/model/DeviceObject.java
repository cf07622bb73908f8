/*
 * Parcelable device record with an id, name, token and type. The no-arg constructor sets them to 0
 * and empty strings, never null. writeToParcel and the Parcel constructor must use the same order:
 * the int id, then name, token and type. Otherwise values land in the wrong fields.
 */
package com.dorvira.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceObject implements Parcelable {
    public int dvc_id;
    public String dvc_name;
    public String dvc_token;
    public String dvc_type;

    public DeviceObject(){
        dvc_id = 0;
        dvc_type = "";
        dvc_token = "";
        dvc_name = "";
    }

    protected DeviceObject(Parcel in) {
        dvc_id = in.readInt();
        dvc_name = in.readString();
        dvc_token = in.readString();
        dvc_type = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dvc_id);
        dest.writeString(dvc_name);
        dest.writeString(dvc_token);
        dest.writeString(dvc_type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances and arrays from a parcel.
     */
    public static final Creator<DeviceObject> CREATOR = new Creator<DeviceObject>() {
        @Override
        public DeviceObject createFromParcel(Parcel in) {
            return new DeviceObject(in);
        }

        @Override
        public DeviceObject[] newArray(int size) {
            return new DeviceObject[size];
        }
    };
}
