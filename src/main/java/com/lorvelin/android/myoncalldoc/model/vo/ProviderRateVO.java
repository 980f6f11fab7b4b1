/*
 * Pairs a numeric rate with its text and carries them through an Android Parcel, writing the int
 * before the string in the order the private constructor reads them back.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class ProviderRateVO implements Parcelable {
    public int rate;
    public String text;

    public ProviderRateVO() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeInt(rate);
        destination.writeString(text);
    }

    private ProviderRateVO(Parcel in) {
        rate = in.readInt();
        text = in.readString();
    }

    /**
     * Must stay public static final and named CREATOR so Parcel code can find it and rebuild
     * instances through the private constructor.
     */
    public static final Parcelable.Creator<ProviderRateVO> CREATOR = new Parcelable.Creator<ProviderRateVO>() {
        public ProviderRateVO createFromParcel(Parcel in) {
            return new ProviderRateVO(in);
        }

        public ProviderRateVO[] newArray(int size) {
            return new ProviderRateVO[size];
        }
    };
}
