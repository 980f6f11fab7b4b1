/*
 * Holds a patient's profile (name, contact, address, plan, credits, type, organization and
 * timezone), parcels part of it, prints it for inspection and joins its organizations' names into
 * one label. writeToParcel and the private Parcel constructor exchange twenty-three values in one
 * fixed order, ending with the nested Timezone parcelable. Only organization's name crosses the
 * parcel, and organizations does not cross it at all. A rebuilt copy therefore has the
 * initializer's OrganizationVO with just name set, and an empty organizations list.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PatientVO implements Parcelable {
    /**
     * These defaults hold only for instances made with the no-argument constructor; the Parcel
     * constructor overwrites salutation, birthDate and country with whatever was written, null
     * included.
     */
    public String salutation = "";
    public String firstName;
    public String lastName;
    public int id;
    public String email;
    public String phone;
    public String birthDate = "-";
    public String country = "";
    public String state;
    public String city;
    public String stateCode;
    public String cityCode;
    public String streetLineOne;
    public String streetLineTwo;
    public String zipCode;
    /**
     * Created eagerly because both writeToParcel and the Parcel constructor reach through it to
     * name; a null here would throw NullPointerException.
     */
    public OrganizationVO organization = new OrganizationVO();
    public boolean hasHealthHistory;
    public int plan;
    public String expirationDate;
    public String photoURL;
    public float credits = 0;
    public int type;
    /**
     * Written with writeParcelable, so Timezone must implement Parcelable. toString reads its key,
     * so it must not be null there.
     */
    public Timezone timezone = new Timezone("", "");
    public List<OrganizationVO> organizations = new ArrayList<>();


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(salutation);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeInt(id);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(birthDate);
        dest.writeString(country);
        dest.writeString(state);
        dest.writeString(city);
        dest.writeString(stateCode);
        dest.writeString(cityCode);
        dest.writeString(streetLineOne);
        dest.writeString(streetLineTwo);
        dest.writeString(zipCode);
        // Only the organization's name is written; its other state is lost in a round trip.
        dest.writeString(organization.name);
        dest.writeInt(hasHealthHistory ? 1 : 0);
        dest.writeInt(plan);
        dest.writeString(expirationDate);
        dest.writeString(photoURL);
        dest.writeFloat(credits);
        dest.writeInt(type);
        // writeParcelable stores the class name before the contents, which lets readParcelable
        // find Timezone's CREATOR on the way back.
        dest.writeParcelable(timezone, 0);
    }

    /**
     * Prints one name: value line per field. organization and organizations are left out, and
     * timezone shows only its key.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("salutation: ").append(salutation).append("\n")
                .append("firstName: ").append(firstName).append("\n")
                .append("lastName: ").append(lastName).append("\n")
                .append("id: ").append(id).append("\n")
                .append("email: ").append(email).append("\n")
                .append("phone: ").append(phone).append("\n")
                .append("birthDate: ").append(birthDate).append("\n")
                .append("country: ").append(country).append("\n")
                .append("state: ").append(state).append("\n")
                .append("city: ").append(city).append("\n")
                .append("stateCode: ").append(stateCode).append("\n")
                .append("cityCode: ").append(cityCode).append("\n")
                .append("streetLineOne: ").append(streetLineOne).append("\n")
                .append("streetLineTwo: ").append(streetLineTwo).append("\n")
                .append("zipCode: ").append(zipCode).append("\n")
                .append("hasHealthHistory: ").append(hasHealthHistory).append("\n")
                .append("plan: ").append(plan).append("\n")
                .append("expirationDate: ").append(expirationDate).append("\n")
                .append("photoURL: ").append(photoURL).append("\n")
                .append("credits: ").append(credits).append("\n")
                .append("type: ").append(type).append("\n")
                .append("timezone: ").append(timezone.key).append("\n");
        return sb.toString();
    }

    public PatientVO() {
    }

    /**
     * Reads in writeToParcel's order. Assigning organization.name works because the field
     * initializer has already created organization before this body runs.
     */
    private PatientVO(Parcel in) {
        salutation = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        id = in.readInt();
        email = in.readString();
        phone = in.readString();
        birthDate = in.readString();
        country = in.readString();
        state = in.readString();
        city = in.readString();
        stateCode = in.readString();
        cityCode = in.readString();
        streetLineOne = in.readString();
        streetLineTwo = in.readString();
        zipCode = in.readString();
        organization.name = in.readString();
        hasHealthHistory = (in.readInt() == 1);
        plan = in.readInt();
        expirationDate = in.readString();
        photoURL = in.readString();
        credits = in.readFloat();
        type = in.readInt();
        // Timezone's class loader lets readParcelable resolve the class named in the parcel; the
        // result replaces the initializer's empty Timezone.
        timezone = in.readParcelable(Timezone.class.getClassLoader());
    }

    public static Parcelable.Creator<PatientVO> CREATOR = new Parcelable.Creator<PatientVO>() {
        public PatientVO createFromParcel(Parcel source) {
            return new PatientVO(source);
        }

        public PatientVO[] newArray(int size) {
            return new PatientVO[size];
        }
    };

    /**
     * Appends each organization's name plus ",\n" and then cuts the last two characters; e.g.
     * names A and B give "A,\nB,\n" and then "A,\nB". When the joined text is two characters or
     * fewer, as with an empty list or one organization with an empty name, a fixed default label
     * is returned. A null name shows as the text null.
     */
    public String organizationsToString() {
        String result = "";
        for (OrganizationVO organizationVO : organizations) {
            result += organizationVO.name + ",\n";
        }
        return (result.length() > 2) ? result.substring(0, result.length() - 2) : "MyOnCallDoc";
    }
}
