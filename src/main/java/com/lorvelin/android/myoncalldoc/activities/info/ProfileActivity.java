/*
 * Shows the signed-in patient's profile: a full name built from salutation, first and last name,
 * an avatar image, and a list of labelled rows for timezone, phone, email, birth date, a composed
 * address and organizations. onCreate renders at once from the patient already held in
 * UserVO.patient. Each onResume registers with the shared WebService and asks for fresh patient
 * info by token. A "patientInfoReceived" event is parsed into mPatient and the whole view is
 * rebuilt. The observer is removed in onPause, and the edit menu action opens EditProfileActivity.
 */
package com.lorvelin.android.myoncalldoc.activities.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.PatientVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class for displaying patient info.
 * mPatient - patient profile info resource.
 * mFullInfoFields - layout for full info.
 */
public class ProfileActivity extends BaseToolbarActivity implements IObserver {

    /**
     * Patient being shown; taken from UserVO.patient in onCreate and replaced by the parsed result
     * of each patientInfoReceived event.
     */
    private PatientVO mPatient;
    private ImageView mAvatarView;
    private TextView mFullNameField;
    private LinearLayout mFullInfoFields;

    /**
     * Shared singleton; this activity is an observer of it only between onResume and onPause.
     */
    private WebService mWebService = WebService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get views from layout
        getViewsFromLayout();

        // load patient
        UserVO.getMe(this);
        // The view is filled from the cached patient before any network reply arrives. As
        // everywhere in this code, UserVO.getMe(this) is called before the static UserVO.patient
        // is read.
        mPatient = UserVO.patient;


        // populate layout with data
        fillViewWithData();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_patient_info;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_patient_profile, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                // The toolbar home arrow acts exactly like the back button.
                super.onBackPressed();
                break;

            case R.id.actionEditProfile:
                startEditProfileActivity();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        // The observer is registered before the request is sent, so a reply delivered to observers
        // finds this activity listening. Every return to the screen refreshes the data again.
        mWebService.registerObserver(this);
        mWebService.requestPatientInfoByToken(this, UserVO.getMe(this).getToken(this));
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Once removed, replies arriving while paused are not handled. The request made in the
        // next onResume refreshes the view instead.
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void handleEvent(Event event) {
        if(event instanceof WebEvent ) {
            WebEvent webEvent = (WebEvent) event;
            // Other web event codes are ignored by this screen.
            if (webEvent.code.equals("patientInfoReceived")) {
                String resource = webEvent.data;
                UserVO.getMe(this);
                // The parser is given the current UserVO.patient. Its result is assigned only to
                // this activity's mPatient, not back into UserVO.patient.
                mPatient = JSONParser.parsePatientInfo(resource, UserVO.patient);
                fillViewWithData();
            }
        }
    }
    
    /**
     * Start Edit Profile Activity
     */
    private void startEditProfileActivity() {
        Intent editProfileIntent = new Intent(this, EditProfileActivity.class);
        startActivity(editProfileIntent);
    }
    
    // Utils
    private void getViewsFromLayout() {
        mAvatarView = (ImageView) findViewById(R.id.avatarView);
        mFullNameField = (TextView) findViewById(R.id.fullNameField);
        mFullInfoFields = (LinearLayout) findViewById(R.id.fullInfoFields);
    }

    private void fillViewWithData() {
        // The salutation goes through capitalize and then withDot before being joined to the first
        // and last name with single spaces. The names themselves are concatenated as they are.
        String fullName = StringUtils.withDot(StringUtils.capitalize(mPatient.salutation)) + " " + mPatient.firstName + " " + mPatient.lastName;
        mFullNameField.setText(fullName);
        mWebService.loadImageToImageView(this, mPatient.photoURL, mAvatarView);
        fillFullInfoWithData();
    }

    private void fillFullInfoWithData() {
        // Rows are cleared first because this runs in onCreate and again after every refresh.
        // Without it, each refresh would append a second set of rows.
        mFullInfoFields.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();

        // LinkedHashMap keeps insertion order, so rows appear in the order they are put. Keys are
        // the localized labels, so two labels with identical text would collapse into one row.
        Map<String, String> patientInfo = new LinkedHashMap<>();
        patientInfo.put(getText(R.string.timezone).toString(), mPatient.timezone.name);
        patientInfo.put(getText(R.string.mobile_phone).toString(), mPatient.phone);
        patientInfo.put(getText(R.string.email).toString(), mPatient.email);
        patientInfo.put(getText(R.string.birth_date).toString(), mPatient.birthDate);

        // address
        String address = "";

        // The address is built as street part, then city and state, then country, then zip,
        // separated by newlines. With every field set to L1, L2, C, S, N, Z the result is "L1,
        // L2\nC, S\nN\nZ". Without L2 it is "L1\nC, S\nN\nZ".
        if (!TextUtils.isEmpty(mPatient.streetLineOne)) {
            address += mPatient.streetLineOne;
        }

        // The comma goes in only when line one exists. A newline closes the street part whenever
        // either street line is present.
        if (!TextUtils.isEmpty(mPatient.streetLineTwo)) {
            if (!TextUtils.isEmpty(mPatient.streetLineOne))
                address += ", ";
            address += mPatient.streetLineTwo + "\n";
        } else {
            if (!TextUtils.isEmpty(mPatient.streetLineOne))
                address += "\n";
        }

        if (mPatient.city != null && mPatient.city.length() > 0)
            address += mPatient.city;

        // State is skipped when it is null, empty or the "NO_STATE" value. Otherwise it is
        // preceded by ", " only when a city was written.
        if (!(mPatient.state != null
                && mPatient.state.length() > 0
                && !mPatient.state.equals("NO_STATE"))) {
            address += "";
        } else {
            if (mPatient.city != null && mPatient.city.length() > 0)
                address += ", ";

            address += mPatient.state;
        }

        if (mPatient.country != null && mPatient.country.length() > 0)
            address += "\n" + mPatient.country;

        if (mPatient.zipCode != null && mPatient.zipCode.length() > 0)
            address += "\n" + mPatient.zipCode;

        // With every address field empty, the row shows "-" instead of a blank.
        patientInfo.put(getText(R.string.address).toString(), address.length() > 0 ? address: "-");

        patientInfo.put(getText(R.string.organization).toString(), mPatient.organizationsToString());

        for (Map.Entry<String, String> currentEntry: patientInfo.entrySet()) {

            String infoRowTitle = currentEntry.getKey();
            String infoRowContent = currentEntry.getValue();

            // One row view is inflated per map entry and appended to mFullInfoFields, so the rows
            // follow the map's insertion order.
            View infoRowView = inflater.inflate(R.layout.item_info_row, null);
            TextView titleField = (TextView) infoRowView.findViewById(R.id.titleField);
            TextView contentField = (TextView) infoRowView.findViewById(R.id.contentField);
            titleField.setText(infoRowTitle);
            contentField.setText(infoRowContent);
            mFullInfoFields.addView(infoRowView);
        }
    }
}
