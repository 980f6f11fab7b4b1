/*
 * Bundles one call's identifiers, display names and photos, appointment reason, session values
 * (apiKey, sessionId, token), contact method and provider email, and carries them through an
 * Android Parcel. All twelve fields are strings and travel in declaration order, written by
 * writeToParcel and read back by the private Parcel constructor.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class CallVO implements Parcelable {
    public String chatId;
    public String providerId;
    public String patientId;
    public String patientName;
    public String patientPhoto;
    public String appointmentReason;
    public String apiKey;
    public String sessionId;
    public String token;
    public String providerPhoto;
    public String method;
    public String providerEmail;

    public CallVO() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        // Each string is written in declaration order, and the private constructor reads them back
        // in that same order, so a new field must go at the same position in both.
        destination.writeString(chatId);
        destination.writeString(providerId);
        destination.writeString(patientId);
        destination.writeString(patientName);
        destination.writeString(patientPhoto);
        destination.writeString(appointmentReason);
        destination.writeString(apiKey);
        destination.writeString(sessionId);
        destination.writeString(token);
        destination.writeString(providerPhoto);
        destination.writeString(method);
        destination.writeString(providerEmail);
    }

    /**
     * A null written for any field comes back as null here, since readString returns what
     * writeString stored.
     */
    private CallVO(Parcel in) {
        chatId = in.readString();
        providerId = in.readString();
        patientId = in.readString();
        patientName = in.readString();
        patientPhoto = in.readString();
        appointmentReason = in.readString();
        apiKey = in.readString();
        sessionId = in.readString();
        token = in.readString();
        providerPhoto = in.readString();
        method = in.readString();
        providerEmail = in.readString();
    }

    /**
     * Rebuilds CallVO instances from a Parcel through the private constructor; it must stay public
     * static and named CREATOR.
     */
    public static final Creator<CallVO> CREATOR = new Creator<CallVO>() {
        public CallVO createFromParcel(Parcel in) {
            return new CallVO(in);
        }

        public CallVO[] newArray(int size) {
            return new CallVO[size];
        }
    };

}
