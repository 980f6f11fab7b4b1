/*
 * Records one relative's entry (kin, gender, age and a health problem) and carries it through an
 * Android Parcel; HealthHistoryVO rebuilds its familyMembers list through this CREATOR.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class FamilyMemberVO implements Parcelable {
    public String kin;
    public String gender;
    public String age;
    public String problem;

    public FamilyMemberVO(String kin, String gender, String age, String problem) {
        this.kin = kin;
        this.gender = gender;
        this.age = age;
        this.problem = problem;
    }

    /**
     * Leaves age and problem null; they still cross the parcel, because writeString accepts null
     * and readString returns it.
     */
    public FamilyMemberVO(String kin, String gender) {
        this.kin = kin;
        this.gender = gender;
    }

    public FamilyMemberVO() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        // The four strings are written in the order the private constructor reads them back.
        destination.writeString(kin);
        destination.writeString(gender);
        destination.writeString(age);
        destination.writeString(problem);
    }

    private FamilyMemberVO(Parcel in) {
        kin = in.readString();
        gender = in.readString();
        age = in.readString();
        problem = in.readString();
    }

    public static final Parcelable.Creator<FamilyMemberVO> CREATOR = new Parcelable.Creator<FamilyMemberVO>() {
        public FamilyMemberVO createFromParcel(Parcel in) {
            return new FamilyMemberVO(in);
        }

        public FamilyMemberVO[] newArray(int size) {
            return new FamilyMemberVO[size];
        }
    };
}
