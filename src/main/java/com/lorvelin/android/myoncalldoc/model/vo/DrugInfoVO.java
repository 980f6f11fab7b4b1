/*
 * Holds one medication entry (name, strength and frequency, as strings) and carries it through an
 * Android Parcel; HealthHistoryVO rebuilds its drugs list through this CREATOR.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class DrugInfoVO implements Parcelable {
    public String name;
    public String strength;
    public String frequency;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three strings go out in the order the private constructor reads them, so changing
        // only one side would swap strength and frequency.
        dest.writeString(this.name);
        dest.writeString(this.strength);
        dest.writeString(this.frequency);
    }

    public DrugInfoVO() {
    }

    private DrugInfoVO(Parcel in) {
        this.name = in.readString();
        this.strength = in.readString();
        this.frequency = in.readString();
    }

    public static Parcelable.Creator<DrugInfoVO> CREATOR = new Parcelable.Creator<DrugInfoVO>() {
        public DrugInfoVO createFromParcel(Parcel source) {
            return new DrugInfoVO(source);
        }

        public DrugInfoVO[] newArray(int size) {
            return new DrugInfoVO[size];
        }
    };
}
