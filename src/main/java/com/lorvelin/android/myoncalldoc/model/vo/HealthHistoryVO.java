/*
 * Gathers a patient's health questionnaire (personal data, doctor and pharmacy contacts, habits,
 * diagnosis, and lists of illnesses, surgeries, hospitalizations, drugs, allergies, family members
 * and symptoms), parcels it, and renders it as text. writeToParcel and the private Parcel
 * constructor share one fixed order that mixes plain strings with string lists and typed lists.
 * The typed lists are rebuilt through their element types' CREATOR fields. toString emits lines of
 * the form questionnaire[key] followed by the value, covering scalar fields but none of the lists.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

public class HealthHistoryVO implements Parcelable {
    public String name;
    public String gender;
    /**
     * Each list starts empty rather than null, so callers can add to it at once; the Parcel
     * constructor also relies on childHoodIllness and symptoms being non-null.
     */
    public List<String> childHoodIllness = new LinkedList<>();
    public List<HospitalizationInfoVO> surgeries = new LinkedList<>();
    public List<HospitalizationInfoVO> hospitalizations = new LinkedList<>();
    public List<DrugInfoVO> drugs = new LinkedList<>();
    public List<AllergyInfoVO> allergies = new LinkedList<>();
    public List<FamilyMemberVO> familyMembers = new LinkedList<>();
    public List<String> symptoms = new LinkedList<>();
    public String dateOfBirth;
    public String weight;
    public String height;
    public String maritalStatus;
    public String primaryCareDoctorNameAddress;
    public String primaryCareDoctorFax;
    public String primaryCareDoctorPhone;
    public String tobaccoUsage;
    public String tobaccoQuantity;
    public String tobaccoFrequency;
    public String alcoholUsage;
    public String alcoholQuantity;
    public String alcoholFrequency;
    public String diagnosis;
    public String recentChanges;
    public String otherSymptom;
    /**
     * mobilePhone is neither written to the parcel nor printed by toString, so it does not survive
     * a parcel round trip.
     */
    public String mobilePhone;
    public String preferredPharmacyName;
    public String preferredPharmacyAddress;
    public String preferredPharmacyPhone;

    public HealthHistoryVO() {
    }

    /**
     * Field initializers run before this body, so childHoodIllness and symptoms are already empty
     * lists when readStringList fills them. The five typed lists are replaced by the lists that
     * createTypedArrayList builds. Each read must sit at the position of its write; e.g.
     * childHoodIllness is the tenth item, right after primaryCareDoctorPhone.
     */
    private HealthHistoryVO(Parcel in) {
        name = in.readString();
        gender = in.readString();
        dateOfBirth = in.readString();
        weight = in.readString();
        height = in.readString();
        maritalStatus = in.readString();
        primaryCareDoctorNameAddress = in.readString();
        primaryCareDoctorFax = in.readString();
        primaryCareDoctorPhone = in.readString();
        // readStringList fills the list it is given instead of returning a new one, so the list
        // must exist before this call.
        in.readStringList(childHoodIllness);
        tobaccoUsage = in.readString();
        tobaccoQuantity = in.readString();
        tobaccoFrequency = in.readString();
        alcoholUsage = in.readString();
        alcoholQuantity = in.readString();
        alcoholFrequency = in.readString();
        diagnosis = in.readString();
        // createTypedArrayList builds a new ArrayList using the given CREATOR, so after a round
        // trip these fields hold ArrayLists rather than the initial LinkedLists.
        surgeries = in.createTypedArrayList(HospitalizationInfoVO.CREATOR);
        hospitalizations = in.createTypedArrayList(HospitalizationInfoVO.CREATOR);
        drugs = in.createTypedArrayList(DrugInfoVO.CREATOR);
        allergies = in.createTypedArrayList(AllergyInfoVO.CREATOR);
        familyMembers = in.createTypedArrayList(FamilyMemberVO.CREATOR);
        in.readStringList(symptoms);
        recentChanges = in.readString();
        otherSymptom = in.readString();
        preferredPharmacyName = in.readString();
        preferredPharmacyAddress = in.readString();
        preferredPharmacyPhone = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the contract the private constructor reads: nine scalars, then
     * childHoodIllness, then the habits and diagnosis, then the five typed lists, then symptoms,
     * then the remaining strings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(gender);
        dest.writeString(dateOfBirth);
        dest.writeString(weight);
        dest.writeString(height);
        dest.writeString(maritalStatus);
        dest.writeString(primaryCareDoctorNameAddress);
        dest.writeString(primaryCareDoctorFax);
        dest.writeString(primaryCareDoctorPhone);
        // writeStringList and writeTypedList record the size before the elements, and
        // writeTypedList calls each element's own writeToParcel.
        dest.writeStringList(childHoodIllness);
        dest.writeString(tobaccoUsage);
        dest.writeString(tobaccoQuantity);
        dest.writeString(tobaccoFrequency);
        dest.writeString(alcoholUsage);
        dest.writeString(alcoholQuantity);
        dest.writeString(alcoholFrequency);
        dest.writeString(diagnosis);
        dest.writeTypedList(surgeries);
        dest.writeTypedList(hospitalizations);
        dest.writeTypedList(drugs);
        dest.writeTypedList(allergies);
        dest.writeTypedList(familyMembers);
        dest.writeStringList(symptoms);
        dest.writeString(recentChanges);
        dest.writeString(otherSymptom);
        dest.writeString(preferredPharmacyName);
        dest.writeString(preferredPharmacyAddress);
        dest.writeString(preferredPharmacyPhone);
    }

    public static Parcelable.Creator<HealthHistoryVO> CREATOR = new Parcelable.Creator<HealthHistoryVO>() {
        public HealthHistoryVO createFromParcel(Parcel source) {
            return new HealthHistoryVO(source);
        }

        public HealthHistoryVO[] newArray(int size) {
            return new HealthHistoryVO[size];
        }
    };

    /**
     * Each key is followed directly by its value with no separator, and a null value prints as
     * null; e.g. a missing weight gives questionnaire[weight]null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("questionnaire[name]").append(name).append("\n")
                .append("questionnaire[gender]").append(gender).append("\n")
                .append("questionnaire[birthDate]").append(dateOfBirth).append("\n")
                .append("questionnaire[weight]").append(weight).append("\n")
                .append("questionnaire[height]").append(height).append("\n")
                .append("questionnaire[maritalStatus]").append(maritalStatus).append("\n")
                .append("questionnaire[doctorNameAndAddress]").append(primaryCareDoctorNameAddress).append("\n")
                .append("questionnaire[doctorFax]").append(primaryCareDoctorFax).append("\n")
                .append("questionnaire[doctorPhone]").append(primaryCareDoctorPhone).append("\n")
                .append("questionnaire[diagnosis]").append(diagnosis).append("\n")
                .append("questionnaire[tobacco]").append(tobaccoUsage).append("\n")
                .append("questionnaire[tobaccoMuch]").append(tobaccoQuantity).append("\n")
                .append("questionnaire[tobaccoOften]").append(tobaccoFrequency).append("\n")
                .append("questionnaire[alcohol]").append(alcoholUsage).append("\n")
                .append("questionnaire[alcoholMuch]").append(alcoholQuantity).append("\n")
                .append("questionnaire[alcoholOften]").append(alcoholFrequency).append("\n")
                .append("questionnaire[diagnosis]").append(diagnosis).append("\n")
                .append("questionnaire[recentChanges]").append(recentChanges).append("\n")
                .append("questionnaire[otherSymptom]").append(otherSymptom).append("\n")
                .append("questionnaire[pharmacyName]").append(preferredPharmacyName).append("\n")
                .append("questionnaire[pharmacyAddress]").append(preferredPharmacyAddress).append("\n")
                .append("questionnaire[pharmacyPhone]").append(preferredPharmacyPhone).append("\n");

        return sb.toString();
    }
}
