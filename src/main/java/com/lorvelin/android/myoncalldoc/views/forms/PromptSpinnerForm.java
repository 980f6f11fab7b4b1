/*
 * Builds a form field from a hint label and a Spinner, with the hint text and a required flag read
 * from the form XML attributes. Callers fill the options with setList, which also keeps the list
 * so that setValue can map a string to a position. getValue and isValid then read the spinner's
 * current selection. Validation errors swap the spinner's background for a red border, and the
 * background captured at construction restores it.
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

public class PromptSpinnerForm extends LinearLayout implements ISpinnerForm {
    public Spinner spinner;

    private List<String> mList;

    private TextView mHintField;

    private boolean mIsRequired;

    private String mHint;

    private Drawable originalDrawable;

    public PromptSpinnerForm(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both attributes are read before inflation so setHint has them, and the TypedArray is
        // recycled once read.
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
        View view = li.inflate(R.layout.form_prompt_spinner, this, true);

        mHintField = (TextView)view.findViewById(R.id.hintField);
        spinner = (Spinner) view.findViewById(R.id.simpleSpinner);
        // This is captured before any red border is applied, so disableRedBorder can put back the
        // spinner's own background.
        originalDrawable = spinner.getBackground();
        setHint();
    }

    @Override
    public boolean isValid() {
        // A required field passes only with a selection, while an optional field always passes.
        return spinner.getSelectedItem() != null || !mIsRequired;
    }

    @Override
    public String getValue() {
        return spinner.getSelectedItem() != null ? spinner.getSelectedItem().toString() : null;
    }

    public void setRequired(boolean required) {
        mIsRequired = required;
    }

    @Override
    public void setValue(String value) {
        if (mList != null) {
            // indexOf compares with equals against the list given to setList. With [A, B, C], "B"
            // gives 1 and selects it, while an unknown value gives -1 and keeps the current
            // selection. Before setList, nothing happens.
            int selectedIndex = mList.indexOf(value);
            if (selectedIndex >= 0) {
                spinner.setSelection(selectedIndex);
            }
        }
    }

    @Override
    public void setValue(List<String> values) {

    }

    @Override
    public void setRedBorder() {
        spinner.setBackgroundResource(R.drawable.rect_red_border);
    }

    @Override
    public void disableRedBorder() {
        spinner.setBackground(originalDrawable);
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
        // A required field's label gets the asterisk string in front, while the spinner's dialog
        // prompt shows the plain hint.
        String asteriskStr = mIsRequired ? getResources().getText(R.string.asterisk).toString() : "";
        mHintField.setText(asteriskStr + mHint);
        spinner.setPrompt(mHint);
    }
}
