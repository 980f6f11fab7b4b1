/*
 * Holds one allergy entry, a name and a reaction, and carries it through an Android Parcel;
 * HealthHistoryVO rebuilds its allergies list through this CREATOR.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class AllergyInfoVO implements Parcelable {
    public String name;
    public String reaction;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The two strings go out in the order the private constructor reads them back, so swapping
        // either side would put the reaction into name.
        dest.writeString(this.name);
        dest.writeString(this.reaction);
    }

    public AllergyInfoVO() {
    }

    private AllergyInfoVO(Parcel in) {
        this.name = in.readString();
        this.reaction = in.readString();
    }

    public static Parcelable.Creator<AllergyInfoVO> CREATOR = new Parcelable.Creator<AllergyInfoVO>() {
        public AllergyInfoVO createFromParcel(Parcel source) {
            return new AllergyInfoVO(source);
        }

        public AllergyInfoVO[] newArray(int size) {
            return new AllergyInfoVO[size];
        }
    };
}
