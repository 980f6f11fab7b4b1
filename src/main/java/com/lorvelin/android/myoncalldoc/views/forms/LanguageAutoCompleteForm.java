/*
 * Presents a labelled auto-complete field that can hold several values. The constructor reads the
 * hint and the required flag from the form styleable and the tokenizer choice from
 * autocompleteform, then inflates form_language_auto_complete. setList supplies the suggestion
 * adapter and is also the only place the tokenizer is installed, so completions are split into
 * tokens only after setList has run. Validation checks only that the text is non-empty, and the
 * border methods swap the field's background with the one saved at construction.
 */
package com.lorvelin.android.myoncalldoc.views.forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.interfaces.ISpinnerForm;

import java.util.List;

public class LanguageAutoCompleteForm extends LinearLayout implements ISpinnerForm {

    /**
     * Values of the tokenizer attribute: 0, the default, selects a SpaceTokenizer and 1 selects
     * the platform CommaTokenizer.
     */
    private static final int LANGUAGE_TOKENIZER_TYPE = 0;
    private static final int SPECIALITY_TOKENIZER_TYPE = 1;

    private TextView mHintField;
    private String mHint = "";
    private boolean mIsRequired;
    private MultiAutoCompleteTextView mAutoCompleteText;
    /**
     * Read once from the attributes; setList switches on it every time it runs.
     */
    private final int mTokenizerType;
    private Drawable mOriginalDrawable;

    public LanguageAutoCompleteForm(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.form);

        CharSequence s = a.getString(R.styleable.form_hint);
        if (s != null) {
            mHint = s.toString();
        }

        mIsRequired = a.getBoolean(R.styleable.form_required, false);
        a.recycle();

        // The same TypedArray variable is reused for a second styleable after the first array has
        // been recycled.
        a = context.obtainStyledAttributes(attrs, R.styleable.autocompleteform);

        mTokenizerType = a.getInt(R.styleable.autocompleteform_tokenizer, LANGUAGE_TOKENIZER_TYPE);
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View currentView = inflater.inflate(R.layout.form_language_auto_complete, this, true);

        mHintField = (TextView) currentView.findViewById(R.id.hintField);
        mAutoCompleteText = (MultiAutoCompleteTextView) currentView.findViewById(R.id.autoCompleteText);
        mOriginalDrawable = mAutoCompleteText.getBackground();

        setHint();
    }

    @Override
    public boolean isValid() {
        boolean isValid = true;

        if (mIsRequired) {
            String currantFormValue = mAutoCompleteText.getText().toString();

            if (currantFormValue.equals("")) {
                isValid = false;
            }
        }

        return isValid;
    }

    @Override
    public String getValue() {
        return mAutoCompleteText.getText().toString();
    }

    @Override
    public void setValue(String value) {
        mAutoCompleteText.setText(value);
    }

    @Override
    public void setValue(List<String> value) {
        // Places a space after every item, so the list English, Spanish becomes English Spanish
        // with a trailing space; an empty list clears the field.
        String stringValue = "";
        for (String string : value) {
            stringValue += string + " ";
        }
        mAutoCompleteText.setText(stringValue);
    }

    @Override
    public void setRedBorder() {
        mAutoCompleteText.setBackgroundResource(R.drawable.rect_red_border);
    }

    @Override
    public void disableRedBorder() {
        mAutoCompleteText.setBackground(mOriginalDrawable);
    }

    @Override
    public void setList(List<String> list) {
        // Each call replaces the adapter with one over the new list and installs the tokenizer for
        // mTokenizerType again.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(),
                R.layout.blue_simple_spinner_dropdown_item,
                list);
        mAutoCompleteText.setAdapter(spinnerArrayAdapter);

        switch (mTokenizerType) {
            case LANGUAGE_TOKENIZER_TYPE:
                mAutoCompleteText.setTokenizer(new SpaceTokenizer());
                // Item clicks in the space-tokenized variant are only logged.
                mAutoCompleteText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.d(TAG, "autocompleteTextview on item click");
                    }
                });
                break;
            case SPECIALITY_TOKENIZER_TYPE:
                // The platform CommaTokenizer splits on commas; tokenizer values other than 0 and
                // 1 install no tokenizer at all.
                mAutoCompleteText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                break;
            default: break;
        }
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {

    }

    /**
     * The label shows the asterisk prefix when the field is required; the inner field's hint is
     * the bare hint, or empty if none was given.
     */
    private void setHint() {
        String currantHint = "";

        if (mIsRequired) {
            currantHint += getResources().getText(R.string.asterisk).toString();
        }

        currantHint += mHint;

        mHintField.setText(currantHint);
        mAutoCompleteText.setHint(mHint);
    }

    private static final String TAG = ""+ LanguageAutoCompleteForm.class;
}
