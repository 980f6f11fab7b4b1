/*
 * Builds a labelled auto-complete text field from the form styleable attributes. The constructor
 * reads the hint, the required flag and the input type, inflates form_auto_complete into this
 * layout and configures the inner AutoCompleteTextView. Callers then supply suggestions through
 * setList, read or write the text with getValue and setValue, and run isValid before calling
 * setRedBorder or disableRedBorder. Those two border methods share the background saved at
 * construction.
 */
package com.lorvelin.android.myoncalldoc.views.forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.interfaces.ISpinnerForm;
import com.lorvelin.android.myoncalldoc.utils.ValidatorUtils;

import java.util.List;

public class AutoCompleteForm extends LinearLayout implements ISpinnerForm {

    private TextView mHintField;
    private AutoCompleteTextView mEditText;
    /**
     * Starts empty, so setHint shows only the asterisk, or nothing at all, when the layout gives
     * no hint attribute.
     */
    private String mHint = "";
    private boolean mIsRequired;
    /**
     * Raw form_inputType value, 0 when absent; both the constructor and isValid compare it against
     * InputType constants.
     */
    private int mInputType;

    /**
     * Background of the text field, taken before any red border is applied so that
     * disableRedBorder can restore it.
     */
    private Drawable originalDrawable;

    public AutoCompleteForm(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.form);

        CharSequence s = a.getString(R.styleable.form_hint);
        if (s != null) {
            mHint = s.toString();
        }

        mIsRequired = a.getBoolean(R.styleable.form_required, false);
        mInputType = a.getInt(R.styleable.form_inputType, 0);
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View currantView = inflater.inflate(R.layout.form_auto_complete, this, true);

        mHintField = (TextView) currantView.findViewById(R.id.hintField);
        mEditText = (AutoCompleteTextView) currantView.findViewById(R.id.autoCompleteTextView);

        originalDrawable = mEditText.getBackground();

        setHint();

        // Only three attribute values change the keyboard; any other value, including the default
        // 0, keeps the input type from the inflated layout.
        if (mInputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
            mEditText.setInputType(
                    InputType.TYPE_CLASS_TEXT
                            |InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                            |InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else if (mInputType == InputType.TYPE_CLASS_PHONE) {
            // Phone input and its formatting watcher are skipped while layout tools render the
            // view, because isInEditMode is then true.
            if (!isInEditMode()) {
                mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                mEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            }
        } else if (mInputType == InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) {
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
    }

    @Override
    public boolean isValid() {

        // A form that is not required is valid whatever its text.
        boolean isValid = true;

        if (mIsRequired) {
            String currantFormValue = mEditText.getText().toString();

            if (mInputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
                isValid = ValidatorUtils.isValidEmail(currantFormValue);
            } else if (mInputType == InputType.TYPE_CLASS_PHONE) {
                isValid = ValidatorUtils.isValidPhone(currantFormValue);
            } else {
                // Any other input type passes on any non-empty text, so a single space counts as
                // filled.
                if (currantFormValue.equals("")) {
                    isValid = false;
                }
            }
        }

        return isValid;
    }

    @Override
    public String getValue() {
        return this.mEditText.getText().toString();
    }

    @Override
    public void setValue(String value) {
        this.mEditText.setText(value);
    }

    @Override
    public void setValue(List<String> value) {

    }

    @Override
    public void setRedBorder() {
        mEditText.setBackgroundResource(R.drawable.rect_red_border);
    }

    @Override
    public void disableRedBorder() {
        mEditText.setBackground(originalDrawable);
    }

    @Override
    public void setList(List<String> list) {
        // Each call builds a new adapter over the given list and replaces the previous
        // suggestions; each row uses blue_simple_spinner_dropdown_item.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(),
                R.layout.blue_simple_spinner_dropdown_item,
                list);
        mEditText.setAdapter(spinnerArrayAdapter);
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {

    }

    /**
     * When the field is required, the label gets the asterisk string placed before the hint, so
     * Email is shown as the asterisk followed by Email; the field's own hint keeps the bare text.
     */
    private void setHint() {
        String currantHint = "";

        if (mIsRequired) {
            currantHint += getResources().getText(R.string.asterisk).toString();
        }

        currantHint += mHint;

        mHintField.setText(currantHint);
        mEditText.setHint(mHint);
    }
}
