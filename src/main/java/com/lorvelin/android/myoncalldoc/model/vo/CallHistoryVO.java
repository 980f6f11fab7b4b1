/*
 * Carries one past call's record (participants, date, time, rating, photo and audio flag) through
 * an Android Parcel. writeToParcel and the private Parcel constructor must stay in lockstep,
 * because fourteen values go out and come back in one fixed order. withFullInfo, textNotes,
 * recordedAudio and recordedText are not written to the parcel, so a copy rebuilt from it has them
 * as false or null.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class CallHistoryVO implements Parcelable{
    public String id;
    public String firstName;
    public String lastName;
    public String patientId;
    public String date;
    public String time;
    public int rating;
    public String ratingText;
    public String photoURL;
    public boolean hasAudio;
    public String patientSalutation;
    public String providerId;
    public String duration;
    public String providerSalutation;
    public boolean withFullInfo;
    public String textNotes;
    public String recordedAudio;
    public String recordedText;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeString(id);
        destination.writeString(firstName);
        destination.writeString(lastName);
        destination.writeString(patientId);
        destination.writeString(date);
        destination.writeString(time);
        destination.writeInt(rating);
        destination.writeString(ratingText);
        destination.writeString(photoURL);
        // hasAudio travels as an int, 1 for true and 0 for false, and the constructor treats only
        // 1 as true.
        destination.writeInt(hasAudio ? 1 : 0);
        destination.writeString(patientSalutation);
        destination.writeString(providerId);
        destination.writeString(duration);
        destination.writeString(providerSalutation);
    }

    public CallHistoryVO() {
    }

    /**
     * Reads in exactly the order writeToParcel wrote, with rating in the seventh slot; adding a
     * field to one method but not the other shifts every later value.
     */
    private CallHistoryVO(Parcel in) {
        id = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        patientId = in.readString();
        date = in.readString();
        time = in.readString();
        rating = in.readInt();
        ratingText = in.readString();
        photoURL = in.readString();
        hasAudio = (in.readInt()==1);
        patientSalutation = in.readString();
        providerId = in.readString();
        duration =in.readString();
        providerSalutation = in.readString();
    }

    /**
     * Parcel code finds this field by name, so it must stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<CallHistoryVO> CREATOR = new Parcelable.Creator<CallHistoryVO>() {
        public CallHistoryVO createFromParcel(Parcel in) {
            return new CallHistoryVO(in);
        }

        public CallHistoryVO[] newArray(int size) {
            return new CallHistoryVO[size];
        }
    };
}
