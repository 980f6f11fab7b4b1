/*
 * Collects provider registration input in public fields, with a static `last` instance that init()
 * replaces with an empty one. toString renders the values as "doctor_registration_form_type[...]:
 * value" lines, one per line, while languages gets a plain "languages" key. Two string constants
 * give the names "audio" and "video" for communication values.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

public class RegistrationProviderVO {
    /**
     * Null until init() runs; init() drops any previously entered values.
     */
    public static RegistrationProviderVO last;
    public static final String COMMUNICATION_AUDIO = "audio";
    public static final String COMMUNICATION_VIDEO = "video";

    public String salutation;
    public String firstName;
    public String lastName;
    public String NPINumber;
    public String mobilePhone;
    public String streetLineOne;
    public String streetLineTwo;
    /**
     * An int, so an unset city prints as 0.
     */
    public int city;
    public String state;
    public String country;
    public String zipCode;
    public String boardCertification;
    public String education;
    public String email;
    public String password;
    public String affiliation;
    public String licenseNumber;
    /**
     * Created empty so toString can read organization.id before an organization is chosen.
     */
    public OrganizationVO organization = new OrganizationVO();
    public int providerType;
    public String profStatement;
    public String birthDate;
    public String experience;
    public String communication;
    public String additionalInfo;
    public String specialities;
    public String timezone;
    public String languages;

    public static void init() {
        RegistrationProviderVO.last = new RegistrationProviderVO();
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        // salutation is lowercased here, so it must be set before toString is called or a
        // NullPointerException is thrown.
        sb.append("doctor_registration_form_type[salutation]: ").append(salutation.toLowerCase()).append("\n");
        sb.append("doctor_registration_form_type[firstName]: ").append(firstName).append("\n");
        sb.append("doctor_registration_form_type[lastName]: ").append(lastName).append("\n");
        sb.append("doctor_registration_form_type[email]: ").append(email).append("\n");
        // The single password fills both the [first] and [second] entries.
        sb.append("doctor_registration_form_type[password][first]: ").append(password).append("\n");
        sb.append("doctor_registration_form_type[password][second]: ").append(password).append("\n");
        sb.append("doctor_registration_form_type[mobilePhone]: ").append(mobilePhone).append("\n");
        sb.append("doctor_registration_form_type[state]: ").append(state).append("\n");
        sb.append("doctor_registration_form_type[city]: ").append(city).append("\n");
        sb.append("doctor_registration_form_type[providerType]: ").append(providerType).append("\n");
        sb.append("doctor_registration_form_type[zipCode]: ").append(zipCode).append("\n");
        // Written with a bare "languages" label instead of the form-field notation the other lines
        // use.
        sb.append("languages: ").append(languages).append("\n");
        sb.append("doctor_registration_form_type[boardCertification]: ").append(boardCertification).append("\n");
        sb.append("doctor_registration_form_type[profStatement]: ").append(profStatement).append("\n");
        sb.append("doctor_registration_form_type[licenseNumber]: ").append(licenseNumber).append("\n");
        sb.append("doctor_registration_form_type[education]: ").append(education).append("\n");
        sb.append("doctor_registration_form_type[communication]: ").append(communication).append("\n");
        sb.append("doctor_registration_form_type[streetLineOne]: ").append(streetLineOne).append("\n");
        sb.append("doctor_registration_form_type[streetLineTwo]: ").append(streetLineTwo).append("\n");
        sb.append("doctor_registration_form_type[birthDate]: ").append(birthDate).append("\n");
        sb.append("doctor_registration_form_type[affiliation]: ").append(affiliation).append("\n");
        // The organization is sent as its id, where patient registration sends the organization's
        // code.
        sb.append("doctor_registration_form_type[organization]: ").append(organization.id).append("\n");
        sb.append("doctor_registration_form_type[experience]: ").append(experience).append("\n");
        sb.append("doctor_registration_form_type[additionalInfo]: ").append(additionalInfo).append("\n");
        sb.append("doctor_registration_form_type[NPINumber]: ").append(NPINumber).append("\n");
        // Both specialities and languages are single strings here, rendered exactly as stored.
        sb.append("doctor_registration_form_type[specialities]: ").append(specialities).append("\n");
        sb.append("doctor_registration_form_type[country]: ").append(country).append("\n");
        sb.append("doctor_registration_form_type[timezone]: ").append(timezone).append("\n");
        return sb.toString();
    }
}
