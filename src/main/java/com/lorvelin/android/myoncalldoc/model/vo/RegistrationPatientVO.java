/*
 * Collects patient registration input in public fields, with a static `last` instance that init()
 * replaces with an empty one and that other code reads and fills. toString renders each value as a
 * "patient_registration_form_type[...]: value" line, one per line, using form-field key notation.
 */
package com.lorvelin.android.myoncalldoc.model.vo;

public class RegistrationPatientVO {
	/**
	 * Null until init() is called; each init() discards whatever the previous instance held.
	 */
	public static RegistrationPatientVO last;

	public String salutation;
	public String firstName;
	public String lastName;
	public String email;
	public String birthDate;
	public String plainPassword;
	public String mobilePhone;
	public String streetLineOne;
	public String streetLineTwo;
	public String country;
	/**
	 * Stored as an int, so an unset city prints as 0 rather than null.
	 */
	public int city;
	public String state;
	public String zipCode;
	public String groupId;
	public String patientParentName;
	public String patientParentEmail;
	public String timezone;
	/**
	 * Created empty so toString can read organization.code without a null check unless it is
	 * replaced with null.
	 */
	public OrganizationVO organization = new OrganizationVO();
    public int provider;
    public String providerPrice;
    public int selectedPlanPrice;
    public int selectedPlan;
    public boolean isChildRegistration;

	public static void init() {
		RegistrationPatientVO.last = new RegistrationPatientVO();
	}

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("patient_registration_form_type[salutation]: ").append(salutation).append("\n");
        sb.append("patient_registration_form_type[firstName]: ").append(firstName).append("\n");
        sb.append("patient_registration_form_type[lastName]: ").append(lastName).append("\n");
        sb.append("patient_registration_form_type[selectedPlan]: ").append(selectedPlan).append("\n");
        sb.append("patient_registration_form_type[email]: ").append(email).append("\n");
        // The same plainPassword fills both the [first] and [second] entries, so the two always
        // match.
        sb.append("patient_registration_form_type[plainPassword][first]: ").append(plainPassword).append("\n");
        sb.append("patient_registration_form_type[plainPassword][second]: ").append(plainPassword).append("\n");
        sb.append("patient_registration_form_type[mobilePhone]: ").append(mobilePhone).append("\n");
        sb.append("patient_registration_form_type[birthDate]: ").append(birthDate).append("\n");
        sb.append("patient_registration_form_type[state]: ").append(state).append("\n");
        sb.append("patient_registration_form_type[streetLineOne]: ").append(streetLineOne).append("\n");
        sb.append("patient_registration_form_type[streetLineTwo]: ").append(streetLineTwo).append("\n");
        sb.append("patient_registration_form_type[city]: ").append(city).append("\n");
        sb.append("patient_registration_form_type[zipCode]: ").append(zipCode).append("\n");
        // Sends the organization's code under the groupCode key; the groupId field is not
        // included.
        sb.append("patient_registration_form_type[groupCode]: ").append(organization.code).append("\n");
        sb.append("patient_registration_form_type[patientParent][name]: ").append(patientParentName).append("\n");
        sb.append("patient_registration_form_type[patientParent][email]: ").append(patientParentEmail).append("\n");
        // Always "1", whatever the fields hold.
        sb.append("patient_registration_form_type[t_and_c]: ").append("1").append("\n");
        sb.append("patient_registration_form_type[country]: ").append(country).append("\n");
        sb.append("patient_registration_form_type[provider]: ").append(provider).append("\n");
        sb.append("patient_registration_form_type[timezone]: ").append(timezone).append("\n");
        // Uses a plain label rather than a form key; isChildRegistration, selectedPlanPrice and
        // organization fields other than code are not rendered.
        sb.append("patient selected provider price: ").append(providerPrice).append("\n");
        return sb.toString();
    }

}
