/*
 * Carries one request between screens as a Parcelable. writeToParcel writes the twelve strings and
 * then status, and the private Parcel constructor reads them back in that same order. CREATOR
 * builds single instances and arrays for the platform, and toString prints every field on its own
 * line.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One consultation request, as listed for a patient or a provider. date is "yyyy-MM-dd", time is
 * like "10:30 AM". status: 0 requested, 1 declined, 2 confirmed, 3 completed, 4 cancelled.
 * price stays null when the server sends none.
 */
public class MyRequestVO implements Parcelable {
    public String id;
    public String firstName;
    public String lastName;
    public String date;
    public String time;
    public String photoURL;
    public String providerSalutation;
    public String patientSalutation;
    public String providerId;
    public String patientId;
    public String price;
    public String reason;
    public int status;


    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeString(id);
        destination.writeString(firstName);
        destination.writeString(lastName);
        destination.writeString(date);
        destination.writeString(time);
        destination.writeString(photoURL);
        destination.writeString(providerSalutation);
        destination.writeString(patientSalutation);
        destination.writeString(providerId);
        destination.writeString(patientId);
        // writeString accepts null, so a request without a price still reads back with price null.
        destination.writeString(price);
        destination.writeString(reason);
        // status goes last and as an int, so the reader must call readInt only after all twelve
        // strings.
        destination.writeInt(status);
    }

    /**
     * Creates an empty request whose public fields are then set one by one.
     */
    public MyRequestVO() {
    }

    /**
     * Reads must mirror the write order field for field.
     */
    private MyRequestVO(Parcel in) {
        id = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        date = in.readString();
        time = in.readString();
        photoURL = in.readString();
        providerSalutation = in.readString();
        patientSalutation = in.readString();
        providerId = in.readString();
        patientId = in.readString();
        price = in.readString();
        reason = in.readString();
        status = in.readInt();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A null field prints as "null" through StringBuilder.append.
        sb.append("id: ").append(id).append("\n")
                .append("firstName: ").append(firstName).append("\n")
                .append("lastName: ").append(lastName).append("\n")
                .append("date: ").append(date).append("\n")
                .append("time: ").append(time).append("\n")
                .append("photoURL: ").append(photoURL).append("\n")
                .append("providerSalutation: ").append(providerSalutation).append("\n")
                .append("patientSalutation: ").append(patientSalutation).append("\n")
                .append("providerId: ").append(providerId).append("\n")
                .append("patientId: ").append(patientId).append("\n")
                .append("price: ").append(price).append("\n")
                .append("reason: ").append(reason).append("\n")
                .append("status: ").append(status).append("\n");
        return sb.toString();
    }

    /**
     * The platform looks up this public static final field by name to rebuild parcelled requests,
     * so its name and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<MyRequestVO> CREATOR = new Parcelable.Creator<MyRequestVO>() {
        public MyRequestVO createFromParcel(Parcel in) {
            return new MyRequestVO(in);
        }

        // Gives an array of the given size with every entry null.
        public MyRequestVO[] newArray(int size) {
            return new MyRequestVO[size];
        }
    };
}
