/*
 * Lets a patient rate a finished session identified by a chat id from the intent. onCreate
 * requests the session details. handleEvent either fills the date, provider name, time and
 * duration fields from the parsed reply or shows an error toast. The rate button sends the star
 * rating and free text. Both the success reply and the failure reply open the patient main screen
 * and finish this activity, and Back does nothing here.
 */
package com.lorvelin.android.myoncalldoc.activities.patient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.SessionInfoVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RateProviderActivity extends BaseToolbarActivity implements IObserver {

    private SessionInfoVO mSessionInfo;

    private TextView mDateField;
    private TextView mProvidersNameField;
    private TextView mTimeField;
    private TextView mDurationField;
    private RatingBar mRatingBar;
    private EditText mRatingTextField;

    private WebService mWebService = WebService.getInstance();
    private String mChatId;
    /**
     * Intent extra key carrying the chat id that both the session-info and the rating requests
     * use.
     */
    public static final String EXTRA_MESSAGE = "com.lorvelin.android.myoncalldoc.activities.patient.RateProviderActivity.EXTRA_MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        mChatId = intent.getStringExtra(EXTRA_MESSAGE);

        getViewFromLayout();

        // The request is sent in onCreate, but its reply is handled in handleEvent, which receives
        // events only after onResume registers this activity.
        mWebService.requestSessionInfo(this, mChatId, UserVO.getMe(this).getToken(this));

    }

    @Override
    protected int getContentView() {
        return R.layout.activity_rate_provider;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rate, menu);

        return true;
    }

    @Override
    protected void prepareToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * The empty body swallows Back, so the default behaviour of finishing the activity never runs.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onPause() {

        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {

        mWebService.registerObserver(this);
        super.onResume();
    }

    @Override
    public void handleEvent(Event event) {

        if (event instanceof WebEvent) {

            WebEvent webEvent = (WebEvent) event;

            if (webEvent.code.equals("sessionInfoReceived")) {

                mSessionInfo = JSONParser.parseSessionInfo(webEvent.data);

                fillViewWithData();

            } else if (webEvent.code.equals("sessionInfoNotReceived")) {

                ToastUtils.show(this, getText(R.string.wrong_server_response));

            } else if (webEvent.code.equals("sessionRated")) {

                // A rated reply and a not-rated reply lead to the same screen, so a failed rating
                // gives no separate feedback here.
                startMainPatientActivity();

            } else if (webEvent.code.equals("sessionNotRated")) {

                startMainPatientActivity();
            }

        }
    }

    public void rate(View view) {

        String ratingText;

        float rating = mRatingBar.getRating();

        // A RatingBar with no stars selected reports 0, so submission is blocked and the user is
        // prompted instead.
        if (rating == 0) {

            ToastUtils.show(this, getText(R.string.rate_session));
        } else {

            ratingText = mRatingTextField.getText().toString();
            // The float rating is sent as text, so 4 stars becomes "4.0". The comment text may be
            // empty.
            mWebService.rateSession(this, mChatId, String.valueOf(rating), ratingText, UserVO.getMe(this).getToken(this));
        }
    }

    private void startMainPatientActivity() {

        Intent intent = new Intent(this, MainPatientActivity.class);

        startActivity(intent);
        // Finishing here keeps Back on the main screen from returning to this rating form.
        finish();
    }

    private void getViewFromLayout() {

        mDateField = (TextView) findViewById(R.id.dateField);
        mProvidersNameField = (TextView) findViewById(R.id.providerNameField);
        mTimeField = (TextView) findViewById(R.id.timeField);
        mDurationField = (TextView) findViewById(R.id.durationField);
        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
        mRatingTextField = (EditText) findViewById(R.id.ratingTextField);
    }

    private void fillViewWithData() {

        if (mSessionInfo != null) {
            // The server date is parsed in an abbreviated-month, day, comma, year form in the US
            // locale, re-formatted as month/day/year with two-digit month and day, and may then be
            // replaced by DateUtils.maybeTomorrowString.
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            Date date;

            try {
                date = inputDateFormat.parse(DateUtils.getRidOfLastSpaceIfAny(mSessionInfo.date));
                SimpleDateFormat outputDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                String outputDate = DateUtils.maybeTomorrowString(outputDateFormat.format(date), this);
                mDateField.setText(outputDate);
            } catch (ParseException e) {
                e.printStackTrace();
                mDateField.setText(mSessionInfo.date);
            }

            mProvidersNameField.setText(mSessionInfo.providerName);
            mTimeField.setText(mSessionInfo.time);
            mDurationField.setText(mSessionInfo.duration);
        }
    }
}
