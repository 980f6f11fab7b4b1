package com.lorvelin.android.myoncalldoc.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A time zone as the server lists it: key is the zone id (e.g. "America/New_York"), name is the
 * label shown to the user.
 */
public class Timezone implements Parcelable {
    public String key;
    public String name;


    public Timezone(String key, String name) {
        this.key = key;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeString(key);
        destination.writeString(name);
    }

    private Timezone(Parcel in) {
        key = in.readString();
        name = in.readString();
    }

    public static final Parcelable.Creator<Timezone> CREATOR = new Parcelable.Creator<Timezone>() {
        public Timezone createFromParcel(Parcel in) {
            return new Timezone(in);
        }

        public Timezone[] newArray(int size) {
            return new Timezone[size];
        }
    };
}
