/*
 * Holds a provider's profile (identity, rating, rates, address, credentials, languages,
 * availability, organizations) as public fields and lets part of it travel between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor must keep the same
 * order: id, first and last name, salutation, speciality, rating, votes, photo, rates, three
 * flags, timezone, organizations. Fields outside that list, such as email, address, languages or
 * price, are not carried and come back with their defaults. toString renders selected fields as
 * "key: value" lines, and organizationsToString joins organization names.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class ProviderVO implements Parcelable {

    public String id;
    public String firstName;
    public String lastName;
    public String speciality;
    public int rating;
    public int votes;
    public String photoURL;
    /**
     * Defaults to "" rather than null, since toString lowercases it.
     */
    public String salutation = "";
    public String email;
    public String phone;
    public String communication;
    public String typeRate;
    public List<ProviderRateVO> providerRates = new LinkedList<>();
    public String streetLineOne;
    public String streetLineTwo;
    public String country = "";
    public String zipCode;
    public String city;
    public String state;
    /**
     * Starts as an organization built from "" so code reading it gets an object before real data
     * is set.
     */
    public OrganizationVO organization = new OrganizationVO("");
    public String professionalCertification;
    public String education;
    public String workExperience;
    public String hospitalAffiliation;
    public String npiNumber;
    public String licenseNumber;
    public String additionalInformation;
    public String professionalStatement;
    public String type;
    public String typeCode;
    public List<String> languages = new LinkedList<>();
    public List<String> languageCodes = new LinkedList<>();
    public List<StateVO> certifiedStates = new LinkedList<>();
    public String certifiedState;
    public double price;
    public boolean withFullInfo;
    public boolean withAvailability;
    public List<int[]> availabilityTime = new LinkedList<>();
    public List<TreeMap<String, String>> consultationTime = new LinkedList<>();
    public boolean withConsultationTime;
    public boolean favorite;
    public Timezone timezone;
    public boolean busy;
    public boolean sendingNotification;
    public List<OrganizationVO> organizations = new ArrayList<>();
    public String status = "";

    public String age;
    public String birthDate;
    public String cityCode;
    public String stateCode;


    public ProviderVO() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    private ProviderVO(Parcel in) {
        id = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        salutation = in.readString();
        speciality = in.readString();
        rating = in.readInt();
        votes = in.readInt();
        photoURL = in.readString();
        try {
            // Fills the list created by the field initializer, which runs before this body, so the
            // target list is not null here.
            in.readTypedList(providerRates, ProviderRateVO.CREATOR);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        // Each boolean is stored as one byte, and only the value 1 reads back as true.
        withFullInfo = in.readByte() == 1;
        withAvailability = in.readByte() == 1;

        withConsultationTime = in.readByte() == 1;
        // Uses Timezone's class loader to rebuild the object written by writeParcelable, which may
        // be null.
        timezone = in.readParcelable(Timezone.class.getClassLoader());

        try {
            in.readTypedList(organizations, OrganizationVO.CREATOR);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeString(id);
        destination.writeString(firstName);
        destination.writeString(lastName);
        destination.writeString(salutation);
        destination.writeString(speciality);
        destination.writeInt(rating);
        destination.writeInt(votes);
        destination.writeString(photoURL);
        destination.writeTypedList(providerRates);
        destination.writeByte((byte) (withFullInfo ? 1 : 0));
        destination.writeByte((byte) (withAvailability ? 1 : 0));
        destination.writeByte((byte) (withConsultationTime ? 1 : 0));
        destination.writeParcelable(timezone, 0);
        destination.writeTypedList(organizations);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("salutation: ").append(salutation.toLowerCase()).append("\n");
        sb.append("firstName: ").append(firstName).append("\n");
        sb.append("lastName: ").append(lastName).append("\n");
        sb.append("email: ").append(email).append("\n");
        sb.append("mobilePhone: ").append(phone).append("\n");
        sb.append("streetLineOne: ").append(streetLineOne).append("\n");
        sb.append("streetLineTwo: ").append(streetLineTwo).append("\n");
        sb.append("country: ").append(country).append("\n");
        sb.append("state: ").append(stateCode).append("\n");
        sb.append("city: ").append(cityCode).append("\n");
        sb.append("zipCode: ").append(zipCode).append("\n");
        sb.append("boardCertification: ").append(professionalCertification).append("\n");
        sb.append("education: ").append(education).append("\n");
        sb.append("profStatement: ").append(professionalStatement).append("\n");
        sb.append("licenseNumber: ").append(licenseNumber).append("\n");
        sb.append("providerType: ").append(typeCode).append("\n");
        sb.append("communication: ").append(communication).append("\n");
        sb.append("specialities: ").append(speciality).append("\n");
        sb.append("timezone: ").append(timezone).append("\n");

        return sb.toString();
    }

    /**
     * Joins names with ",\n" and strips the trailing two characters; for names "A" and "B" the
     * text "A,\nB,\n" becomes "A,\nB".
     */
    public String organizationsToString() {
        String result = "";
        for (OrganizationVO organizationVO : organizations) {
            result += organizationVO.name + ",\n";
        }
        // An empty list leaves "" and a single empty name leaves ",\n"; neither is longer than 2,
        // so both return a single space.
        return result.length() > 2 ?
                result.substring(0, result.length() - 2) : " ";
    }

    /**
     * Required by Parcelable so the framework can rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<ProviderVO> CREATOR = new Parcelable.Creator<ProviderVO>() {
        @Override
        public ProviderVO createFromParcel(Parcel in) {
            return new ProviderVO(in);
        }

        @Override
        public ProviderVO[] newArray(int size) {
            return new ProviderVO[size];
        }
    };
}
