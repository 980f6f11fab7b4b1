package com.lorvelin.android.myoncalldoc.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An organization (group plan) a user belongs to. code is the group code the user typed; it stays
 * "" when there is none. billable is false for organizations that pay for their members.
 */
public class OrganizationVO implements Parcelable {
    public String id = "";
    public String name = "";
    public String code = "";
    public boolean billable = true;


    public OrganizationVO() {
    }

    public OrganizationVO(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeString(id);
        destination.writeString(name);
        destination.writeString(code);
        destination.writeInt(billable ? 1 : 0);
    }

    /**
     * Reads must mirror the write order field for field.
     */
    private OrganizationVO(Parcel in) {
        id = in.readString();
        name = in.readString();
        code = in.readString();
        billable = (in.readInt() == 1);
    }

    public static final Parcelable.Creator<OrganizationVO> CREATOR = new Parcelable.Creator<OrganizationVO>() {
        public OrganizationVO createFromParcel(Parcel in) {
            return new OrganizationVO(in);
        }

        public OrganizationVO[] newArray(int size) {
            return new OrganizationVO[size];
        }
    };
}
