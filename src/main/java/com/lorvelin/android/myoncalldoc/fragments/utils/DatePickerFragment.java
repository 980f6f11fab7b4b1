package com.lorvelin.android.myoncalldoc.fragments.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Date picker dialog. The caller passes the initial "year", "month" (0-based, as Calendar.MONTH)
 * and "day" in the arguments, the callback through setCallBack, and optional limits in millis.
 * A limit of 0 means no limit.
 */
public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener mOnDateSetListener;

    private long mMaxDate;
    private long mMinDate;

    public DatePickerFragment() {
    }

    public void setCallBack(DatePickerDialog.OnDateSetListener onDateSetListener) {
        mOnDateSetListener = onDateSetListener;
    }

    public void setMaxDate(long maxDate) {
        mMaxDate = maxDate;
    }

    public void setMinDate(long minDate) {
        mMinDate = minDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int year = args.getInt("year");
        int month = args.getInt("month");
        int day = args.getInt("day");

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), mOnDateSetListener, year, month, day);
        if (mMinDate != 0) {
            dialog.getDatePicker().setMinDate(mMinDate);
        }
        if (mMaxDate != 0) {
            dialog.getDatePicker().setMaxDate(mMaxDate);
        }
        return dialog;
    }
}
