/*
 * Builds a hint-plus-Spinner form field from its own layout, and shows the red border on the whole
 * container rather than on the spinner. isValid returns true whatever the required flag or
 * selection, so the required flag only adds the asterisk to the label. setList stores the options
 * so setValue can find a position. No dialog prompt is set on the spinner.
 */
package com.lorvelin.android.myoncalldoc.views.forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.interfaces.ISpinnerForm;

import java.util.List;

public class SimpleSpinnerForm extends LinearLayout implements ISpinnerForm {
    public Spinner spinner;

    private List<String> mList;

    private TextView mHintField;

    private boolean mIsRequired;

    private String mHint;

    private Drawable originalDrawable;

    public SimpleSpinnerForm(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.form);
        // index 0: hint text
        CharSequence hintAttr = a.getString(R.styleable.form_hint);
        if (hintAttr != null) {
            mHint = hintAttr.toString();
        }
        // index 2: required flag
        mIsRequired = a.getBoolean(R.styleable.form_required, false);
        a.recycle();

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.form_simple_spinner, this, true);

        mHintField = (TextView)view.findViewById(R.id.hintField);
        spinner = (Spinner) view.findViewById(R.id.simpleSpinner);
        // This is the container's own background, not the spinner's, since the border methods
        // change this layout's background.
        originalDrawable = getBackground();
        setHint();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getValue() {
        return spinner.getSelectedItem() != null ? spinner.getSelectedItem().toString() : null;
    }

    @Override
    public void setValue(String value) {
        if (mList != null) {
            int selectedIndex = mList.indexOf(value);
            // Only positions above 0 are applied, so a value at position 0 acts like an absent one
            // and leaves the selection as it is. With [A, B], "A" changes nothing and "B" selects
            // 1.
            if (selectedIndex > 0) {
                spinner.setSelection(selectedIndex);
            }
        }
    }

    @Override
    public void setValue(List<String> values) {

    }

    @Override
    public void setRedBorder() {
        this.setBackgroundResource(R.drawable.rect_red_border);
    }

    @Override
    public void disableRedBorder() {
        this.setBackground(originalDrawable);
    }

    @Override
    public void setList(List<String> list) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                R.layout.blue_simple_spinner_item, list);

        adapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        mList = list;
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.spinner.setOnItemSelectedListener(listener);
    }

    private void setHint() {
        // An unset hint attribute leaves mHint null, and the label is then built from it as it
        // stands.
        String asteriskStr = mIsRequired ? getResources().getText(R.string.asterisk).toString() : "";
        mHintField.setText(asteriskStr + mHint);
    }
}
