/*
 * Lets a patient view and edit a health history record received as a parcelable extra, then sends
 * the edited record to the server. onCreate binds the views, pads the family member list to
 * sixteen fixed slots when it arrives empty, and copies the record into text fields, checkboxes,
 * spinners and inflated row layouts. The Done menu action reverses that path: the save methods
 * read the widgets back into the same HealthHistoryVO, check surgery and hospitalization years
 * through a shared error flag, and call WebService.saveHealthHistory only if no year failed. The
 * activity observes WebService between onResume and onPause. A healthHistorySaved event updates
 * the cached patient birth date, sets RESULT_OK and leaves the screen, and static helpers keep a
 * preference flag that lets startOnceFrom open the screen once each time the flag is set.
 */
package com.lorvelin.android.myoncalldoc.activities.info;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.fragments.utils.DateConverter;
import com.lorvelin.android.myoncalldoc.fragments.utils.DatePickerFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.AllergyInfoVO;
import com.lorvelin.android.myoncalldoc.model.vo.DrugInfoVO;
import com.lorvelin.android.myoncalldoc.model.vo.FamilyMemberVO;
import com.lorvelin.android.myoncalldoc.model.vo.HealthHistoryVO;
import com.lorvelin.android.myoncalldoc.model.vo.HospitalizationInfoVO;
import com.lorvelin.android.myoncalldoc.model.vo.SearchParametersVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements IObserver so WebService can deliver WebEvents to handleEvent; the record in
 * mHealthHistory is both the source for filling the form and the object overwritten and sent on
 * save.
 */
public class EditHealthHistoryActivity extends BaseToolbarActivity implements IObserver {

    /**
     * Name of the private SharedPreferences file used by startOnceFrom and setShouldStart.
     */
    public static final String EDIT_HEALTH_HISTORY_START = "editHealthHistoryStart";
    /**
     * Boolean key in that file; an absent key reads as false, so startOnceFrom does nothing until
     * setShouldStart(context, true) has run.
     */
    public static final String KEY_SHOULD_START = "shouldStart";

    /**
     * Intent extra carrying the HealthHistoryVO parcelable; onCreate dereferences it with no null
     * check, so a launch must supply it, as startOnceFrom does with an empty record.
     */
    public static final String EXTRA_PATIENT_HEALTH_HISTORY = "patientHealthHistory";
    /**
     * When true, the activity also requests the patient call history on create and opens
     * MainPatientActivity when leaving.
     */
    public static final String EXTRA_RETURN_TO_PROVIDERS_LIST = "returnToProvidersList";

    private EditText mFullNameField;
    private Spinner mGenderField;
    private TextView mDateBirthField;
    private EditText mWeightField;
    private EditText mHeightField;
    private Spinner mMaritalStatusField;
    private EditText mPrimaryDoctorNameField;
    private EditText mPrimaryDoctorFaxField;
    private EditText mPrimaryDoctorPhoneField;
    private CheckBox mMeaslesField;
    private CheckBox mMumpsField;
    private CheckBox mRubellaField;
    private CheckBox mChickenpoxField;
    private CheckBox mRheumaticField;
    private CheckBox mPolioField;
    private EditText mTobaccoUsageField;
    private EditText mTobaccoQuantityField;
    private EditText mTobaccoFrequencyField;
    private EditText mAlcoholUsageField;
    private EditText mAlcoholQuantityField;
    private EditText mAlcoholFrequencyField;
    private EditText mDiagnosisField;
    private LinearLayout mSurgeriesList;
    private LinearLayout mHospitalizationsList;
    private LinearLayout mDrugsList;
    private LinearLayout mAllergiesList;
    private CheckBox mSkinSymptomField;
    private CheckBox mNoseSymptomField;
    private CheckBox mChestSymptomField;
    private CheckBox mBladderSymptomField;
    private CheckBox mWeightSymptomField;
    private CheckBox mHeadSymptomSymptomField;
    private CheckBox mThroatSymptomField;
    private CheckBox mBackSymptomField;
    private CheckBox mBowelSymptomField;
    private CheckBox mEnergyLevelSymptomField;
    private CheckBox mEarsSymptomField;
    private CheckBox mLungsSymptomField;
    private CheckBox mIntestinalSymptomField;
    private CheckBox mCirculationSymptomField;
    private CheckBox mAbilitySleepSymptomField;
    private EditText mRecentChangesField;
    private EditText mOtherPainField;
    private EditText mPreferredPharmacyNameField;
    private EditText mPreferredPharmacyAddressField;
    private EditText mPreferredPharmacyPhoneField;
    private LinearLayout mFamilyMembersList;
    /**
     * Set by checkHospitalizationYear during a save; reset at the start of saveHealthHistory
     * because the check only ever turns it on.
     */
    private boolean mHasErrors;

    /**
     * Record received in the intent; fill methods read it, and save methods overwrite its fields
     * in place before it is sent.
     */
    private HealthHistoryVO mHealthHistory;
    private WebService mWebService = WebService.getInstance();

    /**
     * Childhood illness key to checkbox, built in selectChildhoodIllness while filling and read by
     * saveChildhoodIllness, so saving depends on the fill having run.
     */
    private Map<String, CheckBox> mIllnessCheckBoxMap = new HashMap<>();
    /**
     * Symptom key to checkbox, built in fillSymptomsList and read back by saveSymptomsList.
     */
    private Map<String, CheckBox> mSymptomCheckBoxMap = new HashMap<>();
    private boolean mReturnToProvidersList;
    /**
     * Last date picked in the dialog, kept as strings with the month zero-based as the picker
     * reports it; used to reopen the picker at that date.
     */
    private String mTmpDay;
    private String mTmpMonth;
    private String mTmpYear;
    /**
     * False until the user picks a date; decides whether showDatePicker starts from the cached
     * patient birth date or from the mTmp fields.
     */
    private boolean mDateSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds every widget field; this must come before fillViewsWithData, which writes to them
        // with no null checks.
        getViewsFromLayout();
        // The extra is required: mHealthHistory is dereferenced below with no null check.
        mHealthHistory = getIntent().getParcelableExtra(EXTRA_PATIENT_HEALTH_HISTORY);
        mReturnToProvidersList = getIntent().getBooleanExtra(EXTRA_RETURN_TO_PROVIDERS_LIST, false);
        // The request uses an empty SearchParametersVO and page 0; handleEvent in this class
        // reacts only to the healthHistorySaved code.
        if (mReturnToProvidersList) {
            mWebService.requestPatientCallHistory(this, UserVO.getMe(this).getToken(this), new SearchParametersVO(), 0);
        }

        // Must run before fillViewsWithData because fillFamilyMembersList reads familyMembers
        // indexes 0 through 15; an empty list is padded to those sixteen slots, and a non-empty
        // one is used as is.
        prepareFamilyHealthHistory(mHealthHistory.familyMembers);
        fillViewsWithData();
    }

    /**
     * Layout resource for this screen, supplied to BaseToolbarActivity through this override.
     */
    @Override
    protected int getContentView() {
        return R.layout.activity_edit_health_history;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_health_history, menu);
        // Returning true makes the inflated menu, including the Done action, shown.
        return true;
    }

    /**
     * Reached from the back key, the toolbar home button and a successful save. In the
     * return-to-providers flow it opens MainPatientActivity first, then finishes in every case
     * without calling super.
     */
    @Override
    public void onBackPressed() {
        if (mReturnToProvidersList) {
            startMainActivity();
        }
        finish();
    }

    /**
     * Starts MainPatientActivity with a plain intent and no flags or extras.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainPatientActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Home and Done are consumed here; any other item goes to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case R.id.actionDoneEdit:
                // Saving does not finish the activity directly; leaving happens in handleEvent
                // once the healthHistorySaved event arrives.
                saveHealthHistory();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so this activity observes
        // WebService only while resumed.
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        mWebService.registerObserver(this);
        super.onResume();
    }

    @Override
    public void handleEvent(Event event) {
        // Only WebEvents with code healthHistorySaved are handled; any other event or code is
        // ignored.
        if (event instanceof WebEvent) {
            final WebEvent webEvent = (WebEvent) event;
            if (webEvent.code.equals("healthHistorySaved")) {
                ToastUtils.show(this, "Health history saved");
                // getMe is called before the static UserVO.patient is read, the same pattern used
                // in setPatientBirthDate and showDatePicker.
                UserVO.getMe(this);
                // Copies the saved date text into the cached patient so later reads of
                // UserVO.patient.birthDate see the new value.
                UserVO.patient.birthDate = mHealthHistory.dateOfBirth;
                // RESULT_OK is set before onBackPressed finishes the activity, so a caller that
                // started it for a result receives it.
                setResult(RESULT_OK);
                onBackPressed();
            }
        }
    }

    /**
     * Looks up each static widget by id and casts it; a layout missing one of these ids would
     * leave a null field that the fill or save methods later dereference.
     */
    private void getViewsFromLayout() {
        mFullNameField = ((EditText) findViewById(R.id.nameContentField));
        mGenderField = (Spinner) findViewById(R.id.genderSpinner);
        mDateBirthField = (TextView) findViewById(R.id.birthDateField);
        mWeightField = ((EditText) findViewById(R.id.weightContentField));
        mHeightField = ((EditText) findViewById(R.id.heightContentField));
        mMaritalStatusField = (Spinner) findViewById(R.id.maritalStatusContentField);
        mPrimaryDoctorNameField = ((EditText) findViewById(R.id.primaryDoctorNameContentField));
        mPrimaryDoctorFaxField = ((EditText) findViewById(R.id.primaryDoctorFaxContentField));
        mPrimaryDoctorPhoneField = ((EditText) findViewById(R.id.primaryDoctorPhoneContentField));
        mMeaslesField = (CheckBox) findViewById(R.id.illnessMeaslesField);
        mMumpsField = (CheckBox) findViewById(R.id.illnessMumpsField);
        mRubellaField = (CheckBox) findViewById(R.id.illnessRubellaField);
        mChickenpoxField = (CheckBox) findViewById(R.id.illnessChickenpoxField);
        mRheumaticField = (CheckBox) findViewById(R.id.illnessRheumaticFiverField);
        mPolioField = (CheckBox) findViewById(R.id.illnessPolioField);
        mTobaccoUsageField = ((EditText) findViewById(R.id.tobaccoUsageAnswerField));
        mTobaccoQuantityField = ((EditText) findViewById(R.id.tobaccoQuantityAnswerField));
        mTobaccoFrequencyField = ((EditText) findViewById(R.id.tobaccoFrequencyAnswerField));
        mAlcoholUsageField = ((EditText) findViewById(R.id.alcoholUsageAnswerField));
        mAlcoholQuantityField = ((EditText) findViewById(R.id.alcoholQuantityAnswerField));
        mAlcoholFrequencyField = ((EditText) findViewById(R.id.alcoholFrequencyAnswerField));
        mDiagnosisField = ((EditText) findViewById(R.id.medicalProblemsListContentField));
        mSurgeriesList = ((LinearLayout) findViewById(R.id.surgeriesList));
        mHospitalizationsList = ((LinearLayout) findViewById(R.id.hospitalizationsList));
        mDrugsList = ((LinearLayout) findViewById(R.id.drugsList));
        mAllergiesList = ((LinearLayout) findViewById(R.id.allergiesList));
        mSkinSymptomField = (CheckBox) findViewById(R.id.skinSymptomField);
        mNoseSymptomField = (CheckBox) findViewById(R.id.noseSymptomField);
        mChestSymptomField = (CheckBox) findViewById(R.id.chestSymptomField);
        mBladderSymptomField = (CheckBox) findViewById(R.id.bladderSymptomField);
        mWeightSymptomField = (CheckBox) findViewById(R.id.weightSymptomField);
        mHeadSymptomSymptomField = (CheckBox) findViewById(R.id.headSymptomField);
        mThroatSymptomField = (CheckBox) findViewById(R.id.throatSymptomField);
        mBackSymptomField = (CheckBox) findViewById(R.id.backSymptomField);
        mBowelSymptomField = (CheckBox) findViewById(R.id.bowelSymptomField);
        mEnergyLevelSymptomField = (CheckBox) findViewById(R.id.energyLevelSymptomField);
        mEarsSymptomField = (CheckBox) findViewById(R.id.earsSymptomField);
        mLungsSymptomField = (CheckBox) findViewById(R.id.lungsSymptomField);
        mIntestinalSymptomField = (CheckBox) findViewById(R.id.intestinalSymptomField);
        mCirculationSymptomField = (CheckBox) findViewById(R.id.circulationSymptomField);
        mAbilitySleepSymptomField = (CheckBox) findViewById(R.id.abilitySleepSymptomField);
        mRecentChangesField = ((EditText) findViewById(R.id.recentChangesField));
        mOtherPainField = ((EditText) findViewById(R.id.otherPainField));
        mPreferredPharmacyNameField = ((EditText) findViewById(R.id.preferredPharmacyNameContentField));
        mPreferredPharmacyAddressField = ((EditText) findViewById(R.id.preferredPharmacyAddressContentField));
        mPreferredPharmacyPhoneField = ((EditText) findViewById(R.id.preferredPharmacyPhoneContentField));
        // Container that fillFamilyMembersList fills with sixteen inflated rows and
        // saveFamilyHealthHistory reads back by child index.
        mFamilyMembersList = ((LinearLayout) findViewById(R.id.familyMembersContent));
    }

    private void fillViewsWithData() {
        // The spinners get their adapters first because setGenderSpinner and
        // setMaritalStatusSpinner search the adapter items and would find none otherwise.
        fillGenderSpinner(mGenderField);
        fillMaritalStatusSpinner();
        mFullNameField.setText(mHealthHistory.name);
        // Also attaches the click listener that opens the date picker.
        setPatientBirthDate();
        setGenderSpinner(mHealthHistory.gender, mGenderField);
        mWeightField.setText(mHealthHistory.weight);
        mHeightField.setText(mHealthHistory.height);
        setMaritalStatusSpinner(mHealthHistory.maritalStatus);
        mPrimaryDoctorNameField.setText(mHealthHistory.primaryCareDoctorNameAddress);
        mPrimaryDoctorFaxField.setText(mHealthHistory.primaryCareDoctorFax);
        mPrimaryDoctorPhoneField.setText(mHealthHistory.primaryCareDoctorPhone);
        // Also builds mIllnessCheckBoxMap, which saveChildhoodIllness later relies on.
        selectChildhoodIllness();
        mTobaccoUsageField.setText(mHealthHistory.tobaccoUsage);
        mTobaccoQuantityField.setText(mHealthHistory.tobaccoQuantity);
        mTobaccoFrequencyField.setText(mHealthHistory.tobaccoFrequency);
        mAlcoholUsageField.setText(mHealthHistory.alcoholUsage);
        mAlcoholQuantityField.setText(mHealthHistory.alcoholQuantity);
        mAlcoholFrequencyField.setText(mHealthHistory.alcoholFrequency);
        mDiagnosisField.setText(mHealthHistory.diagnosis);
        // Surgeries and hospitalizations share one row layout and filler, differing only in the
        // hint of the reason field.
        fillSurgeriesList();
        fillHospitalizationsList();
        fillDrugsList();
        fillAllergiesList();
        // Also builds mSymptomCheckBoxMap for saveSymptomsList.
        fillSymptomsList();
        mRecentChangesField.setText(mHealthHistory.recentChanges);
        mOtherPainField.setText(mHealthHistory.otherSymptom);
        mPreferredPharmacyNameField.setText(mHealthHistory.preferredPharmacyName);
        mPreferredPharmacyAddressField.setText(mHealthHistory.preferredPharmacyAddress);
        mPreferredPharmacyPhoneField.setText(mHealthHistory.preferredPharmacyPhone);
        fillFamilyMembersList();
    }

    private void setPatientBirthDate() {
        String birthDate;
        // A record without a date of birth shows the cached patient birth date unchanged;
        // otherwise the record value is converted with DateConverter.slashSwapMonthDay before
        // display.
        if (mHealthHistory.dateOfBirth == null) {
            UserVO.getMe(this);
            birthDate = UserVO.patient.birthDate;
        } else {
            birthDate = DateConverter.slashSwapMonthDay(mHealthHistory.dateOfBirth);
        }
        mDateBirthField.setText(birthDate);

        // The field is a TextView changed only through the picker, so a tap is the way to change
        // the date.
        mDateBirthField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
    }

    /**
     * Inflates sixteen rows in a fixed slot order: 0 father, 1 mother, 2 to 7 siblings, 8 to 11
     * children, 12 to 15 maternal grandmother, maternal grandfather, paternal grandmother,
     * paternal grandfather. saveFamilyHealthHistory maps the same indexes back to kin codes, so
     * order and count must change in both places together.
     */
    private void fillFamilyMembersList() {
        LayoutInflater layoutInflater = getLayoutInflater();
        TextView kinLabel;
        TextView genderLabel;
        Spinner genderField;
        EditText ageField;
        EditText problemField;
        View row;

        // familyMembers must hold at least sixteen entries, which prepareFamilyHealthHistory
        // provides when the list arrived empty.
        for (int i = 0; i < 16; i++) {
            row = layoutInflater.inflate(R.layout.item_edit_family_list, mFamilyMembersList, false);
            kinLabel = (TextView) row.findViewById(R.id.kinField);
            genderLabel = (TextView) row.findViewById(R.id.genderLabel);
            genderField = (Spinner) row.findViewById(R.id.genderField);
            // Every row's spinner gets the gender adapter, even rows where it is hidden, so
            // setGenderSpinner has items to match.
            fillGenderSpinner(genderField);
            ageField = (EditText) row.findViewById(R.id.ageField);
            problemField = (EditText) row.findViewById(R.id.healthProblemsField);

            switch (i) {
                case 0:
                    kinLabel.setText("Father");
                    // Parents and grandparents get a fixed gender on save, so their gender label
                    // and spinner are hidden.
                    genderLabel.setVisibility(View.GONE);
                    genderField.setVisibility(View.GONE);
                    break;
                case 1:
                    kinLabel.setText("Mother");
                    genderLabel.setVisibility(View.GONE);
                    genderField.setVisibility(View.GONE);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    kinLabel.setText("Sibling");
                    // Only sibling and child rows select a stored gender; for example slot 4
                    // selects the item matching familyMembers.get(4).gender.
                    setGenderSpinner(mHealthHistory.familyMembers.get(i).gender, genderField);
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    kinLabel.setText("Child");
                    setGenderSpinner(mHealthHistory.familyMembers.get(i).gender, genderField);
                    break;
                case 12:
                    kinLabel.setText("Grandmother maternal");
                    genderLabel.setVisibility(View.GONE);
                    genderField.setVisibility(View.GONE);
                    break;
                case 13:
                    kinLabel.setText("Grandfather maternal");
                    genderLabel.setVisibility(View.GONE);
                    genderField.setVisibility(View.GONE);
                    break;
                case 14:
                    kinLabel.setText("Grandmother paternal");
                    genderLabel.setVisibility(View.GONE);
                    genderField.setVisibility(View.GONE);
                    break;
                case 15:
                    kinLabel.setText("Grandfather paternal");
                    genderLabel.setVisibility(View.GONE);
                    genderField.setVisibility(View.GONE);
                    break;
            }

            // Age and problem are filled for all sixteen slots whatever the kin.
            ageField.setText(mHealthHistory.familyMembers.get(i).age);
            problemField.setText(mHealthHistory.familyMembers.get(i).problem);
            // Rows are appended in index order, which is what lets saveFamilyHealthHistory use
            // getChildAt(i).
            mFamilyMembersList.addView(row);
        }
    }

    private void fillSymptomsList() {
        // Maps the stored symptom keys to checkboxes; the loop below then checks the box for each
        // key in the record.
        mSymptomCheckBoxMap.put("skin", mSkinSymptomField);
        mSymptomCheckBoxMap.put("nose", mNoseSymptomField);
        mSymptomCheckBoxMap.put("chest_heart", mChestSymptomField);
        mSymptomCheckBoxMap.put("bladder", mBladderSymptomField);
        mSymptomCheckBoxMap.put("weight", mWeightSymptomField);
        mSymptomCheckBoxMap.put("head_neck", mHeadSymptomSymptomField);
        mSymptomCheckBoxMap.put("throat", mThroatSymptomField);
        mSymptomCheckBoxMap.put("back", mBackSymptomField);
        mSymptomCheckBoxMap.put("bowel", mBowelSymptomField);
        mSymptomCheckBoxMap.put("energy", mEnergyLevelSymptomField);
        mSymptomCheckBoxMap.put("ears", mEarsSymptomField);
        mSymptomCheckBoxMap.put("lungs", mLungsSymptomField);
        mSymptomCheckBoxMap.put("intestinal", mIntestinalSymptomField);
        mSymptomCheckBoxMap.put("circulation", mCirculationSymptomField);
        mSymptomCheckBoxMap.put("sleep", mAbilitySleepSymptomField);
        // symptoms is iterated directly, so the record must carry a non-null list; keys with no
        // checkbox are skipped by the null check.
        for (String symptom : mHealthHistory.symptoms) {
            CheckBox chBox = mSymptomCheckBoxMap.get(symptom);
            if (chBox != null) {
                chBox.setChecked(true);
            }
        }
    }

    /**
     * Adds one prefilled row per stored allergy, then blank rows until there are three. For
     * example one allergy gives one filled and two blank rows; four allergies give four rows and
     * no blanks.
     */
    private void fillAllergiesList() {
        LayoutInflater layoutInflater = getLayoutInflater();
        View row;
        EditText drugNameField;
        EditText reactionField;
        // Counts filled rows so the padding loop below continues from there.
        int i = 0;
        for (AllergyInfoVO allergyInfo : mHealthHistory.allergies) {
            row = layoutInflater.inflate(R.layout.item_edit_allergy_list, mAllergiesList, false);
            drugNameField = (EditText) row.findViewById(R.id.drugNameField);
            reactionField = (EditText) row.findViewById(R.id.drugReactionField);

            drugNameField.setText(allergyInfo.name);
            reactionField.setText(allergyInfo.reaction);
            mAllergiesList.addView(row);
            i++;
        }

        int limit = 3;
        // Skipped entirely when the record already has three or more allergies.
        for (; i < limit; i++) {
            row = layoutInflater.inflate(R.layout.item_edit_allergy_list, mAllergiesList, false);
            mAllergiesList.addView(row);
        }
    }

    /**
     * Same pattern as the allergy list, but rows hold name, strength and frequency and are padded
     * to seven; with two stored drugs the second loop adds five blank rows.
     */
    private void fillDrugsList() {
        LayoutInflater layoutInflater = getLayoutInflater();
        View row;
        EditText drugNameField;
        EditText drugStrengthField;
        EditText drugFrequencyField;
        int i = 0;
        for (DrugInfoVO drugInfo : mHealthHistory.drugs) {
            row = layoutInflater.inflate(R.layout.item_edit_drug_list, mDrugsList, false);
            drugNameField = (EditText) row.findViewById(R.id.drugNameField);
            drugStrengthField = (EditText) row.findViewById(R.id.drugStrengthField);
            drugFrequencyField = (EditText) row.findViewById(R.id.drugFrequencyField);

            drugNameField.setText(drugInfo.name);
            drugStrengthField.setText(drugInfo.strength);
            drugFrequencyField.setText(drugInfo.frequency);
            mDrugsList.addView(row);
            i++;
        }

        int limit = 7;
        for (; i < limit; i++) {
            row = layoutInflater.inflate(R.layout.item_edit_drug_list, mDrugsList, false);
            mDrugsList.addView(row);
        }
    }

    private void fillHospitalizationsList() {
        // Hospitalization rows show Reason as the hint of the third field.
        fillCommonHospitalizationsList(mHealthHistory.hospitalizations, mHospitalizationsList, "Reason");
    }

    private void fillSurgeriesList() {
        // Surgery rows reuse the hospitalization layout and VO, with Procedure as the hint.
        fillCommonHospitalizationsList(mHealthHistory.surgeries, mSurgeriesList, "Procedure");
    }

    /**
     * Inflates one row per entry into rootList, then blank rows up to three. The hint is set on
     * filled and blank rows alike, since both use item_edit_hospital_list. Blank rows keep an
     * empty year, which checkHospitalizationYear accepts.
     */
    private void fillCommonHospitalizationsList(List<HospitalizationInfoVO> hospitalizationsList,
            LinearLayout rootList, String hint) {
        LayoutInflater layoutInflater = getLayoutInflater();
        View row;
        EditText yearField;
        EditText hospitalNameField;
        EditText hospitalizationReasonField;
        int i = 0;
        for (HospitalizationInfoVO hospitalizationInfo : hospitalizationsList) {
            row = layoutInflater.inflate(R.layout.item_edit_hospital_list, rootList, false);
            yearField = (EditText) row.findViewById(R.id.yearField);
            hospitalNameField = (EditText) row.findViewById(R.id.hospitalNameField);
            hospitalizationReasonField = (EditText) row.findViewById(R.id.hospitalizationReasonField);

            yearField.setText(hospitalizationInfo.year);
            hospitalNameField.setText(hospitalizationInfo.hospital);
            hospitalizationReasonField.setHint(hint);
            hospitalizationReasonField.setText(hospitalizationInfo.reason);
            rootList.addView(row);
            i++;
        }

        // With no stored entries three blank rows are added; with five stored entries, none.
        int LIMIT = 3;
        for (; i < LIMIT; i++) {
            row = layoutInflater.inflate(R.layout.item_edit_hospital_list, rootList, false);
            hospitalizationReasonField = ((EditText) row.findViewById(R.id.hospitalizationReasonField));
            hospitalizationReasonField.setHint(hint);
            rootList.addView(row);
        }
    }

    private void selectChildhoodIllness() {
        // Registers the six illness keys; the loop below checks the box for each key in the
        // record.
        mIllnessCheckBoxMap.put("measles", mMeaslesField);
        mIllnessCheckBoxMap.put("mumps", mMumpsField);
        mIllnessCheckBoxMap.put("rubella", mRubellaField);
        mIllnessCheckBoxMap.put("chickenpox", mChickenpoxField);
        mIllnessCheckBoxMap.put("rheumatic", mRheumaticField);
        mIllnessCheckBoxMap.put("polio", mPolioField);
        for (String illnessName : mHealthHistory.childHoodIllness) {
            mIllnessCheckBoxMap.get(illnessName).setChecked(true);
            // Checked illnesses are recoloured with gray_menu at load time.
            mIllnessCheckBoxMap.get(illnessName).setTextColor(getResources().getColor(R.color.gray_menu));
        }
    }

    /**
     * Selects the first position whose item equals the capitalized gender; with no match the
     * spinner keeps its current selection. The loop bound uses mGenderField's count, which equals
     * every other gender spinner's because fillGenderSpinner gives them all the same gender_array
     * resource.
     */
    private void setGenderSpinner(String gender, Spinner spinner) {
        for (int i = 0; i < mGenderField.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(StringUtils.capitalize(gender))) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Walks the marital status items looking for the capitalized value. Each non-matching item
     * sets position 1 before the loop moves on, so if the value matches position 3, positions 0 to
     * 2 each select 1 and then 3 is selected; a value matching nothing leaves position 1 selected.
     */
    private void setMaritalStatusSpinner(String maritalStatus) {
        for (int i = 0; i < mMaritalStatusField.getCount(); i++) {
            if (mMaritalStatusField.getItemAtPosition(i).equals(StringUtils.capitalize(maritalStatus))) {
                mMaritalStatusField.setSelection(i);
                break;
            }
            mMaritalStatusField.setSelection(1);
        }
    }

    /**
     * Builds a fresh adapter from gender_array for the given spinner; called for the main gender
     * spinner and for each family row.
     */
    private void fillGenderSpinner(Spinner spinner) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.gender_array, R.layout.blue_simple_spinner_item);

        adapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Same adapter setup as the gender spinner, using marital_status_array for the single marital
     * status spinner.
     */
    private void fillMaritalStatusSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.marital_status_array, R.layout.blue_simple_spinner_item);

        adapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
        mMaritalStatusField.setAdapter(adapter);
    }

    /**
     * Copies the widgets back into mHealthHistory in place, then sends it unless a year check
     * failed. The record is changed even when errors block the request, so a later attempt sends
     * the latest form values.
     */
    private void saveHealthHistory() {
        // Reset first because checkHospitalizationYear only ever sets the flag.
        mHasErrors = false;
        mHealthHistory.name = mFullNameField.getText().toString();
        // Spinner labels are decapitalized, the reverse of the capitalize used when selecting them
        // on load.
        mHealthHistory.gender = StringUtils.decapitalize(mGenderField.getSelectedItem().toString());
        // The birth date is taken as the field text, whichever of the cached value, converted
        // record value or picker output it currently shows.
        mHealthHistory.dateOfBirth = mDateBirthField.getText().toString();
        mHealthHistory.weight = mWeightField.getText().toString();
        mHealthHistory.height = mHeightField.getText().toString();
        mHealthHistory.maritalStatus = StringUtils.decapitalize(mMaritalStatusField.getSelectedItem().toString());
        mHealthHistory.primaryCareDoctorNameAddress = mPrimaryDoctorNameField.getText().toString();
        mHealthHistory.primaryCareDoctorFax = mPrimaryDoctorFaxField.getText().toString();
        mHealthHistory.primaryCareDoctorPhone = mPrimaryDoctorPhoneField.getText().toString();
        saveChildhoodIllness();
        mHealthHistory.tobaccoUsage = mTobaccoUsageField.getText().toString();
        mHealthHistory.tobaccoQuantity = mTobaccoQuantityField.getText().toString();
        mHealthHistory.tobaccoFrequency = mTobaccoFrequencyField.getText().toString();
        mHealthHistory.alcoholUsage = mAlcoholUsageField.getText().toString();
        mHealthHistory.alcoholQuantity = mAlcoholQuantityField.getText().toString();
        mHealthHistory.alcoholFrequency = mAlcoholFrequencyField.getText().toString();
        mHealthHistory.diagnosis = mDiagnosisField.getText().toString();
        // Surgeries and hospitalizations both run checkHospitalizationYear, so an invalid year in
        // either sets mHasErrors.
        saveSurgeriesList();
        saveHospitalizationsList();
        saveDrugsList();
        saveAllergiesList();
        saveSymptomsList();
        mHealthHistory.recentChanges = mRecentChangesField.getText().toString();
        mHealthHistory.otherSymptom = mOtherPainField.getText().toString();
        mHealthHistory.preferredPharmacyName = mPreferredPharmacyNameField.getText().toString();
        mHealthHistory.preferredPharmacyAddress = mPreferredPharmacyAddressField.getText().toString();
        mHealthHistory.preferredPharmacyPhone = mPreferredPharmacyPhoneField.getText().toString();
        saveFamilyHealthHistory();

        if (mHasErrors) {
            // On error only a toast is shown and nothing is sent; the user stays on the form.
            ToastUtils.show(this, "Year should be greater than 1900 and less than 2016");
        } else {
            // The outcome comes back as a WebEvent to handleEvent.
            mWebService.saveHealthHistory(this, mHealthHistory, UserVO.getMe(this).getToken(this));
        }
    }

    /**
     * Rebuilds the list from scratch from the checked boxes; order follows HashMap iteration, not
     * screen order.
     */
    private void saveChildhoodIllness() {
        mHealthHistory.childHoodIllness = new LinkedList<>();
        for (Map.Entry<String, CheckBox> entry : mIllnessCheckBoxMap.entrySet()) {
            if (entry.getValue().isChecked()) {
                mHealthHistory.childHoodIllness.add(entry.getKey());
            }
        }
    }

    /**
     * Builds a new list of sixteen FamilyMemberVO from the rows by index. Kin codes, and genders
     * for parent and grandparent slots, are constants here, while sibling and child genders come
     * from the row spinner text in lower case.
     */
    private void saveFamilyHealthHistory() {
        mHealthHistory.familyMembers = new LinkedList<>();
        FamilyMemberVO familyMemberVO;
        View row;
        Spinner genderField;
        EditText ageField;
        EditText problemField;

        for (int i = 0; i < 16; i++) {
            // Relies on fillFamilyMembersList having added these rows in order as the container's
            // children.
            row = mFamilyMembersList.getChildAt(i);
            familyMemberVO = new FamilyMemberVO();
            // The spinner is looked up for every row but read only for sibling and child slots.
            genderField = (Spinner) row.findViewById(R.id.genderField);
            ageField = (EditText) row.findViewById(R.id.ageField);
            problemField = (EditText) row.findViewById(R.id.healthProblemsField);

            switch (i) {
                case 0:
                    familyMemberVO.kin = "father";
                    familyMemberVO.gender = "m";
                    break;
                case 1:
                    familyMemberVO.kin = "mother";
                    familyMemberVO.gender = "f";
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    familyMemberVO.kin = "sibling";
                    // Lower-cased spinner text, unlike the decapitalize used for the patient's own
                    // gender.
                    familyMemberVO.gender = genderField.getSelectedItem().toString().toLowerCase();
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    familyMemberVO.kin = "child";
                    familyMemberVO.gender = genderField.getSelectedItem().toString().toLowerCase();
                    break;
                case 12:
                    familyMemberVO.kin = "grandmother_m";
                    familyMemberVO.gender = "f";
                    break;
                case 13:
                    familyMemberVO.kin = "grandfather_m";
                    familyMemberVO.gender = "m";
                    break;
                case 14:
                    familyMemberVO.kin = "grandmother_p";
                    familyMemberVO.gender = "f";
                    break;
                case 15:
                    familyMemberVO.kin = "grandfather_p";
                    familyMemberVO.gender = "m";
                    break;
            }

            familyMemberVO.age = ageField.getText().toString();
            familyMemberVO.problem = problemField.getText().toString();
            mHealthHistory.familyMembers.add(familyMemberVO);
        }
    }

    private void saveSymptomsList() {
        // Stores the checked symptom keys. The list order follows HashMap iteration, not the
        // on-screen order.
        mHealthHistory.symptoms = new LinkedList<>();
        for (Map.Entry<String, CheckBox> entry : mSymptomCheckBoxMap.entrySet()) {
            if (entry.getValue().isChecked()) {
                mHealthHistory.symptoms.add(entry.getKey());
            }
        }
    }

    /**
     * Turns every allergy row into a VO, blank padding rows included, so three untouched padding
     * rows become three AllergyInfoVO with empty name and reaction.
     */
    private void saveAllergiesList() {
        mHealthHistory.allergies = new LinkedList<>();
        View row;
        EditText drugNameField;
        EditText reactionField;
        AllergyInfoVO allergyInfoVO;
        for (int i = 0; i < mAllergiesList.getChildCount(); i++) {
            row = mAllergiesList.getChildAt(i);
            drugNameField = (EditText) row.findViewById(R.id.drugNameField);
            reactionField = (EditText) row.findViewById(R.id.drugReactionField);
            allergyInfoVO = new AllergyInfoVO();

            allergyInfoVO.name = drugNameField.getText().toString();
            allergyInfoVO.reaction = reactionField.getText().toString();
            mHealthHistory.allergies.add(allergyInfoVO);
        }
    }

    /**
     * Same as allergies: one DrugInfoVO per row, so an untouched seven-row form yields seven
     * entries with empty strings.
     */
    private void saveDrugsList() {
        mHealthHistory.drugs = new LinkedList<>();
        View row;
        EditText drugNameField;
        EditText drugStrengthField;
        EditText drugFrequencyField;
        DrugInfoVO drugInfoVO;
        for (int i = 0; i < mDrugsList.getChildCount(); i++) {
            row = mDrugsList.getChildAt(i);
            drugNameField = (EditText) row.findViewById(R.id.drugNameField);
            drugStrengthField = (EditText) row.findViewById(R.id.drugStrengthField);
            drugFrequencyField = (EditText) row.findViewById(R.id.drugFrequencyField);
            drugInfoVO = new DrugInfoVO();

            drugInfoVO.name = drugNameField.getText().toString();
            drugInfoVO.strength = drugStrengthField.getText().toString();
            drugInfoVO.frequency = drugFrequencyField.getText().toString();
            mHealthHistory.drugs.add(drugInfoVO);
        }
    }

    /**
     * Reads each hospitalization row into a new list and checks its year before adding it; a row
     * is added whether or not its year passes.
     */
    private void saveHospitalizationsList() {
        mHealthHistory.hospitalizations = new LinkedList<>();
        View row;
        EditText yearField;
        EditText hospitalNameField;
        EditText hospitalizationReasonField;
        HospitalizationInfoVO hospitalizationInfoVO;
        for (int i = 0; i < mHospitalizationsList.getChildCount(); i++) {
            row = mHospitalizationsList.getChildAt(i);
            yearField = (EditText) row.findViewById(R.id.yearField);
            hospitalNameField = (EditText) row.findViewById(R.id.hospitalNameField);
            hospitalizationReasonField = ((EditText) row.findViewById(R.id.hospitalizationReasonField));
            hospitalizationInfoVO = new HospitalizationInfoVO();

            hospitalizationInfoVO.year = yearField.getText().toString();
            hospitalizationInfoVO.hospital = hospitalNameField.getText().toString();
            hospitalizationInfoVO.reason = hospitalizationReasonField.getText().toString();
            checkHospitalizationYear(hospitalizationInfoVO);
            mHealthHistory.hospitalizations.add(hospitalizationInfoVO);
        }
    }

    /**
     * An empty year is allowed. A non-numeric year, or one outside 1900 to the current year
     * inclusive, sets mHasErrors. The |= keeps an earlier error, so one bad row in either surgeries
     * or hospitalizations blocks the whole save. For example, 1899 and next year fail, while 1900
     * and this year pass.
     */
    private void checkHospitalizationYear(HospitalizationInfoVO hospitalizationInfoVO) {
        try {
            if (!TextUtils.isEmpty(hospitalizationInfoVO.year)) {
                int year = Integer.valueOf(hospitalizationInfoVO.year);
                mHasErrors |= year < 1900 || year > Calendar.getInstance().get(Calendar.YEAR);
            }
        } catch (NumberFormatException e) {
            mHasErrors = true;
        }
    }

    /**
     * Mirror of saveHospitalizationsList for the surgeries container; both share the year check
     * and the mHasErrors flag.
     */
    private void saveSurgeriesList() {
        mHealthHistory.surgeries = new LinkedList<>();
        View row;
        EditText yearField;
        EditText hospitalNameField;
        EditText surgeryReasonField;
        HospitalizationInfoVO hospitalizationInfoVO;
        for (int i = 0; i < mSurgeriesList.getChildCount(); i++) {
            row = mSurgeriesList.getChildAt(i);
            yearField = (EditText) row.findViewById(R.id.yearField);
            hospitalNameField = (EditText) row.findViewById(R.id.hospitalNameField);
            surgeryReasonField = ((EditText) row.findViewById(R.id.hospitalizationReasonField));
            hospitalizationInfoVO = new HospitalizationInfoVO();

            hospitalizationInfoVO.year = yearField.getText().toString();
            hospitalizationInfoVO.hospital = hospitalNameField.getText().toString();
            hospitalizationInfoVO.reason = surgeryReasonField.getText().toString();
            checkHospitalizationYear(hospitalizationInfoVO);
            mHealthHistory.surgeries.add(hospitalizationInfoVO);
        }
    }

    /**
     * Fills an empty list with sixteen default entries in the slot order used by
     * fillFamilyMembersList and saveFamilyHealthHistory, with empty genders for siblings and
     * children. A non-empty list is left unchanged.
     */
    private void prepareFamilyHealthHistory (List<FamilyMemberVO> familyMembers) {
        if (familyMembers.size() == 0) {
            FamilyMemberVO father = new FamilyMemberVO("father", "m");
            FamilyMemberVO mother = new FamilyMemberVO("mother", "f");
            FamilyMemberVO sibling1 = new FamilyMemberVO("sibling", "");
            FamilyMemberVO sibling2 = new FamilyMemberVO("sibling", "");
            FamilyMemberVO sibling3 = new FamilyMemberVO("sibling", "");
            FamilyMemberVO sibling4 = new FamilyMemberVO("sibling", "");
            FamilyMemberVO sibling5 = new FamilyMemberVO("sibling", "");
            FamilyMemberVO sibling6 = new FamilyMemberVO("sibling", "");
            FamilyMemberVO child1 = new FamilyMemberVO("child", "");
            FamilyMemberVO child2 = new FamilyMemberVO("child", "");
            FamilyMemberVO child3 = new FamilyMemberVO("child", "");
            FamilyMemberVO child4 = new FamilyMemberVO("child", "");
            FamilyMemberVO gm_m = new FamilyMemberVO("grandmother_m", "f");
            FamilyMemberVO gf_m = new FamilyMemberVO("grandfather_m", "m");
            FamilyMemberVO gm_p = new FamilyMemberVO("grandmother_p", "f");
            FamilyMemberVO gf_p = new FamilyMemberVO("grandfather_p", "m");
            familyMembers.add(father);
            familyMembers.add(mother);
            familyMembers.add(sibling1);
            familyMembers.add(sibling2);
            familyMembers.add(sibling3);
            familyMembers.add(sibling4);
            familyMembers.add(sibling5);
            familyMembers.add(sibling6);
            familyMembers.add(child1);
            familyMembers.add(child2);
            familyMembers.add(child3);
            familyMembers.add(child4);
            familyMembers.add(gm_m);
            familyMembers.add(gf_m);
            familyMembers.add(gm_p);
            familyMembers.add(gf_p);
        }
    }

    // Datepicker

    private void showDatePicker() {
        DatePickerFragment date = new DatePickerFragment();
        Calendar calendar = Calendar.getInstance();
        Bundle args = new Bundle();
        UserVO.getMe(this);
        // The cached birth date is split on slashes as month/day/year; for example 03/15/1980
        // gives year 1980, month 2 after the zero-based shift below, and day 15.
        String[] parsedDate = UserVO.patient.birthDate.split("/");

        if (!mDateSelected) {
            args.putInt("year", Integer.valueOf(parsedDate[2]));
            args.putInt("month", Integer.valueOf(parsedDate[0]) - 1);
            args.putInt("day", Integer.valueOf(parsedDate[1]));
        } else {
             // After a pick, the stored month is already zero-based from onDateSet, so it is
             // passed without the minus one.
             args.putInt("year", Integer.valueOf(mTmpYear));
             args.putInt("month", Integer.valueOf(mTmpMonth));
             args.putInt("day", Integer.valueOf(mTmpDay));
        }
        date.setArguments(args);
        // The limit is now in milliseconds, so future birth dates cannot be picked.
        date.setMaxDate(calendar.getTime().getTime());

        // onDateSetListener receives the chosen date.
        date.setCallBack(onDateSetListener);
        date.show(getFragmentManager(), "Date Picker Tag");
    }

    /**
     * Writes the picked date into the birth date field and remembers it for the next time the
     * picker opens.
     */
    DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() 
    {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // DatePicker months are zero-based, so one is added for display; picking March arrives
            // as month 2 and is formatted as 3.
            mDateBirthField.setText(DateUtils.getString(year, month + 1, day));
            mTmpDay = String.valueOf(day);
            // Stored without the plus one so showDatePicker can pass it straight back.
            mTmpMonth = String.valueOf(month);
            mTmpYear = String.valueOf(year);
            mDateSelected = true;
        }
    };

    /**
     * Opens the screen with an empty HealthHistoryVO and the return-to-providers flag only if the
     * preference flag is set, then clears the flag so later calls do nothing until
     * setShouldStart(context, true) runs again.
     */
    public static void startOnceFrom(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(EDIT_HEALTH_HISTORY_START,
                Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean(KEY_SHOULD_START, false)) {
            final Intent intent = new Intent(context, EditHealthHistoryActivity.class);
            intent.putExtra(EXTRA_PATIENT_HEALTH_HISTORY, new HealthHistoryVO());
            intent.putExtra(EXTRA_RETURN_TO_PROVIDERS_LIST, true);
            context.startActivity(intent);

            // apply writes to disk asynchronously but updates the in-memory value at once, so an
            // immediate second call already reads false.
            sharedPreferences.edit().putBoolean(KEY_SHOULD_START, false).apply();
        }
    }

    /**
     * Sets or clears the one-shot flag read by startOnceFrom.
     */
    public static void setShouldStart(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(EDIT_HEALTH_HISTORY_START,
                Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(KEY_SHOULD_START, value).apply();
    }
}
