/*
 * Shows a labelled date field that opens a DatePickerFragment when its root layout is tapped, and
 * keeps the chosen date both as display text and as a timestamp that isValid checks.
 * showDatePicker picks the starting date from the user's birth date, from the last date picked, or
 * from a default, and registers onDateSetListener. That listener writes mDateTimestamp, the text
 * and the mTmp fields. setValue fills the same text and timestamp from a month/day/year string, so
 * isValid sees dates that arrive by either path.
 */
package com.lorvelin.android.myoncalldoc.views.forms;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.fragments.utils.DatePickerFragment;
import com.lorvelin.android.myoncalldoc.interfaces.IForm;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;

import java.util.Calendar;
import java.util.List;

public class DateForm extends LinearLayout implements IForm {
    private TextView mHintField;
    private TextView mDateField;
    /**
     * Set only by the picker callback; once it is true, showDatePicker reopens at mTmpYear,
     * mTmpMonth and mTmpDay instead of the birth date.
     */
    private boolean mDateSelected = false;
    /**
     * Zero means no date has been set; isValid treats any other value as a chosen date.
     */
    private float mDateTimestamp = 0;
    private String mHint;
    private boolean mIsRequired;
    private UserVO user;
    /**
     * Last picked date stored as strings, with the month kept zero-based as the picker reports it,
     * so showDatePicker can pass the values straight back.
     */
    private String mTmpYear;
    private String mTmpMonth;
    private String mTmpDay;

    private Context mContext;

    private Drawable originalDrawable;

    public DateForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.form);

        CharSequence s = a.getString(R.styleable.form_hint);
        if (s != null) {
            mHint = s.toString();
        }

        mIsRequired = a.getBoolean(R.styleable.form_required, false);
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View currantView = inflater.inflate(R.layout.form_date, this, true);

        View rootLayout = currantView.findViewById(R.id.rootLayout);
        // The whole root layout is the tap target, not only the text field.
        rootLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(v);
            }
        });

        mHintField = (TextView) currantView.findViewById(R.id.hintField);
        mDateField = (TextView) currantView.findViewById(R.id.dateField);

        originalDrawable = mDateField.getBackground();

        setHint();
    }

    @Override
    public boolean isValid() {
        boolean isValid = true;

        if (mIsRequired) {
            if (mDateTimestamp == 0 ) {
                isValid = false;
            }
        }

        return isValid;
    }

    @Override
    public String getValue() {
        return mDateField.getText().toString();
    }

    @Override
    public void setValue(String value) {
        // Expects month/day/year: for 03/15/1990 the parts give year 1990, day 15 and month 3,
        // which is passed as 2 to match the zero-based month the picker callback uses. The text is
        // set before parsing, so a string with fewer than three parts is still shown; its stack
        // trace is printed and mDateTimestamp keeps its old value. mDateSelected is not changed
        // here.
        if (value != null) {
            try {
                this.mDateField.setText(value);
                String[] date = value.split("/");
                int year = Integer.parseInt(date[2]);
                int month = Integer.parseInt(date[0]);
                int day = Integer.parseInt(date[1]);

                mDateTimestamp = DateUtils.convertDateToTimestamp(year, month - 1, day);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setValue(List<String> value) {

    }

    @Override
    public void setRedBorder() {
        mDateField.setBackgroundResource(R.drawable.rect_red_border);
    }

    @Override
    public void disableRedBorder() {
        mDateField.setBackground(originalDrawable);
    }

    private void setHint() {
        String currantHint = "";

        if (mIsRequired) {
            currantHint += getResources().getText(R.string.asterisk).toString();
        }

        currantHint += mHint;

        mHintField.setText(currantHint);
        mDateField.setHint(mHint);
    }

    public void showDatePicker(View v) {
        DatePickerFragment date = new DatePickerFragment();
        Calendar calender = Calendar.getInstance();
        Bundle args = new Bundle();
        try {
            // A user with neither a provider nor a patient record starts the picker at today.
            if (UserVO.getMe(mContext).provider == null
                    && UserVO.getMe(mContext).patient == null) {

                args.putInt("year", calender.get(Calendar.YEAR));
                args.putInt("month", calender.get(Calendar.MONTH));
                args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
            } else {
                // Before any pick, the user's birth date in month/day/year form is used:
                // 07/04/1985 gives year 1985, zero-based month 6 and day 4. isProvider decides
                // which record's birth date is read, and without a birth date the picker opens
                // thirty years before today.
                if (!mDateSelected) {
                    String[] dobArray = null;
                    if (UserVO.getMe(mContext).isProvider) {
                        if (UserVO.getMe(mContext).provider.birthDate != null) {
                            dobArray = UserVO.getMe(mContext).provider.birthDate.split("/");
                        }
                    } else {
                        if (UserVO.getMe(mContext).patient.birthDate != null) {
                            dobArray = UserVO.getMe(mContext).patient.birthDate.split("/");
                        }
                    }

                    if (dobArray != null) {
                        args.putInt("year", Integer.valueOf(dobArray[2]));
                        args.putInt("month", Integer.valueOf(dobArray[0])-1);
                        args.putInt("day", Integer.valueOf(dobArray[1]));
                    } else {
                        args.putInt("year", calender.get(Calendar.YEAR) - 30);
                        args.putInt("month", calender.get(Calendar.MONTH));
                        args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
                    }
                } else {
                    args.putInt("year", Integer.valueOf(mTmpYear));
                    args.putInt("month", Integer.valueOf(mTmpMonth));
                    args.putInt("day", Integer.valueOf(mTmpDay));
                }
            }
        } catch (Exception e) {
            // Any exception while reading the user or parsing a stored date falls back to the same
            // default of thirty years before today.
            Log.d(TAG, "show date picker exception: " + e.getMessage());
            
            args.putInt("year", calender.get(Calendar.YEAR)-30);
            args.putInt("month", calender.get(Calendar.MONTH));
            args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
        }
        date.setArguments(args);

        //Дата не может быть больше сегодняшней
        date.setMaxDate(calender.getTime().getTime());

        date.setCallBack(onDateSetListener);

        // The view's context must be an Activity, because the cast is unchecked and the framework
        // fragment manager comes from it.
        Activity cont = (Activity)getContext();
        date.show(cont.getFragmentManager(), "Date Picker Tag");
    }

    /**
     * Receives a zero-based month, which is stored unchanged in mDateTimestamp and mTmpMonth but
     * increased by one for the displayed text.
     */
    DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            mDateTimestamp = DateUtils.convertDateToTimestamp(year, month, day);
            mDateField.setText(DateUtils.getString(year, month+1, day));

            mTmpDay = String.valueOf(day);
            mTmpMonth = String.valueOf(month);
            mTmpYear = String.valueOf(year);

            mDateSelected = true;
        }
    };

    public void setUser(UserVO user) {
        this.user = user;
    }

    private static final String TAG = ""+ DateForm.class;
}
