/*
 * Lets a patient book a consultation with one provider, whose id arrives as an intent extra.
 * Picking a date asks the web service for that day's slots. The reply comes back through
 * handleEvent, which parses it into the provider record and rebuilds the time spinner from its
 * first slot map, dropping today's slots whose start has passed. A slot picked in the spinner is
 * copied into the time text field, which isValid and saveUserInput read when Send is tapped. A
 * valid form becomes a BookConsultationVO shown in a confirmation dialog, and web events reach
 * handleEvent only between onResume and onPause, while the activity is registered as an observer.
 */
package com.lorvelin.android.myoncalldoc.activities.patient;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.fragments.patient.BookProviderDialogFragment;
import com.lorvelin.android.myoncalldoc.fragments.utils.DatePickerFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.Providers;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.BookConsultationVO;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.AuthService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ArrayUtils;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.utils.ViewUtils;
import com.lorvelin.android.myoncalldoc.views.adapters.TextViewCustomSpinnerAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class BookConsultationActivity extends BaseToolbarActivity implements IObserver {

    /**
     * Intent extra key under which callers pass the provider id as a string.
     */
    public final static String EXTRA_MESSAGE =
            "com.lorvelin.android.myoncalldoc.activities.patient.BookConsultationActivity";

    /**
     * Concatenating the empty string with the Class object yields the Class's toString, which is
     * "class " followed by the full class name.
     */
    private static final String TAG = "" + BookConsultationActivity.class;

    private TextView mDateField;
    private EditText mReasonField;
    private ProviderVO mProvider;
    /**
     * Chosen date as built by DateUtils.getString; it is sent with the slot request and stored in
     * the booking.
     */
    private String mSelectedDate;
    private Spinner mChooseTimeSpinner;
    private RadioButton mAudioRadioButton;
    /**
     * Holds the chosen time text, and empty means no time is picked; it also shows the
     * not-available message when a picked day has no slots left.
     */
    private TextView mTimeField;
    private RelativeLayout mTimeLayout;
    private TextView mChooseDateField;
    private WebService mWebService = WebService.getInstance();
    /**
     * Day of week of the picked date, 0 for Sunday to 6 for Saturday; it stays -1 until a date is
     * picked, so the code uses it as the test for whether a date is chosen.
     */
    private int mSelectedDay = -1;
    private int mSelectedMonthDay;
    /**
     * Zero-based month as Calendar returns it, so January is 0.
     */
    private int mSelectedMonth;
    private int mSelectedYear;
    private BookConsultationVO mBookConsultationVO;
    /**
     * Placeholder text from R.string.time; it is the spinner's only entry when there is nothing to
     * choose, and isValid treats it as no time chosen.
     */
    private String mDefaultChooseTimeSpinnerValue;
    /**
     * False only after a picked day turned out to have no slots left; fillChooseTimeSpinner sets
     * it and isValid reads it.
     */
    private boolean mAvailable;

    private void getViewFromLayout() {
        mChooseDateField = (TextView) findViewById(R.id.chooseDateField);
        mDateField = (TextView) findViewById(R.id.dateFieldSelected);
        mChooseTimeSpinner = (Spinner) findViewById(R.id.chooseTimeSpinner);
        mTimeField = (TextView) findViewById(R.id.timeFieldSelected);
        mTimeLayout = (RelativeLayout) findViewById(R.id.timeLayout);
        mReasonField = (EditText) findViewById(R.id.reasonField);
        mAudioRadioButton = (RadioButton) findViewById(R.id.audioRadioButton);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here, before onResume runs fillChooseTimeSpinner, which needs the placeholder text.
        mDefaultChooseTimeSpinnerValue = getText(R.string.time).toString();
        Intent intent = getIntent();
        String providerId = intent.getStringExtra(BookConsultationActivity.EXTRA_MESSAGE);
        mProvider = Providers.getProviderById(providerId, this);
        // A provider not in the cache starts as a record holding only its id.
        if (mProvider == null) {
            mProvider = new ProviderVO();
            mProvider.id = providerId;
        }
        // Full provider info is requested for a provider that lacks it. The reply is handled as
        // "providerInfoReceived".
        if (!mProvider.withFullInfo) {
            // A logged-out user gets the plain request; a logged-in user sends the stored token.
            if (!AuthService.isLoggedIn(this)) {
                mWebService.requestProviderInfo(this, providerId);
            } else {
                mWebService.requestProviderInfoByToken(this,
                        UserVO.getMe(this).getToken(this),
                        providerId);
            }
        }
        // The views are bound here, before onResume's fillChooseTimeSpinner touches the spinner
        // and the time field.
        getViewFromLayout();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_book_consultation;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.book_consultation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;

        switch (id) {
            // The toolbar's home arrow acts as the back button.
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
    public void onPause() {
        // Keeps web events from reaching handleEvent while the screen is not in front.
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        mWebService.registerObserver(this);
        // Rebuilds the spinner on every resume. With no date picked it holds only the placeholder.
        // A chosen time that is still offered is kept.
        fillChooseTimeSpinner();
        super.onResume();
    }

    private void showConfirmDialog() {
        // Does nothing until saveUserInput has built a booking.
        if (mBookConsultationVO == null || mProvider == null) {
            return;
        }

        String tag = "dialog";

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(tag);
        // Any dialog already shown under the same tag is removed in the same transaction, so a
        // repeat tap replaces the earlier confirmation. Adding the transaction to the back stack
        // lets Back dismiss the dialog.
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment =
                BookProviderDialogFragment.newInstance(mProvider, mBookConsultationVO);
        newFragment.show(ft, tag);
    }

    /**
     * Opens the date picker on the last chosen date, or on today if none is chosen; the View
     * argument is not read.
     */
    public void showDatePicker(View v) {
        DatePickerFragment date = new DatePickerFragment();
        // Using Calendar , Get Current Date
        Calendar calender = Calendar.getInstance();
        Bundle args = new Bundle();
        if (mSelectedDay == -1) {
            args.putInt("year", calender.get(Calendar.YEAR));
            args.putInt("month", calender.get(Calendar.MONTH));
            args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
        } else {
            args.putInt("year", mSelectedYear);
            args.putInt("month", mSelectedMonth);
            args.putInt("day", mSelectedMonthDay);
        }

        date.setArguments(args);
        // Passes the current instant as the earliest selectable date.
        date.setMinDate(calender.getTime().getTime());

        /**
         * Set Call back to capture selected date
         */
        date.setCallBack(onDateSetListener);
        date.show(getFragmentManager(), "Date Picker Tag");
    }

    /**
     * Handle date selected by user here
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // DAY_OF_WEEK runs from 1 for Sunday to 7, so a Monday gives 2 - 1 = 1. The result is
            // never -1, which is what marks a date as chosen.
            mSelectedDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            mSelectedMonthDay = calendar.get(Calendar.DAY_OF_MONTH);
            mSelectedMonth = calendar.get(Calendar.MONTH);
            mSelectedYear = calendar.get(Calendar.YEAR);
            // Picker months are zero-based, hence the +1: a pick of 5 March passes month 3.
            mSelectedDate = DateUtils.getString(year, monthOfYear + 1, dayOfMonth);

            // The slots for that day come back as "providerTimeByDayReceived" in handleEvent; the
            // token is read from the stored user.
            mWebService.requestProviderTimeConsultationByDay(BookConsultationActivity.this,
                    UserVO.getMe(BookConsultationActivity.this).getToken(BookConsultationActivity.this),
                    mProvider.id, mSelectedDate);
            mDateField.setText(mSelectedDate);
        }
    };

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;
            if (webEvent.code.equals("providerTimeByDayReceived")) {
                // The parsed slots go into mProvider. The old time is cleared before the spinner
                // is rebuilt, so a slot from another day cannot stay chosen, and the time row is
                // then made visible.
                JSONParser.parseProviderTimeConsultationByDay(webEvent.data, mProvider);
                mTimeField.setText("");
                fillChooseTimeSpinner();
                mTimeLayout.setVisibility(View.VISIBLE);
            } else if (webEvent.code.equals("providerInfoReceived")) {
                // The saved record replaces mProvider, so later reads see the full info.
                mProvider = Providers.saveProviderInfo(webEvent.data, mProvider);
            }
        }
    }

    public void clickSend(View view) {
        // Validation shows its own toasts; only a valid form is turned into a booking and
        // confirmed.
        if (isValid()) {
            saveUserInput();
            showConfirmDialog();
        }
    }

    /**
     * Runs its checks in order and may show more than one toast. Example: once slots are loaded
     * for a picked available day, leaving both the time and the reason empty shows both the
     * choose-time toast and the reason toast.
     */
    private boolean isValid() {
        boolean result = true;

        // An empty time field is read as the placeholder, so it fails the same check as an
        // unpicked spinner.
        String selectedTime = mDefaultChooseTimeSpinnerValue;
        if (mTimeField.getText() != null &&
                mTimeField.getText().toString().length() > 0) {
            selectedTime = mTimeField.getText().toString();
        }

        if (mSelectedDay == -1) {
            ToastUtils.show(this, getResources().getText(R.string.choose_date));
            result = false;
        } else {
            if (selectedTime.equals(mDefaultChooseTimeSpinnerValue)) {
                ToastUtils.show(this, getResources().getText(R.string.choose_time));
                result = false;
            }

            // Without loaded slots the form fails with no toast.
            if (mProvider.consultationTime != null) {
                Map<String, String> consultationTime = null;
                // A missing or empty slot list is caught here and fails the form.
                try {
                    consultationTime = mProvider.consultationTime.get(0);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    result = false;
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    result = false;
                }
                // The chosen time must be one of the display values in the first slot map; any
                // other value fails with no toast.
                if (consultationTime != null &&
                        ArrayUtils.getKeyByValue(consultationTime, selectedTime) == null) {
                    result = false;
                }

                if (ViewUtils.isEditTextEmpty(mReasonField) && mAvailable) {
                    ToastUtils.show(this, getResources().getText(R.string.specify_the_reason));
                    result = false;
                }
                // A day with no slots left fails, whatever else was entered.
                if (!mAvailable) {
                    result = false;
                    ToastUtils.show(this, getResources().getText(R.string.provider_not_available));
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Called only after isValid, which has already read the first slot map.
     */
    private void saveUserInput() {
        mBookConsultationVO = new BookConsultationVO();
        mBookConsultationVO.providerId = mProvider.id;
        mBookConsultationVO.date = mSelectedDate;
        mBookConsultationVO.reason = mReasonField.getText().toString();
        // Any state other than the audio button checked is booked as video.
        mBookConsultationVO.communication = mAudioRadioButton.isChecked() ? "audio" : "video";

        String selectedTime = mTimeField.getText().toString();
        Map<String, String> consultationTime = mProvider.consultationTime.get(0);
        String timeKey = null;
        // timeKey is the map key whose value is the displayed time; it stays null if the text is
        // not a value in the map.
        if (consultationTime.containsValue(selectedTime)) {
            timeKey = ArrayUtils.getKeyByValue(consultationTime, selectedTime);
        }
        mBookConsultationVO.time = selectedTime;
        mBookConsultationVO.timeKey = timeKey;
    }

    /**
     * Builds the spinner's list. It holds the placeholder alone when no date is picked or no slots
     * have loaded, every slot of the first map for a later day, and only the slots not yet started
     * for today.
     */
    private void fillChooseTimeSpinner() {
        List<String> chooseTimeValues;

        if (mSelectedDay == -1 ||
                mProvider == null ||
                !mProvider.withConsultationTime) {
            chooseTimeValues = new ArrayList<>();
            chooseTimeValues.add(0, mDefaultChooseTimeSpinnerValue);
            // With nothing shown as unavailable, the form is not blocked on this ground.
            mAvailable = true;
        } else {
            Map<String, String> consultationTime = mProvider.consultationTime.get(0);
            Calendar calendar = Calendar.getInstance();

            // Whether the picked date is today is judged by the device calendar, while the current
            // hour and minute come from the patient's timezone.
            if (mSelectedMonthDay == calendar.get(Calendar.DAY_OF_MONTH) &&
                    mSelectedMonth == calendar.get(Calendar.MONTH) &&
                    mSelectedYear == calendar.get(Calendar.YEAR)) {

                chooseTimeValues = new ArrayList<>();

                // Europe/Moscow is read as Europe/Minsk
                Calendar etCal;
                if (UserVO.getMe(this).patient.timezone.key.equals("Europe/Moscow")) {
                    TimeZone tz = TimeZone.getTimeZone("Europe/Minsk");
                    etCal = new GregorianCalendar(tz);
                } else {
                    TimeZone tz = TimeZone.getTimeZone(
                            UserVO.getMe(this).patient.timezone.key);
                    etCal = new GregorianCalendar(tz);
                }
                int hours = etCal.get(Calendar.HOUR_OF_DAY);
                int minutes = etCal.get(Calendar.MINUTE);

                Log.d(TAG, "current time:\n" +
                        "hours: " + hours + " minutes: " + minutes +
                        " timezone: " + etCal.getTimeZone().getDisplayName());

                // Start times are parsed as 12-hour clock text with an AM/PM marker; the US locale
                // lets the marker parse whatever the device language.
                SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a", Locale.US);
                try {
                    for (String availableTime: consultationTime.values()) {
                        // Only the part before " - " is the start. Example: at 14:10 in the
                        // patient's zone, "2:30 PM - 3:00 PM" starts at 14:30 and is kept, while
                        // "2:00 PM - 2:30 PM" is dropped; a slot that starts exactly now is
                        // dropped too.
                        String timeBeforeString = availableTime.split(" - ")[0];
                        Date timeBefore = dateFormat.parse(timeBeforeString);
                        Calendar timeBeforeCal = Calendar.getInstance();
                        timeBeforeCal.setTime(timeBefore);
                        Log.d(TAG, "time before: " + timeBeforeCal.get(Calendar.HOUR_OF_DAY) + ":" + timeBeforeCal.get(Calendar.MINUTE));

                        if (hours < timeBeforeCal.get(Calendar.HOUR_OF_DAY)) {
                            Log.d(TAG, "Adding time: " + availableTime);
                            chooseTimeValues.add(availableTime);
                        } else if (hours == timeBeforeCal.get(Calendar.HOUR_OF_DAY)) {
                            if (minutes < timeBeforeCal.get(Calendar.MINUTE)) {
                                Log.d(TAG, "Adding time: " + availableTime);
                                chooseTimeValues.add(availableTime);
                            } else {
                                Log.d(TAG, "Not adding time: " + availableTime);
                            }
                        } else {
                            Log.d(TAG, "Not adding time: " + availableTime);
                        }
                    }
                } catch (ParseException e) {
                    Log.d(TAG, "Exception while parsing consultation book time: " + e.getMessage());
                    // A single unparsable start abandons the filter and offers every slot of the
                    // day.
                    chooseTimeValues = new ArrayList<>(consultationTime.values());
                }
            } else {
                chooseTimeValues = new ArrayList<>(consultationTime.values());
            }

            // With no slot left, the spinner is hidden, the message goes into the time field and
            // the row is made unclickable; isValid will then refuse the form.
            if (chooseTimeValues.size() < 1) {
                mChooseTimeSpinner.setVisibility(View.GONE);
                mTimeField.setText(getResources().getString(R.string.provider_not_available));
                mTimeLayout.setClickable(false);
                mAvailable = false;
            } else {
                mChooseTimeSpinner.setVisibility(View.VISIBLE);
                // A time chosen before a resume stays while it is still offered. New slots for a
                // picked date start with no time.
                if (!chooseTimeValues.contains(mTimeField.getText().toString())) {
                    mTimeField.setText("");
                }
                mTimeLayout.setClickable(true);
                mAvailable = true;
            }
        }

        // Copied into a final local so the listener below can use it.
        final String chooseTimeDefaultValue = mDefaultChooseTimeSpinnerValue;

        // The custom adapter is given the placeholder as its default text.
        final ArrayAdapter<String> dataAdapter = new TextViewCustomSpinnerAdapter<>(this,
                R.layout.text_view_spinner_item,
                chooseTimeValues,
                chooseTimeDefaultValue);
        dataAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        mChooseTimeSpinner.setAdapter(dataAdapter);

        mChooseTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) mChooseTimeSpinner.getItemAtPosition(position);

                // A pick other than the placeholder is copied into mTimeField, the value that
                // validation and saving read. The adapter's default text is then set again and the
                // spinner moved back to its first position.
                if (!item.equals(chooseTimeDefaultValue)) {
                    mTimeField.setText(item);
                    // to set default text after selection in spinner
                    ((TextViewCustomSpinnerAdapter) dataAdapter)
                            .setDefaultText(chooseTimeDefaultValue);
                    mChooseTimeSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Clicking the time row opens the spinner's list, so the whole row acts as the spinner.
     */
    public void onTimeLayoutClick(View v) {
        mChooseTimeSpinner.performClick();
    }
}
