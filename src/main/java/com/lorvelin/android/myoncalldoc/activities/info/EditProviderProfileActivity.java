/*
 * Lets the signed-in provider edit their profile and send it to the server. onCreate loads cached
 * reference lists from RegistrationData, requests timezones and provider types, finds the form
 * views, fills the spinners and then copies the current provider's values into them. While the
 * activity is resumed, web service replies arrive in handleEvent; each reply refills its lookup
 * collection and re-selects the provider's stored value. The country and state spinner listeners
 * request matching cities and blank the city after their first selection. save checks every form,
 * writes the values and their looked-up codes into the shared ProviderVO, and sends it; the
 * success event shows a toast and closes the screen.
 */
package com.lorvelin.android.myoncalldoc.activities.info;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.fragments.utils.ChangeAvatarDialogFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IDialogInfoObserver;
import com.lorvelin.android.myoncalldoc.interfaces.IForm;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.interfaces.ISpinnerForm;
import com.lorvelin.android.myoncalldoc.model.data.RegistrationData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.StateVO;
import com.lorvelin.android.myoncalldoc.model.vo.Timezone;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ArrayUtils;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.views.DialogManager;
import com.lorvelin.android.myoncalldoc.views.forms.AutoCompleteForm;
import com.lorvelin.android.myoncalldoc.views.forms.DateForm;
import com.lorvelin.android.myoncalldoc.views.forms.EditTextForm;
import com.lorvelin.android.myoncalldoc.views.forms.PromptSpinnerForm;
import com.lorvelin.android.myoncalldoc.views.forms.SimpleSpinnerForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Receives web service events through IObserver and dialog results through IDialogInfoObserver.
 * The lookup maps hold code to display name, except mCountriesMap, mCitiesMap and mTimezonesMap,
 * which hold display name to code.
 */
public class EditProviderProfileActivity extends BaseToolbarActivity implements IObserver,
        IDialogInfoObserver {
    private static final String TAG = EditProviderProfileActivity.class + "";
    /**
     * Keys are ordered by their integer value, so "10" sorts after "9" rather than after "1"; a
     * key that is not an integer string makes put throw NumberFormatException. Values are the type
     * names shown in the spinner.
     */
    private Map<String, String> mProviderTypesMap = new TreeMap<>(new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
        }
    });
    private SimpleSpinnerForm mSalutationForm;
    private SimpleSpinnerForm mCountriesForm;
    private PromptSpinnerForm mStatesForm;
    private Map<String, String> mStatesMap;
    private Map<String, String> mCitiesMap;
    private AutoCompleteForm mCitiesForm;
    private ISpinnerForm mLanguagesForm;
    private Map<String, String> mLanguages;
    private SimpleSpinnerForm mCertificationForm;
    private Map<String, String> mBoardCertification;
    private ISpinnerForm mProviderTypeForm;
    private ISpinnerForm mAffiliationsForm;
    private List<String> mAffiliations;
    private IForm mFirstNameForm;
    private IForm mLastNameForm;
    private EditTextForm mEmailForm;
    private EditTextForm mMobilePhoneForm;
    private IForm mAddressLineOneForm;
    private IForm mAddressLineTwoForm;
    private IForm mZipCodeForm;
    private DateForm mDateBirthForm;
    private EditTextForm mOrganizationForm;
    private IForm mEducationForm;
    private IForm mWorkExperienceForm;
    private IForm mProfessionalStatementForm;
    private IForm mAdditionalInformationForm;
    private RadioButton mVideoRadioButton;
    private RadioButton mAudioRadioButton;
    private LinearLayout mFormsContainer;
    private LinearLayout mCertifiedStatesField;
    private ImageView mAvatarView;
    private ISpinnerForm mTimezonesForm;
    private RegistrationData mRegData = RegistrationData.getInstance();
    private IForm mLicenseNumberForm;
    private IForm mNPINumberForm;
    private WebService mWebService = WebService.getInstance();
    private List<String> mSpecialities;
    private ISpinnerForm mProviderCategoriesForm;
    /**
     * A state code from mStatesMap, "NO_STATE" after a non-US country is picked, or "" right after
     * switching to the US.
     */
    private String mSelectedState;
    private List<Timezone> mTimezonesList;
    private Map<String, String> mTimezonesMap;
    private String mSelectedCity;
    /**
     * Country code resolved from mCountriesMap; it starts as "" so the country listener's
     * comparison with "US" never meets null.
     */
    private String mSelectedCountry;
    /**
     * Starts as the same object as UserVO.provider, so save writes into that shared instance; a
     * providerInfoReceived event replaces it with whatever the parser returns.
     */
    private ProviderVO provider;
    private Map<String, String> mCountriesMap;

    /**
     * Runs before onCreate; UserVO.provider must already be non-null here, or reading its city
     * throws NullPointerException.
     */
    public EditProviderProfileActivity() {
        super();
        UserVO.getMe(this);
        provider = UserVO.provider;
        mSelectedCity = provider.city;
        mSelectedCountry = "";
        mTimezonesList = new ArrayList<>();
        mTimezonesMap = new HashMap<>();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_provider_edit_profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: fillSpinners reads the maps that initData loads and the views that
        // getViewFromLayout finds, and the provider's values can only be selected once the spinner
        // lists exist.
        initData();
        getViewFromLayout();
        fillSpinners();
        fillFieldsWithProviderData();
    }

    @Override
    public void onPause() {
        // While paused the activity is not an observer, so replies that arrive during that time
        // are not delivered to it.
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        mWebService.registerObserver(this);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isTriggered;
        int id = item.getItemId();

        // Done validates and sends the profile; home returns through the back-press path; any
        // other item goes to the base toolbar activity.
        switch (id) {
            case R.id.actionDoneEdit:
                save();
                isTriggered = true;
                break;
            case android.R.id.home:
                super.onBackPressed();
                isTriggered = true;
                break;
            default:
                isTriggered = super.onOptionsItemSelected(item);
                break;
        }

        return isTriggered;
    }

    /**
     * Dispatches on the event code. Most branches clear their target collection before parsing, so
     * a repeated reply replaces the old content instead of adding to it.
     */
    @Override
    public void handleEvent(Event inputEvent) {
        if (inputEvent instanceof WebEvent) {
            WebEvent event = (WebEvent) inputEvent;
            if (event.code.equals("citiesReceived")
                    || event.code.equals("citiesByCountryReceived")) {
                // Both city replies are handled the same way. mCitiesMap is a TreeMap, so the city
                // names reach the form in alphabetical order.
                mCitiesMap.clear();
                JSONParser.parseVectorIndexedArraysReversed(event.data, mCitiesMap);
                fillCitySpinner();
            } else if (event.code.equals("languagesReceived")) {
                mLanguages.clear();
                JSONParser.parseLanguages(event.data, mLanguages);
                fillLanguagesForm();
            } else if (event.code.equals("specialitiesReceived")) {
                mSpecialities.clear();
                JSONParser.parseSpecialities(event.data, mSpecialities);
                fillSpecialitiesForm();
            } else if (event.code.equals("affiliationsReceived")) {
                mAffiliations.clear();
                JSONParser.parseAffiliations(event.data, mAffiliations);
                fillAffiliationsForm();
            } else if (event.code.equals("providerEditProfileSuccessfully")) {
                ToastUtils.show(this, getText(R.string.saved));
                onBackPressed();
            } else if (event.code.equals("providerEditProfileFail")) {
                ToastUtils.show(this, getText(R.string.wrong_server_response));
            } else if (event.code.equals("providerStatesSaved") || event.code.equals("providerStateEdited")) {
                Log.d(TAG, "Provider states saved event received");
                // After a certified state is saved or edited, the full provider info is fetched
                // again; its providerInfoReceived reply rebuilds the certified states list. The
                // scroll moves down by the add-state button's bottom offset so that area stays in
                // view.
                mWebService.requestProviderInfoByToken(this, UserVO.getMe(this).getToken(this));
                findViewById(R.id.rootScrollView).scrollBy(0, findViewById(R.id.addStateButton).getBottom());
            } else if (event.code.equals("providerInfoReceived")) {
                // fillFieldsWithProviderData reads UserVO.getMe(this).provider, not this field.
                provider = JSONParser.parseProviderInfo(event.data, provider);
                fillFieldsWithProviderData();
            } else if (event.code.equals("countriesReceived")) {
                // Unlike the other branches, mCountriesMap is not cleared before parsing into it.
                // Once the list is refilled, the provider's stored country is selected again.
                JSONParser.parseCountries(event.data, mCountriesMap);
                fillCountrySpinner();
                UserVO.getMe(this);
                setCountrySpinner(UserVO.provider.country);
            } else if (event.code.equals("timezonesReceived")) {
                // The list is rebuilt, then the provider's saved timezone is selected by name.
                if (mTimezonesList != null) {
                    mTimezonesList.clear();
                    JSONParser.parseTimezones(event.data, mTimezonesList);
                    fillTimezonesForm();
                    setSelectedTimezone();
                }
            } else if (event.code.equals("providerTypesList")) {
                mProviderTypesMap.clear();
                JSONParser.parseProviderTypesList(event.data, mProviderTypesMap);
                fillProviderTypesForm();
            }
        }
    }

    /**
     * The View parameter matches the signature a layout onClick handler requires.
     */
    @SuppressWarnings("unused")
    public void changeAvatar(View view) {
        DialogManager.showChangeAvatar(this);
    }

    /**
     * Nothing is sent unless every form passes isAllFormsValid; otherwise the failing forms keep
     * their red borders.
     */
    private void save() {
        if (isAllFormsValid()) {
            provider.salutation = mSalutationForm.getValue();
            provider.firstName = mFirstNameForm.getValue();
            provider.lastName = mLastNameForm.getValue();
            provider.email = mEmailForm.getValue();
            provider.phone = mMobilePhoneForm.getValue();
            provider.state = mStatesForm.getValue();
            provider.city = mCitiesForm.getValue();
            provider.streetLineOne = mAddressLineOneForm.getValue();
            provider.streetLineTwo = mAddressLineTwoForm.getValue();
            provider.zipCode = mZipCodeForm.getValue();
            provider.birthDate = mDateBirthForm.getValue();
            // The languages form returns display names joined by spaces. Each name is matched by a
            // linear search over mLanguages values and its code is added; a name with no match
            // adds nothing, so languageCodes can be shorter than languages. Example: "English
            // Spanish" becomes ["English","Spanish"] plus the two matching codes.
            String[] providerLanguages = mLanguagesForm.getValue().split(" ");
            provider.languages = new LinkedList<>(Arrays.asList(providerLanguages));
            provider.languageCodes = new LinkedList<>();
            for (String providerLanguage : providerLanguages) {
                Log.d(TAG, "provider language: " + providerLanguage);
                for (Map.Entry<String, String> entry : mLanguages.entrySet()) {
                    if (providerLanguage.equals(entry.getValue())) {
                        provider.languageCodes.add(entry.getKey());
                        break;
                    }
                }
            }
            // The spinner shows certification names, so the stored code comes from a reverse
            // lookup by value.
            provider.professionalCertification = ArrayUtils.getKeyByValue(mBoardCertification, mCertificationForm.getValue());
            provider.hospitalAffiliation = mAffiliationsForm.getValue();
            provider.education = mEducationForm.getValue();
            provider.workExperience = mWorkExperienceForm.getValue();
            provider.professionalStatement = mProfessionalStatementForm.getValue();
            provider.additionalInformation = mAdditionalInformationForm.getValue();
            provider.licenseNumber = mLicenseNumberForm.getValue();
            provider.npiNumber = mNPINumberForm.getValue();
            provider.type = mProviderTypeForm.getValue();
            String specialities = mProviderCategoriesForm.getValue();
            Log.d(TAG, "Provider specialities from form: " + specialities);
            if (specialities.endsWith(", ")) {
                specialities = specialities.substring(0, specialities.length() - 2);
            }
            specialities = specialities.replace("\u205f", " ").replace(", ", ",");
            Log.d(TAG, "Provider specialities formatted: " + specialities);
            provider.speciality = specialities;
            // Any state other than the video button being checked is saved as "audio".
            provider.communication = mVideoRadioButton.isChecked() ? "video" : "audio";
            // provider.country keeps the display name, as the form reads it back. mCountriesMap
            // maps that name to its code, which the check below compares against "US".
            provider.country = mCountriesForm.getValue();

            // A state code is stored only for the US. Every other country gets the "NO_STATE"
            // marker, the same value the country listener uses.
            if (mCountriesMap.get(provider.country).equals("US")) {
                provider.stateCode = ArrayUtils.getKeyByValue(mStatesMap, provider.state);
            } else {
                provider.stateCode = "NO_STATE";
            }

            // Null when the typed city is not a known name, but isAllFormsValid only lets an empty
            // or known city through.
            provider.cityCode = mCitiesMap.get(provider.city);
            provider.typeCode = ArrayUtils.getKeyByValue(mProviderTypesMap, provider.type);
            // The key is found by the selected display name, which fillTimezonesForm mapped to its
            // timezone key.
            provider.timezone = new Timezone(mTimezonesMap.get(mTimezonesForm.getValue()), mTimezonesForm.getValue());

            // The result comes back as providerEditProfileSuccessfully or providerEditProfileFail
            // in handleEvent.
            mWebService.editProviderProfile(this, provider, UserVO.getMe(EditProviderProfileActivity.this).getToken(EditProviderProfileActivity.this));
        }
    }

    @SuppressWarnings("unused")
    public void addState(View view) {
        // Empty state and detail with id -1 open the dialog for a new entry; a row click passes
        // the row's own values and id instead.
        DialogManager.showAddCertifiedStateDialog(this, "", "", -1, provider.certifiedStates);
    }

    // Refreshes the fields with the current provider data when a dialog reports back
    @Override
    public void handleDialogInfo() {
        fillFieldsWithProviderData();
    }

    /**
     * Every form is checked, even after a failure, so that all invalid ones get a red border at
     * once. The loop starts at index 1, so the container's first child is never checked; every
     * other child is cast to IForm and throws ClassCastException if it does not implement it.
     */
    private boolean isAllFormsValid() {
        int formsCount = mFormsContainer.getChildCount();
        boolean isValid = true;

        for (int i = 1; i < formsCount; i++) {
            IForm form = (IForm) mFormsContainer.getChildAt(i);
            if (!form.isValid()) {
                form.setRedBorder();
                isValid = false;
            } else {
                form.disableRedBorder();
            }
        }

        // The city passes when it is null, empty or a name found in mCitiesMap. Example: typing a
        // name that was not among the fetched cities shows the toast and fails validation.
        if (mCitiesForm.getValue() == null || mCitiesForm.getValue().equals("") || mCitiesMap.get(mCitiesForm.getValue()) != null) {
            // A valid known city only loses its border here; this branch never sets isValid to
            // false.
            if (mCitiesForm.isValid()) {
                mCitiesForm.disableRedBorder();
            }
        } else {
            isValid = false;
            ToastUtils.show(this, getString(R.string.invalid_city_typed));
            mCitiesForm.setRedBorder();
        }

        return isValid;
    }

    /**
     * The spinner listeners are attached here, before any values are filled, so the selections
     * made later by fillFieldsWithProviderData reach them.
     */
    private void getViewFromLayout() {
        mSalutationForm = (SimpleSpinnerForm) findViewById(R.id.salutationForm);
        mCountriesForm = (SimpleSpinnerForm) findViewById(R.id.countriesForm);
        mCountriesForm.setOnItemSelectedListener(createCountriesSelectedListener());
        mStatesForm = (PromptSpinnerForm) findViewById(R.id.statesForm);
        mStatesForm.setOnItemSelectedListener(createStatesSpinnerListener());
        mCitiesForm = (AutoCompleteForm) findViewById(R.id.cityForm);
        mLanguagesForm = (ISpinnerForm) findViewById(R.id.languagesForm);
        mCertificationForm = (SimpleSpinnerForm) findViewById(R.id.certificationForm);
        mProviderTypeForm = (ISpinnerForm) findViewById(R.id.providerTypeForm);
        mProviderCategoriesForm = (ISpinnerForm) findViewById(R.id.providerCategoriesForm);
        mAffiliationsForm = (ISpinnerForm) findViewById(R.id.affiliationsForm);
        mFirstNameForm = (IForm) findViewById(R.id.firstNameForm);
        mLastNameForm = (IForm) findViewById(R.id.lastNameForm);
        mEmailForm = (EditTextForm) findViewById(R.id.emailForm);
        mMobilePhoneForm = (EditTextForm) findViewById(R.id.mobilePhoneForm);
        mAddressLineOneForm = (IForm) findViewById(R.id.addressLineOneForm);
        mAddressLineTwoForm = (IForm) findViewById(R.id.addressLineTwoForm);
        mZipCodeForm = (IForm) findViewById(R.id.zipCodeForm);
        mDateBirthForm = (DateForm) findViewById(R.id.dateBirthForm);
        mDateBirthForm.setUser(UserVO.getMe(this));
        mTimezonesForm = (ISpinnerForm) findViewById(R.id.timezoneForm);
        mOrganizationForm = (EditTextForm) findViewById(R.id.organizationForm);
        // The organization field is display only, and save never reads it back.
        mOrganizationForm.editText.setEnabled(false);
        mEducationForm = (IForm) findViewById(R.id.educationForm);
        mWorkExperienceForm = (IForm) findViewById(R.id.workExperienceForm);
        mProfessionalStatementForm = (IForm) findViewById(R.id.professionalStatementForm);
        mAdditionalInformationForm = (IForm) findViewById(R.id.additionalInfoForm);
        mLicenseNumberForm = (IForm) findViewById(R.id.licenseNumberForm);
        mNPINumberForm = (IForm) findViewById(R.id.npiNumberForm);
        mAudioRadioButton = (RadioButton) findViewById(R.id.audioRadioButton);
        mVideoRadioButton = (RadioButton) findViewById(R.id.videoRadioButton);
        mAvatarView = (ImageView) findViewById(R.id.avatarView);
        mFormsContainer = (LinearLayout) findViewById(R.id.formsContainer);
        mCertifiedStatesField = (LinearLayout) findViewById(R.id.certifiedStatesField);
    }

    private void fillSpinners() {
        fillSalutationSpinner();
        // The states list comes straight from the cached map's values. Timezones are filled later,
        // when their reply arrives.
        mStatesForm.setList(new ArrayList<>(mStatesMap.values()));
        fillCountrySpinner();
        fillCitySpinner();
        fillLanguagesForm();
        fillProviderTypesForm();
        fillSpecialitiesForm();
        fillAffiliationsForm();
        fillProfessionalCertificationsForm();
    }

    /**
     * Rebuilds name to key from the parsed list; if two timezones share a name, the later key
     * wins.
     */
    private void fillTimezonesForm() {
        mTimezonesMap.clear();
        List<String> timezoneNames = new ArrayList<>(mTimezonesList.size());
        for (Timezone timezone : mTimezonesList) {
            mTimezonesMap.put(timezone.name, timezone.key);
            timezoneNames.add(timezone.name);
        }
        mTimezonesForm.setList(timezoneNames);
    }

    /**
     * The provider's salutation is selected only when a provider exists and has full info; a value
     * not found among the items leaves the default selection.
     */
    private void fillSalutationSpinner() {
        String[] salutationArray = getResources().getStringArray(R.array.salutation_array_provider);
        mSalutationForm.setList(Arrays.asList(salutationArray));
        if(UserVO.getMe(this).provider != null) {
            if (UserVO.getMe(this).provider.withFullInfo) {
                for (int i = 0; i < mSalutationForm.spinner.getCount(); i++) {
                    if (mSalutationForm.spinner.getItemAtPosition(i).equals(UserVO.getMe(this).provider.salutation)) {
                        mSalutationForm.spinner.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The list is replaced only when certifications are cached. The provider stores a code, so
     * each item is compared with that code's display name from mBoardCertification.
     */
    private void fillProfessionalCertificationsForm() {
        if (!mBoardCertification.isEmpty()) {
            mCertificationForm.setList(new ArrayList<>(mBoardCertification.values()));
        }
        if(UserVO.getMe(this).provider != null) {
            if (UserVO.getMe(this).provider.withFullInfo) {
                for (int i = 0; i < mCertificationForm.spinner.getCount(); i++) {
                    if (mCertificationForm.spinner.getItemAtPosition(i).equals(mBoardCertification.get(UserVO.getMe(this).provider.professionalCertification))) {
                        mCertificationForm.spinner.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Country names appear in the map's iteration order; when initData creates the fallback
     * LinkedHashMap, that is insertion order.
     */
    private void fillCountrySpinner() {
        if (!mCountriesMap.isEmpty()) {
            mCountriesForm.setList(new ArrayList<>(mCountriesMap.keySet()));
        }
    }

    /**
     * The TreeMap keys give the names in sorted order; an empty map clears the choices.
     */
    private void fillCitySpinner() {
        if (mCitiesMap != null) {
            mCitiesForm.setList(new ArrayList<>(mCitiesMap.keySet()));
        }
    }

    /**
     * The form is left untouched until at least one language is available, and then shows the
     * provider's languages when full info exists.
     */
    private void fillLanguagesForm() {
        if (!mLanguages.isEmpty()) {
            mLanguagesForm.setList(new ArrayList<>(mLanguages.values()));
            if(UserVO.getMe(this).provider != null) {
                if (UserVO.getMe(this).provider.withFullInfo) {
                    mLanguagesForm.setValue(UserVO.getMe(this).provider.languages);
                }
            }
        }
    }

    /**
     * Selects by display name, the same string fillTimezonesForm used as the key in mTimezonesMap.
     */
    private void setSelectedTimezone() {
        mTimezonesForm.setValue(UserVO.getMe(this).provider.timezone.name);
    }

    /**
     * The type names are sorted alphabetically for display, so their order can differ from the
     * numeric key order of mProviderTypesMap.
     */
    private void fillProviderTypesForm() {
        if (!mProviderTypesMap.isEmpty()) {
            List<String> list = new ArrayList<>(mProviderTypesMap.values());
            Collections.sort(list);
            mProviderTypeForm.setList(list);
            if(UserVO.getMe(this).provider != null) {
                if (UserVO.getMe(this).provider.withFullInfo) {
                    mProviderTypeForm.setValue(UserVO.getMe(this).provider.type);
                }
            }
        }
    }

    /**
     * As with languages, the list is applied only when non-empty, and the provider's speciality
     * string is selected after it.
     */
    private void fillSpecialitiesForm() {
        if (!mSpecialities.isEmpty()) {
            mProviderCategoriesForm.setList(mSpecialities);
            if(UserVO.getMe(this).provider != null) {
                if (UserVO.getMe(this).provider.withFullInfo) {
                    mProviderCategoriesForm.setValue(UserVO.getMe(this).provider.speciality);
                }
            }
        }
    }

    /**
     * Applies the affiliations only when the list is non-empty, then selects the provider's
     * hospital affiliation when full info exists.
     */
    private void fillAffiliationsForm() {
        if (!mAffiliations.isEmpty()) {
            mAffiliationsForm.setList(mAffiliations);
            if(UserVO.getMe(this).provider != null) {
                if (UserVO.getMe(this).provider.withFullInfo) {
                    mAffiliationsForm.setValue(UserVO.getMe(this).provider.hospitalAffiliation);
                }
            }
        }
    }

    /**
     * A null or empty list returns before removeAllViews, so rows already shown stay. Otherwise
     * the rows are rebuilt from the shared UserVO provider's certified states.
     */
    private void fillCertifiedStatesList() {
        if (UserVO.getMe(this).provider.certifiedStates == null || UserVO.getMe(this).provider.certifiedStates.isEmpty())
        {
            return;
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        mCertifiedStatesField.removeAllViews();
        for (final StateVO state : UserVO.getMe(this).provider.certifiedStates) {
            // The row is inflated without being attached so it can be wired up first; addView at
            // the end of the loop attaches it.
            final View row = layoutInflater.inflate(R.layout.item_certified_state, mCertifiedStatesField, false);
            TextView stateField = (TextView) row.findViewById(R.id.stateField);
            TextView certificateField = (TextView) row.findViewById(R.id.certificateField);
            Button removeButton = (Button) row.findViewById(R.id.removeButton);

            // Certified states store a state code; mStatesMap turns it into the display name.
            stateField.setText(mStatesMap.get(state.state));
            certificateField.setText(state.detail);

            final Activity activity = this;

            // Tapping a row opens the edit dialog with this state's values and a copy of the list
            // without this state. The removal relies on StateVO equality, and the log records
            // whether it found a match.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<StateVO> statesWithoutCurrent = new ArrayList<>(provider.certifiedStates);
                    Log.d(TAG, "setting row with state: " + String.valueOf(state));
                    Log.d(TAG, "deleted state: " + statesWithoutCurrent.remove(state));
                    DialogManager.showAddCertifiedStateDialog(activity, state.state, state.detail, state.id, statesWithoutCurrent);
                }
            });

            // Removal sends the delete request, then drops the row and the list entry at once,
            // without waiting for a server reply.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWebService.deleteProviderState(activity, state.id, UserVO.getMe(activity).getToken(activity));
                    mCertifiedStatesField.removeView(row);
                    UserVO.getMe(activity).provider.certifiedStates.remove(state);
                }
            });

            mCertifiedStatesField.addView(row);
        }
    }

    /**
     * Cached lists fall back to empty collections when RegistrationData has none, so the fill
     * methods can call isEmpty safely. mCitiesMap always starts empty and is filled only by city
     * replies, while timezones and provider types are requested here and arrive through
     * handleEvent.
     */
    private void initData() {
        mRegData.initProvider(this);
        mWebService.requestTimezones(this);
        mStatesMap = mRegData.getStates(this);
        mCitiesMap = new TreeMap<>();
        mCountriesMap = mRegData.getCountries(this);
        if (mCountriesMap == null) {
            mCountriesMap = new LinkedHashMap<>();
        }
        mLanguages = mRegData.getLanguages(this);
        if (mLanguages == null) {
            mLanguages = new HashMap<>();
        }
        mSpecialities = mRegData.getSpecialities(this);
        if (mSpecialities == null) {
            mSpecialities = new ArrayList<>();
        }
        mAffiliations = mRegData.getAffiliations(this);
        if (mAffiliations == null) {
            mAffiliations = new ArrayList<>();
        }
        mBoardCertification = mRegData.getBoardCertifications(this);
        if (mBoardCertification == null) {
            mBoardCertification = new HashMap<>();
        }
        mWebService.requestProviderTypesList(this);
    }

    /**
     * Does nothing when no provider is loaded.
     */
    private void fillFieldsWithProviderData() {
        if (UserVO.getMe(this).provider != null) {

            final ProviderVO provider = UserVO.getMe(this).provider;

            if (provider.communication.equals("video")) {
                mVideoRadioButton.setChecked(true);
            } else {
                mAudioRadioButton.setChecked(true);
            }

            // An avatar path saved by the change-avatar dialog takes precedence over the remote
            // photo URL.
            if (ChangeAvatarDialogFragment.savedAvatarPath == null) {
                mWebService.loadImageToImageView(this, provider.photoURL, mAvatarView);
            } else {
                mAvatarView.setImageBitmap(BitmapFactory.decodeFile(ChangeAvatarDialogFragment.savedAvatarPath));
            }

            fillCertifiedStatesList();
            mFirstNameForm.setValue(provider.firstName);
            mLastNameForm.setValue(provider.lastName);
            mEmailForm.setValue(provider.email);
            mMobilePhoneForm.setValue(provider.phone);
            setCountrySpinner(provider.country);

            // This check uses the display name "United States", while save and the country
            // listener compare the country code with "US". Non-US countries hide the states form
            // and request cities by country code.
            if (provider.country.equals("United States")) {
                setStateSpinner(provider.state, provider.city);
            } else {
                mWebService.requestCitiesByCountry(this, mCountriesMap.get(provider.country));
                mStatesForm.setVisibility(View.GONE);
            }

            mCitiesForm.setValue(provider.city);
            mSelectedCity = provider.city;

            mAddressLineOneForm.setValue(provider.streetLineOne);
            mAddressLineTwoForm.setValue(provider.streetLineTwo);
            mZipCodeForm.setValue(provider.zipCode);

            mDateBirthForm.setValue(provider.birthDate);

            mEducationForm.setValue(provider.education);
            mWorkExperienceForm.setValue(provider.workExperience);
            mProfessionalStatementForm.setValue(provider.professionalStatement);
            mAdditionalInformationForm.setValue(provider.additionalInformation);
            mLicenseNumberForm.setValue(provider.licenseNumber);
            mNPINumberForm.setValue(provider.npiNumber);
            mProviderTypeForm.setValue(provider.type);
            Log.d(TAG, "Provider specialities from api - " + provider.speciality);
            mProviderCategoriesForm.setValue(provider.speciality);
            mLanguagesForm.setValue(provider.languages);
            mCertificationForm.setValue(provider.professionalCertification);
            mAffiliationsForm.setValue(provider.hospitalAffiliation);
            mOrganizationForm.setValue(provider.organizationsToString());
            mTimezonesForm.setValue(provider.timezone.name);
        }
    }

    /**
     * If the displayed name is not in mStatesMap, mSelectedState keeps its previous value.
     */
    private void setSelectedStatesSpinner() {
        String stateName = mStatesForm.getValue();
        if (mStatesMap.containsValue(stateName)) {
            mSelectedState = ArrayUtils.getKeyByValue(mStatesMap, stateName);
        }
    }

    /**
     * Only a non-null form value replaces the stored city.
     */
    private void setSelectedCity() {
        if (mCitiesForm.getValue() != null) {
            mSelectedCity = mCitiesForm.getValue();
        }
    }

    /**
     * Items are display names, so the provider's state code is mapped through mStatesMap first;
     * the city is set only when a matching state is found.
     */
    private void setStateSpinner(String state, String city) {
        for (int i = 0; i < mStatesForm.spinner.getCount(); i++) {
            if (mStatesForm.spinner.getItemAtPosition(i).equals(mStatesMap.get(state))) {
                mStatesForm.spinner.setSelection(i);
                setCitySpinner(city);
                break;
            }
        }
    }

    /**
     * Matches by display name; with no match the current selection stays.
     */
    private void setCountrySpinner(String country) {
        for (int i = 0; i < mCountriesForm.spinner.getCount(); i++) {
            if (mCountriesForm.spinner.getItemAtPosition(i).equals(country)) {
                mCountriesForm.spinner.setSelection(i);
                break;
            }
        }
    }

    private void setCitySpinner(String city) {
        mCitiesForm.setValue(city);
    }

    /**
     * Each selection resolves the country code and empties the city list. A non-US country hides
     * the state form, makes it optional, sets "NO_STATE" and requests that country's cities. The
     * US shows the state form, makes it required and leaves the city request to the state
     * listener.
     */
    private AdapterView.OnItemSelectedListener createCountriesSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            // The first selection comes from loading the provider's country, so it keeps the
            // loaded city; any later selection blanks the city.
            private boolean mFirstTimeSelected = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setSelectedCountriesSpinner();
                mCitiesMap.clear();
                fillCitySpinner();
                if (!mSelectedCountry.equals("US")) {
                    mStatesForm.setVisibility(View.GONE);
                    mSelectedState = "NO_STATE";
                    mWebService.requestCitiesByCountry(EditProviderProfileActivity.this, mSelectedCountry);
                    mStatesForm.setRequired(false);
                } else {
                    mStatesForm.setVisibility(View.VISIBLE);
                    mSelectedState = "";
                    mStatesForm.setRequired(true);
                }
                if (!mFirstTimeSelected) {
                    mCitiesForm.setValue("");
                    mSelectedCity = "";
                } else {
                    mFirstTimeSelected = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }
        };
    }

    /**
     * An unknown name gives "", which the country listener treats as non-US. Example: a name
     * missing from the map hides the state form.
     */
    private void setSelectedCountriesSpinner() {
        String countryName = mCountriesForm.getValue();
        mSelectedCountry = mCountriesMap.get(countryName) == null ? "" : mCountriesMap.get(countryName);
    }

    /**
     * Each state selection requests that state's cities. As with countries, only selections after
     * the first one blank the city.
     */
    private AdapterView.OnItemSelectedListener createStatesSpinnerListener() {
        return new AdapterView.OnItemSelectedListener() {
            public boolean mFirstTime = true;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setSelectedStatesSpinner();
                mWebService.requestCityByState(EditProviderProfileActivity.this, mSelectedState);
                if (!mFirstTime) {
                    mSelectedCity = "";
                    mCitiesForm.setValue("");
                } else {
                    mFirstTime = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
    }
}
