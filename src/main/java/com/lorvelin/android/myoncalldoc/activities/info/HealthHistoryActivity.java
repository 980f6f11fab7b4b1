/*
 * Shows one patient's health history fetched from the web service and lets non-provider users open
 * the editor. onCreate reads the patient ID, history flag and avatar URL from the intent, then
 * requests the history and the avatar. The activity observes the web service only between onResume
 * and onPause. When a "healthHistoryReceived" WebEvent arrives, its JSON is parsed into
 * mHealthHistory and fillViewsWithData writes every field and rebuilds each list. An OK result
 * from the editor requests the history again, which sends the same fill path around once more.
 */
package com.lorvelin.android.myoncalldoc.activities.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.fragments.utils.DateConverter;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.AllergyInfoVO;
import com.lorvelin.android.myoncalldoc.model.vo.DrugInfoVO;
import com.lorvelin.android.myoncalldoc.model.vo.HealthHistoryVO;
import com.lorvelin.android.myoncalldoc.model.vo.HospitalizationInfoVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthHistoryActivity extends BaseToolbarActivity implements IObserver {
    /**
     * This request code goes to startActivityForResult, but onActivityResult checks only the
     * result code.
     */
    private static final int EDIT_HEALTH_HISTORY_CODE = 2499;

    private WebService mWebService = WebService.getInstance();
    /**
     * Maps symptom codes to display labels. Codes not listed here get a capitalised form of the
     * code instead.
     */
    private Map<String, String> mSymptomsMap = new HashMap<>();

    /**
     * Stays null until the first history arrives. The edit and family-history actions check it
     * before using it.
     */
    private HealthHistoryVO mHealthHistory;
    private int mPatientId;
    private String mAvatarUrl;
    /**
     * Intent flag saying whether the patient already has a stored history. When it is false, the
     * editor may open before any data loads.
     */
    private boolean mHasHistory;

    private ImageView mAvatarView;
    private TextView mFullNameField,
            mMobilePhoneField,
            mGenderField,
            mBirthDateField,
            mWeightField,
            mHeightField,
            mMaritalStatusField,
            mPrimaryDoctorField,

    mTobaccoUsageField,
            mTobaccoQuantityField,
            mTobaccoFrequencyField,

    mAlcoholUsageField,
            mAlcoholQuantityField,
            mAlcoholFrequencyField,

    mDiagnosisField,
            mSymptomsListField,
            mPreferredPharmacyField;

    private CheckBox mMeaslesField,
            mMumpsField,
            mRubellaField,
            mChickenpoxField,
            mRheumaticField,
            mPolioField;

    private LinearLayout mSurgeriesList,
            mHospitalizationsList,
            mDrugsList,
            mAllergiesList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSymptomsMap();
        getViewsFromLayout();
        // If the intent has no patientID, the ID defaults to 0.
        mPatientId = getIntent().getIntExtra("patientID", 0);
        mHasHistory = getIntent().getBooleanExtra("hasHistory", false);

        mAvatarUrl = getIntent().getStringExtra("avatarUrl");

        // The reply arrives later as a WebEvent through handleEvent, and only while this activity
        // is registered as an observer.
        mWebService.getHealthHistory(this, mPatientId, UserVO.getMe(this).getToken(this));
        mWebService.loadImageToImageView(this, mAvatarUrl, mAvatarView);

        // Asks the system to rebuild the options menu, so onCreateOptionsMenu runs again and
        // applies the provider check.
        invalidateOptionsMenu();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_health_history;
    }

    private void setSymptomsMap() {
        mSymptomsMap.put("chest_heart", "Chest/Heart");
        mSymptomsMap.put("head_neck", "Head/Neck");
        mSymptomsMap.put("energy", "Energy level");
        mSymptomsMap.put("sleep", "Ability to sleep");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_health_history, menu);

        // Providers see the history read-only, because the edit item is hidden for them.
        if (UserVO.getMe(this).isProvider)
            menu.findItem(R.id.actionEditHistory).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                result = true;
                break;
            case R.id.actionEditHistory:
                // Skipped while the patient has a history that hasn't been loaded yet
                if (mHealthHistory != null || !mHasHistory)
                    startEditHistoryActivity();
                // The item counts as handled even when the check above blocks the editor.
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
        // Observation is tied to the foreground. onResume registers the observer again before any
        // reload result is needed.
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        mWebService.registerObserver(this);
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result triggers a fresh fetch whatever the request code. A cancelled edit leaves
        // the shown data as it is.
        if (resultCode == Activity.RESULT_OK) {
            mWebService.getHealthHistory(this, mPatientId, UserVO.getMe(this).getToken(this));
        }
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;
            // WebEvents with other codes are ignored.
            if (webEvent.code.equals("healthHistoryReceived")) {
                mHealthHistory = JSONParser.parseHealthHistory(webEvent.data);

                fillViewsWithData();
            }
        }
    }

    public void onFamilyHistoryClick(View view) {
        if (mHealthHistory != null) {
            Intent intent = new Intent(this, FamilyHealthHistoryActivity.class);
            Bundle extras = new Bundle();
            // The list is copied into an ArrayList because putParcelableArrayList takes that type.
            // FamilyHealthHistoryActivity reads it back under the same key from the Bundle stored
            // at its EXTRA.
            extras.putParcelableArrayList("familyMembersList", new ArrayList<>(mHealthHistory.familyMembers));
            intent.putExtra(FamilyHealthHistoryActivity.EXTRA, extras);
            startActivity(intent);
        }
    }

    /**
     * Looks up every view once in onCreate, so the fill methods can run again after each reload
     * without repeating the lookups.
     */
    private void getViewsFromLayout() {
        // Personal Info
        mAvatarView = (ImageView) findViewById(R.id.avatarView);
        mFullNameField = (TextView) findViewById(R.id.fullNameField);
        mMobilePhoneField = (TextView) findViewById(R.id.mobilePhoneField);
        mGenderField = (TextView) findViewById(R.id.genderContentField);
        mBirthDateField = (TextView) findViewById(R.id.birthDateContentField);
        mWeightField = (TextView) findViewById(R.id.weightContentField);
        mHeightField = (TextView) findViewById(R.id.heightContentField);
        mMaritalStatusField = (TextView) findViewById(R.id.maritalStatusContentField);
        mPrimaryDoctorField = (TextView) findViewById(R.id.primaryDoctorContentField);

        // Childhood Illnesses
        mMeaslesField = (CheckBox) findViewById(R.id.illnessMeaslesField);
        mMumpsField = (CheckBox) findViewById(R.id.illnessMumpsField);
        mRubellaField = (CheckBox) findViewById(R.id.illnessRubellaField);
        mChickenpoxField = (CheckBox) findViewById(R.id.illnessChickenpoxField);
        mRheumaticField = (CheckBox) findViewById(R.id.illnessRheumaticFiverField);
        mPolioField = (CheckBox) findViewById(R.id.illnessPolioField);

        // Social Habits block
        mTobaccoUsageField = (TextView) findViewById(R.id.tobaccoUsageAnswerField);
        mTobaccoQuantityField = (TextView) findViewById(R.id.tobaccoQuantityAnswerField);
        mTobaccoFrequencyField = (TextView) findViewById(R.id.tobaccoFrequencyAnswerField);
        mAlcoholUsageField = (TextView) findViewById(R.id.alcoholUsageAnswerField);
        mAlcoholQuantityField = (TextView) findViewById(R.id.alcoholQuantityAnswerField);
        mAlcoholFrequencyField = (TextView) findViewById(R.id.alcoholFrequencyAnswerField);

        // Medical Issues block
        mDiagnosisField = (TextView) findViewById(R.id.medicalProblemsListContentField);
        mSurgeriesList = (LinearLayout) findViewById(R.id.surgeriesList);
        mHospitalizationsList = (LinearLayout) findViewById(R.id.hospitalizationsList);
        mDrugsList = (LinearLayout) findViewById(R.id.drugsList);
        mAllergiesList = (LinearLayout) findViewById(R.id.allergiesList);
        mSymptomsListField = (TextView) findViewById(R.id.symptomsListField);

        // Preferred pharmacy block
        mPreferredPharmacyField = (TextView) findViewById(R.id.preferredPharmacyContentField);
    }

    private void fillViewsWithData() {
        String doctorAddressBook;

        mFullNameField.setText(mHealthHistory.name);
        mMobilePhoneField.setText(mHealthHistory.mobilePhone);
        mGenderField.setText(StringUtils.capitalize(mHealthHistory.gender));
        mBirthDateField.setText(DateConverter.slashSwapMonthDay(mHealthHistory.dateOfBirth));
        // A null weight or height shows "-"; otherwise a unit is appended. For example, a weight
        // of 180 shows "180 lb".
        mWeightField.setText(mHealthHistory.weight == null ? "-" : mHealthHistory.weight + " lb");
        mHeightField.setText(mHealthHistory.height == null ? "-" : mHealthHistory.height + " ft");
        mMaritalStatusField.setText(StringUtils.capitalize(mHealthHistory.maritalStatus));

        // Builds a multi-line block from whichever doctor fields are non-null, putting a newline
        // after the name and the fax. With the name and phone set and the fax null, the block is
        // "name\nphone". With all three null it becomes "-".
        doctorAddressBook = "";
        if (mHealthHistory.primaryCareDoctorNameAddress != null)
            doctorAddressBook += mHealthHistory.primaryCareDoctorNameAddress + "\n";
        if (mHealthHistory.primaryCareDoctorFax != null)
            doctorAddressBook += mHealthHistory.primaryCareDoctorFax + "\n";
        if (mHealthHistory.primaryCareDoctorPhone != null)
            doctorAddressBook += mHealthHistory.primaryCareDoctorPhone;
        if (doctorAddressBook.equals(""))
            doctorAddressBook = "-";

        mPrimaryDoctorField.setText(doctorAddressBook);

        selectChildhoodIllness();

        mTobaccoUsageField.setText(mHealthHistory.tobaccoUsage);
        mTobaccoQuantityField.setText(mHealthHistory.tobaccoQuantity);
        mTobaccoFrequencyField.setText(mHealthHistory.tobaccoFrequency);
        mAlcoholUsageField.setText(mHealthHistory.alcoholUsage);
        mAlcoholQuantityField.setText(mHealthHistory.alcoholQuantity);
        mAlcoholFrequencyField.setText(mHealthHistory.alcoholFrequency);

        mDiagnosisField.setText(mHealthHistory.diagnosis);
        fillSurgeriesList();
        fillHospitalizationsList();
        fillDrugsList();
        fillAllergiesList();
        fillSymptomsList();

        // The same pattern, using the same variable, builds the pharmacy block from its name,
        // address and phone.
        doctorAddressBook = "";
        if (mHealthHistory.preferredPharmacyName != null)
            doctorAddressBook += mHealthHistory.preferredPharmacyName + "\n";
        if (mHealthHistory.preferredPharmacyAddress != null)
            doctorAddressBook += mHealthHistory.preferredPharmacyAddress + "\n";
        if (mHealthHistory.preferredPharmacyPhone != null)
            doctorAddressBook += mHealthHistory.preferredPharmacyPhone;
        if (doctorAddressBook.equals(""))
            doctorAddressBook = "-";

        mPreferredPharmacyField.setText(doctorAddressBook);
    }

    /**
     * Joins the symptom labels one per line, then appends the recent changes and the other symptom
     * text when they are present.
     */
    private void fillSymptomsList() {
        String symptoms = "";
        String symptomName;

        for (String symptom : mHealthHistory.symptoms) {
            // Known codes use their fixed label. Any other code gets its first letter upper-cased,
            // so "fatigue" becomes "Fatigue".
            if (mSymptomsMap.get(symptom) != null)
                symptomName = mSymptomsMap.get(symptom);
            else
                symptomName = symptom.substring(0, 1)
                        .toUpperCase() + symptom.substring(1);

            symptoms += symptomName + "\n";
        }

        if (mHealthHistory.recentChanges != null)
            symptoms += mHealthHistory.recentChanges + "\n";
        if (mHealthHistory.otherSymptom != null)
            symptoms += mHealthHistory.otherSymptom;

        mSymptomsListField.setText(symptoms);
    }

    private void fillAllergiesList() {
        View view;
        TextView drugNameField, reactionField;
        LayoutInflater inflater;

        // The list is cleared first because this runs again after every reload. Without the clear,
        // rows from earlier loads would pile up.
        mAllergiesList.removeAllViews();

        inflater = getLayoutInflater();
        for (AllergyInfoVO allergyInfo : mHealthHistory.allergies) {
            view = inflater.inflate(R.layout.item_allergy_list, mAllergiesList, false);

            // Add values to views
            drugNameField = (TextView) view.findViewById(R.id.drugNameField);
            reactionField = (TextView) view.findViewById(R.id.drugReactionField);

            drugNameField.setText(allergyInfo.name);
            reactionField.setText(allergyInfo.reaction);

            // Add view to list
            mAllergiesList.addView(view);
        }
    }

    private void fillDrugsList() {
        View view;
        TextView drugNameField, drugFrequencyField, drugStrengthField;
        LayoutInflater inflater;

        mDrugsList.removeAllViews();

        inflater = getLayoutInflater();
        for (DrugInfoVO drugInfo : mHealthHistory.drugs) {
            view = inflater.inflate(R.layout.item_drug_list, mDrugsList, false);

            // Add values to views
            drugNameField = (TextView) view.findViewById(R.id.drugNameField);
            drugStrengthField = (TextView) view.findViewById(R.id.drugStrengthField);
            drugFrequencyField = (TextView) view.findViewById(R.id.drugFrequencyField);

            drugNameField.setText(drugInfo.name);
            drugStrengthField.setText(drugInfo.strength);
            drugFrequencyField.setText(drugInfo.frequency);

            // Add view to list
            mDrugsList.addView(view);
        }
    }

    private void fillHospitalizationsList() {
        fillCommonHospitalizationsList(mHealthHistory.hospitalizations, mHospitalizationsList);
    }

    private void fillSurgeriesList() {
        fillCommonHospitalizationsList(mHealthHistory.surgeries, mSurgeriesList);
    }

    /**
     * Shared by surgeries and hospitalizations, since both hold HospitalizationInfoVO items and
     * use the same row layout. The target container is cleared before it is refilled.
     */
    private void fillCommonHospitalizationsList(List<HospitalizationInfoVO> hospitalizationsList,
                                                LinearLayout rootList) {
        View view;
        TextView yearField, hospitalNameField, hospitalizationReasonField;
        LayoutInflater inflater;

        rootList.removeAllViews();

        inflater = getLayoutInflater();
        for (HospitalizationInfoVO hospitalizationInfo : hospitalizationsList) {
            view = inflater.inflate(R.layout.item_hospital_list, rootList, false);

            // Add values to views
            yearField = (TextView) view.findViewById(R.id.yearField);
            hospitalNameField = (TextView) view.findViewById(R.id.hospitalNameField);
            hospitalizationReasonField = (TextView) view.findViewById(R.id.hospitalizationReasonField);

            yearField.setText(hospitalizationInfo.year);
            hospitalNameField.setText(hospitalizationInfo.hospital);
            hospitalizationReasonField.setText(hospitalizationInfo.reason);

            // Add view to list
            rootList.addView(view);
        }
    }

    private void startEditHistoryActivity() {
        Intent intent = new Intent(this, EditHealthHistoryActivity.class);
        // mHealthHistory can be null here only when mHasHistory is false, because of the menu
        // check. In that case the editor gets an empty HealthHistoryVO to fill in.
        intent.putExtra("patientHealthHistory", (mHealthHistory == null) ? new HealthHistoryVO() : mHealthHistory);
        startActivityForResult(intent, EDIT_HEALTH_HISTORY_CODE);
    }

    private void selectChildhoodIllness() {
        CheckBox checkBox;
        // Maps each illness code in childHoodIllness to its checkbox. Every box is cleared, then
        // every listed illness gets ticked, so an illness removed in the editor shows unticked.
        Map<String, CheckBox> illnessTextViewMap = new HashMap<>();
        illnessTextViewMap.put("measles", mMeaslesField);
        illnessTextViewMap.put("mumps", mMumpsField);
        illnessTextViewMap.put("rubella", mRubellaField);
        illnessTextViewMap.put("chickenpox", mChickenpoxField);
        illnessTextViewMap.put("rheumatic", mRheumaticField);
        illnessTextViewMap.put("polio", mPolioField);

        for (CheckBox box : illnessTextViewMap.values()) {
            box.setChecked(false);
        }
        for (String illnessName : mHealthHistory.childHoodIllness) {
            checkBox = illnessTextViewMap.get(illnessName);
            checkBox.setChecked(true);
        }
    }
}
