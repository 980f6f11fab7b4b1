package com.lorvelin.android.myoncalldoc.activities.provider;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.info.HealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.fragments.utils.DateConverter;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.CallHistoryData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.CallHistoryVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.AuthService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;
import com.lorvelin.android.myoncalldoc.views.RecordedNotesView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This is the activity which represents full info about call.
 * Cached info is shown first and full info is requested from
 * the server when the activity is created.
 * Can store text and recorded notes for call.
 * <p/>
 * Should be started with the ID of the call in {@link #EXTRA_MESSAGE}.
 * <p/>
 * Can react on {@link com.lorvelin.android.myoncalldoc.model.events.WebEvent}.
 */
public class CallHistoryFullInfoActivity extends BaseToolbarActivity implements IObserver {
    /** {@link Bundle} key to get id of call history from {@link Intent} with which this activity was started. */
    public static final String EXTRA_MESSAGE = "com.lorvelin.android.myoncalldoc.activities.provider.CallHistoryFullInfoActivity";
    /** Tag for debugging */
    private static final String TAG = "" + CallHistoryFullInfoActivity.class;
    private final int REQ_CODE_SPEECH_INPUT = 100;
    private WebService mWebService;
    private String mHistoryId;
    private CallHistoryVO mCallHistory;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mFullNameField;
    private ImageView mAvatarView;
    private TextView mDateField;
    private TextView mTimeField;
    private TextView mCallDurationField;
    private RatingBar mRatingBar;
    private TextView mRatingTextField;
    private TextView mTextNotesNameField;
    private EditText mTextNotesField;
    private TextView mAudioNotesNameField;
    private RecordedNotesView mRecordedNotesFields;
    private ProgressDialog mProgressDialog;
    /**
     * This field is {@code true} from the server's report that audio
     * notes were received until the full info that follows it arrives.
     */
    private boolean mFromCallNote;

    /**
     * Obtained in the constructor so the service exists before onCreate runs.
     */
    public CallHistoryFullInfoActivity() {
        mWebService = WebService.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHistoryId = getIntent().getStringExtra(EXTRA_MESSAGE);
        mCallHistory = CallHistoryData.getHistoryById(mHistoryId);
        getViewFromLayout();
        setupRefreshLayout();
        setTextNotesFieldHandlers();

        // No cached entry: a placeholder holding only the id is made, so mCallHistory.id is usable
        // in handleEvent. Fields stay empty until the response arrives.
        if (mCallHistory == null && AuthService.isLoggedIn(this)) {
            mCallHistory = new CallHistoryVO();
            mCallHistory.id = mHistoryId;
            Log.d(TAG, "call history was null, requesting call history full info with id " + mHistoryId);
            mWebService.requestProviderCallHistoryFullInfo(this, mHistoryId, UserVO.getMe(this).getToken(this));
        } else if (mCallHistory != null && (!mCallHistory.withFullInfo && AuthService.isLoggedIn(this) || mCallHistory.withFullInfo)) {
            fillFieldsWithData();
            mWebService.requestProviderCallHistoryFullInfo(this, mCallHistory.id, UserVO.getMe(this).getToken(this));
        }
    }

    /**
     * This method sets up the refresh layout, which sends a request to the server to
     * get full info about call.
     */
    private void setupRefreshLayout() {
        mRefreshLayout.setColorSchemeResources(R.color.primary);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Uses the id from the starting Intent, which equals mCallHistory.id in both
                // onCreate branches.
                mWebService.requestProviderCallHistoryFullInfo(CallHistoryFullInfoActivity.this, mHistoryId, UserVO.getMe(CallHistoryFullInfoActivity.this).getToken(CallHistoryFullInfoActivity.this));
            }
        });
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_call_history_full_info;
    }

    @Override
    public void onPause() {
        mWebService.removeObserver(this);
        // Called on every pause, so the recorded notes view is stopped whenever the activity
        // leaves the foreground.
        mRecordedNotesFields.stopAll();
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
        getMenuInflater().inflate(R.menu.call_history_full_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void handleEvent(Event event) {
        WebEvent webEvent;
        if (event instanceof WebEvent) {
            webEvent = (WebEvent) event;
            if (webEvent.code.equals("providerCallHistoryFullInfoReceived")) {
                // Stops the swipe indicator for every response, whether the request came from a
                // swipe or from code.
                mRefreshLayout.setRefreshing(false);
                // Replaces the current object, placeholder or cached, with the saved full info for
                // the same id.
                mCallHistory = CallHistoryData.saveCallHistoryFullInfo(webEvent.data, mCallHistory.id);
                fillFieldsWithData();
                // mFromCallNote is set when an audio upload is received and cleared here, so only
                // the response that follows it dismisses the dialog and allows another recording.
                if (mFromCallNote) {
                    mFromCallNote = false;
                    mProgressDialog.dismiss();
                    mRecordedNotesFields.canRecordAnother = true;
                }
            } else if (webEvent.code.equals("audioNotesReceived")) {
                // Full info is requested again so the new audio URL is loaded before the upload
                // dialog closes.
                mWebService.requestProviderCallHistoryFullInfo(this, mCallHistory.id, UserVO.getMe(this).getToken(this));
                mFromCallNote = true;
            }
        }
    }

    /**
     * Handle result from recognize speech activity.
     * Put the first match to {@link #mTextNotesField}.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first match is used, and a space is added only when the field
                    // already has text. For example, "abc" plus "def" gives "abc def".
                    if (!result.isEmpty())
                        mTextNotesField.append((TextUtils.isEmpty(mTextNotesField.getText()) ? "" : " ") + result.get(0));
                }
                break;
        }
    }

    public void onViewHealthHistoryButtonClick(View view) {
        // The placeholder made in onCreate has no patient id until the full info arrives.
        if (mCallHistory.patientId == null) {
            return;
        }
        Intent intent = new Intent(this, HealthHistoryActivity.class);
        // Integer.valueOf throws NumberFormatException if patientId is not numeric.
        intent.putExtra("patientID", Integer.valueOf(mCallHistory.patientId));
        intent.putExtra("avatarUrl", mCallHistory.photoURL);
        startActivity(intent);
    }

    /**
     * Methods which initialize views from layout.
     */
    private void getViewFromLayout() {
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        mFullNameField = (TextView) findViewById(R.id.fullNameField);
        mAvatarView = (ImageView) findViewById(R.id.avatarView);
        mDateField = (TextView) findViewById(R.id.dateField);
        mTimeField = (TextView) findViewById(R.id.timeField);
        mCallDurationField = (TextView) findViewById(R.id.callDurationField);
        mRatingTextField = (TextView) findViewById(R.id.ratingTextField);
        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
        mTextNotesNameField = (TextView) findViewById(R.id.textNoteName);
        mTextNotesField = (EditText) findViewById(R.id.textNoteField);
        mAudioNotesNameField = (TextView) findViewById(R.id.audioNoteName);
        mRecordedNotesFields = (RecordedNotesView) findViewById(R.id.recordedNotesFields);
        // This dialog is shared with the recorded notes view and dismissed in handleEvent after
        // the refreshed info arrives.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.audio_upload_title);
        mProgressDialog.setMessage(getResources().getString(R.string.audio_upload_message));
        mRecordedNotesFields.setProgressDialog(mProgressDialog);
    }

    /**
     * Fill field with data in {@link #mCallHistory}.
     */
    private void fillFieldsWithData() {
        mFullNameField.setText(StringUtils.withDot(StringUtils.capitalize(mCallHistory.patientSalutation)) + " " + mCallHistory.firstName + " " + mCallHistory.lastName);
        mWebService.loadImageToImageView(this, mCallHistory.photoURL, mAvatarView);
        mDateField.setText(DateUtils.maybeTomorrowString(DateConverter.slashSwapMonthDay(mCallHistory.date), this));
        mTimeField.setText(mCallHistory.time);
        mRecordedNotesFields.setCallHistoryId(mCallHistory.id);
        mCallDurationField.setText(mCallHistory.duration);
        mRatingBar.setRating(mCallHistory.rating);
        // Rating text, text notes and audio are shown only when full info has been loaded; partial
        // cached data fills just the basic fields.
        if (mCallHistory.withFullInfo) {
            mRatingTextField.setText(mCallHistory.ratingText);
            // The TextWatcher is already attached by this point, so this setText also runs
            // saveTextNotes and sends a save request carrying the loaded text.
            mTextNotesField.setText(mCallHistory.textNotes);
            if (mCallHistory.textNotes == null || mCallHistory.textNotes.length() == 0)
                mTextNotesNameField.setTextColor(getResources().getColor(R.color.dark_gray));
            if (mCallHistory.hasAudio) {
                mRecordedNotesFields.setAudioURL(mCallHistory.recordedAudio);
            } else {
                mAudioNotesNameField.setTextColor(getResources().getColor(R.color.dark_gray));
            }
        }
    }

    /**
     * Showing google speech input dialog
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));

        try {
            // Without a speech recognizer installed this throws, and a toast is shown instead.
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Get text from {@link #mTextNotesField} and send request to save it
     * to server.
     */
    private void saveTextNotes() {
        String textNotes = mTextNotesField.getText().toString();
        mWebService.saveProviderCallHistoryTextNotes(this, mCallHistory.id, textNotes, UserVO.getMe(this).getToken(this));
        // The local copy is updated too, so a later fill shows the same text.
        mCallHistory.textNotes = textNotes;
    }

    /**
     * This method initialize onTouchListener, which reacts on touch which were made on
     * speech recognize button on {@link #mTextNotesField}. After that it sets
     * the TextWatcher, which reacts on text in {@link #mTextNotesField} if it's changed
     * and sends request to server.
     */
    private void setTextNotesFieldHandlers() {
        mTextNotesField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable. A release within
                    // its width from the field's right edge counts as a tap on the speech button.
                    if (event.getRawX() >= mTextNotesField.getRight() - mTextNotesField.getCompoundDrawables()[2].getBounds().width()) {
                        promptSpeechInput();
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    // Returning false leaves every other touch to normal EditText handling.
                    result = false;
                }
                return result;
            }
        });
        mTextNotesField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, including each keystroke, sends a separate save request.
                saveTextNotes();
            }
        });
    }
}
