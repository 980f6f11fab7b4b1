package com.lorvelin.android.myoncalldoc.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Spinner without select default first item on create component
 */
public class WithoutSelectionSpinner extends NoDefaultSpinner {

    public WithoutSelectionSpinner(Context context) {
        super(context);
    }

    public WithoutSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WithoutSelectionSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position) {
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        /**
         * Spinner calls the listener only when the selection changes; for the item already
         * selected we need manually call implemented listener:
         * public void onItemSelected(AdapterView<?> parent, View view, int position, long id);
         */
        if (same) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getChildCount());
        }
    }

}
