/*
 * Shows the signed-in patient's settings screen: name, plan, expiry, timezone, avatar, a build
 * label and a jingle on/off switch, plus rows that open profile, health history, plan change,
 * password change and logout. On each resume it registers with the shared WebService, asks it for
 * fresh patient info and fills the views at once from the cached patient. When the
 * "patientInfoReceived" event arrives, the parsed result replaces the cached patient and the views
 * are filled again. The fragment stops listening on pause.
 */
package com.lorvelin.android.myoncalldoc.fragments.patient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.LoginActivity;
import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.InfoActivity;
import com.lorvelin.android.myoncalldoc.activities.info.HealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.activities.info.ProfileActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.ChangePlanActivity;
import com.lorvelin.android.myoncalldoc.fragments.utils.ChangeAvatarDialogFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.constants.Preference;
import com.lorvelin.android.myoncalldoc.model.constants.RegistrationConstants;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.PatientVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.AuthService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;
import com.lorvelin.android.myoncalldoc.views.DialogManager;

public class SettingsFragment extends Fragment implements IObserver {

    /**
     * Shared singleton; this fragment is one of its observers only between onResume and onPause.
     */
    private WebService mWebService = WebService.getInstance();
    private TextView mFullNameField;
    private TextView mPlanTypeField;
    private TextView mExpirationField;
    private ImageView mAvatarView;
    private TextView mVersionField;
    private TextView mTimezoneField;
    private SwitchCompat mJingleSwitch;
    /**
     * Root inflated in onCreateView; every findViewById here searches inside it.
     */
    private View view;
    /**
     * Set by getViewFromLayout. It lets handleEvent bind the views itself if they were not bound
     * yet.
     */
    private boolean mViewsInitialized;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the host never calls onCreateOptionsMenu or onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.fragment_patient_settings, container, false);
        getViewFromLayout();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only this screen's actions are
        // shown.
        menu.clear();
        inflater.inflate(R.menu.menu_settings_patient, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the info action is handled here; any other item falls through to the default
        // handling.
        if (item.getItemId() == R.id.actionInfo) {
            startInfoActivity();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the request is sent means this fragment is already listening when the
        // reply is dispatched.
        mWebService.registerObserver(this);
        mWebService.requestPatientInfoByToken(getActivity(), UserVO.getMe(getActivity()).getToken(getActivity()));
        // Fills from the patient cached now, so the screen is not blank while the request is in
        // flight. With no cached patient, nothing is filled yet.
        fillViewWithData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops events from reaching a paused fragment. onResume registers again and sends a new
        // request.
        mWebService.removeObserver(this);
    }

    @Override
    public void handleEvent(Event e) {
        if (e instanceof WebEvent) {
            WebEvent event = (WebEvent) e;
            if (event.code.equals("patientInfoReceived")) {
                // The parser gets the current patient as well as the JSON. Whatever it returns
                // becomes the cached patient that fillViewWithData reads.
                UserVO.getMe(getActivity()).patient = JSONParser.parsePatientInfo(event.data, UserVO.getMe(getActivity()).patient);
                if (!mViewsInitialized) {
                    getViewFromLayout();
                }
                fillViewWithData();
            }
        }
    }

    /**
     * Binds every view field once from the inflated root and marks them bound. The row layouts are
     * looked up separately when click handlers are attached.
     */
    private void getViewFromLayout() {
        mTimezoneField = (TextView) view.findViewById(R.id.timezoneField);
        mFullNameField = (TextView) view.findViewById(R.id.fullNameField);
        mExpirationField = (TextView) view.findViewById(R.id.remainingDaysField);
        mPlanTypeField = (TextView) view.findViewById(R.id.currentPlanTypeField);
        mAvatarView = (ImageView) view.findViewById(R.id.avatarView);
        mJingleSwitch = (SwitchCompat) view.findViewById(R.id.jingleSwitch);
        mVersionField = (TextView) view.findViewById(R.id.buildVersionField);
        mViewsInitialized = true;
    }

    /**
     * Attaches one handler per settings row. Calling it again replaces the earlier handlers,
     * because each view keeps a single click listener.
     */
    private void setLayoutOnClickListeners() {
        LinearLayout profileLayout = (LinearLayout) view.findViewById(R.id.profileLayout);
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProfileActivity();
            }
        });
        LinearLayout healthHistoryLayout = (LinearLayout) view.findViewById(R.id.healthHistoryLayout);
        healthHistoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startHealthHistoryActivity();
            }
        });
        LinearLayout planChangeLayout = (LinearLayout) view.findViewById(R.id.planChangeLayout);
        planChangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChangePlanActivity();
            }
        });
        LinearLayout passwordChangeLayout = (LinearLayout) view.findViewById(R.id.changePasswordLayout);
        passwordChangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
        LinearLayout logoutLayout = (LinearLayout) view.findViewById(R.id.logoutLayout);
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order matters: the session is cleared first, then the host activity is
                // finished so back cannot return to it, and then the login screen opens.
                AuthService.logout(getActivity());
                getActivity().finish();
                startLoginActivity();
            }
        });
    }

    private void startInfoActivity() {
        Intent intent = new Intent(getActivity(), InfoActivity.class);
        startActivity(intent);
    }

    private void startProfileActivity() {
        Intent startPatientProfile = new Intent(getActivity(), ProfileActivity.class);
        startActivity(startPatientProfile);
    }

    private void startLoginActivity() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    private void startHealthHistoryActivity() {
        Intent intent = new Intent(getActivity(), HealthHistoryActivity.class);
        // Passes the health-history screen the cached patient's id, history flag and photo URL.
        // This only runs from a row click, and the rows get handlers only once a patient is
        // cached.
        intent.putExtra("patientID", Integer.valueOf(UserVO.getMe(getActivity()).patient.id));
        intent.putExtra("hasHistory", UserVO.getMe(getActivity()).patient.hasHealthHistory);
        intent.putExtra("avatarUrl", UserVO.getMe(getActivity()).patient.photoURL);
        startActivity(intent);
    }

    private void changePassword() {
        DialogManager.showChangePasswordDialog(getActivity());
    }

    private void startChangePlanActivity() {
        Intent intent = new Intent(getActivity(), ChangePlanActivity.class);
        startActivity(intent);
    }

    /**
     * Does nothing while no patient is cached, which also leaves the row click handlers
     * unattached.
     */
    private void fillViewWithData() {
        PatientVO patient = UserVO.getMe(getActivity()).patient;
        if (patient != null) {
            // A path saved by the avatar dialog takes precedence: that local file is decoded and
            // shown. Otherwise the photo URL is loaded through WebService.
            if (ChangeAvatarDialogFragment.savedAvatarPath == null) {
                mWebService.loadImageToImageView(getActivity(),
                        patient.photoURL, mAvatarView);
            } else {
                mAvatarView.setImageBitmap(BitmapFactory.decodeFile(ChangeAvatarDialogFragment.savedAvatarPath));
            }
            // The salutation is capitalized and passed through withDot, then the first and last
            // names are appended with single spaces.
            mFullNameField.setText(StringUtils.withDot(StringUtils.capitalize(patient.salutation)) +
                    " " + patient.firstName + " " + patient.lastName);
            int plan = patient.plan;
            String planString;
            // Only the monthly and yearly constants have their own labels. Every other plan value,
            // including unknown ones, is shown as group.
            if (plan == RegistrationConstants.MONTHLY_PLAN) {
                planString = getString(R.string.monthly);
            } else if (plan == RegistrationConstants.YEARLY_PLAN) {
                planString = getString(R.string.yearly);
            } else {
                planString = getString(R.string.group);
            }
            mPlanTypeField.setText(planString);
            mTimezoneField.setText("Timezone: " + patient.timezone);
            mExpirationField.setText(patient.expirationDate);
            final SharedPreferences preferences = getActivity().getSharedPreferences(Preference.AUDIO, Context.MODE_PRIVATE);
            // A missing value falls back to the empty default, which is not "1", so the switch
            // starts on.
            String audioParameter = preferences.getString(Preference.AUDIO_OFF, "");
            // "1" means the jingle is turned off, "0" means on
            mJingleSwitch.setChecked(!audioParameter.equals("1"));
            // The listener is attached after setChecked so the initial state is not written back.
            // Each later toggle stores "0" when on and "1" when off, and the next fill reads that
            // value.
            mJingleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mJingleSwitch.isChecked()) {
                        preferences.edit().putString(Preference.AUDIO_OFF, "0").apply();
                    } else {
                        preferences.edit().putString(Preference.AUDIO_OFF, "1").apply();
                    }
                }
            });
            mVersionField.setText("Build 3.0.10 (10)");
            // Row handlers are attached here rather than in onCreateView, so they wait until a
            // patient is cached.
            setLayoutOnClickListeners();
        }
    }
}
