/*
 * Holds one hospital stay or surgery entry (year, hospital and reason, all strings) and carries it
 * through an Android Parcel; HealthHistoryVO uses this type for both its surgeries and
 * hospitalizations lists.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class HospitalizationInfoVO implements Parcelable {
    public String year;
    public String hospital;
    public String reason;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the private constructor reads them. year is a string, so any text,
        // null included, passes through unchanged.
        dest.writeString(this.year);
        dest.writeString(this.hospital);
        dest.writeString(this.reason);
    }

    public HospitalizationInfoVO() {
    }

    private HospitalizationInfoVO(Parcel in) {
        this.year = in.readString();
        this.hospital = in.readString();
        this.reason = in.readString();
    }

    /**
     * Used by HealthHistoryVO's createTypedArrayList to rebuild both lists that hold this type.
     */
    public static Parcelable.Creator<HospitalizationInfoVO> CREATOR = new Parcelable.Creator<HospitalizationInfoVO>() {
        public HospitalizationInfoVO createFromParcel(Parcel source) {
            return new HospitalizationInfoVO(source);
        }

        public HospitalizationInfoVO[] newArray(int size) {
            return new HospitalizationInfoVO[size];
        }
    };
}
