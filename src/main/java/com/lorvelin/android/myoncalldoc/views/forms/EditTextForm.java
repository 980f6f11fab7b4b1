/*
 * Wraps a labelled EditText built from the form styleable attributes. The constructor reads the
 * hint, the required flag and the input type, inflates form_edit_text into this layout and sets
 * the keyboard type. isValid checks the text according to that input type. setRedBorder and
 * disableRedBorder swap the field's background, and disableRedBorder restores the background
 * captured at construction.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.interfaces.IForm;
import com.lorvelin.android.myoncalldoc.utils.ValidatorUtils;

import java.util.List;

public class EditTextForm extends LinearLayout implements IForm {

    private final TextView mHintField;
    /**
     * Public, so other code can reach the field directly; it is assigned once from the inflated
     * layout.
     */
    public final EditText editText;
    private String mHint;
    private boolean mIsRequired;
    /**
     * Raw form_inputType attribute value, 0 when absent; the constructor and isValid match it
     * against InputType constants.
     */
    private int mInputType;

    /**
     * Captured before any red border is applied, so disableRedBorder brings back the layout's own
     * background.
     */
    private Drawable originalDrawable;

    public EditTextForm(Context context, AttributeSet attrs) {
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
        View currantView = inflater.inflate(R.layout.form_edit_text, this, true);

        mHintField = (TextView) currantView.findViewById(R.id.hintField);
        editText = (EditText) currantView.findViewById(R.id.editText);

        originalDrawable = editText.getBackground();

        setHint();

        // Four attribute values change the keyboard: email, phone, capitalised sentences and
        // multi-line text. Any other value keeps the input type from the inflated layout.
        if (mInputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
            editText.setInputType(
                    InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else if (mInputType == InputType.TYPE_CLASS_PHONE) {
            // Phone input and its formatting watcher are applied only outside layout-tool
            // rendering.
            if (!isInEditMode()) {
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            }
        } else if (mInputType == InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else if (mInputType == InputType.TYPE_TEXT_FLAG_MULTI_LINE) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
    }

    @Override
    public boolean isValid() {
        boolean isValid = true;

        // A field that is not required always validates. A required field uses the email or phone
        // validator for those input types and otherwise only needs non-empty text.
        if (mIsRequired) {
            String currantFormValue = editText.getText().toString();

            if (mInputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
                isValid = ValidatorUtils.isValidEmail(currantFormValue);
            } else if (mInputType == InputType.TYPE_CLASS_PHONE) {
                isValid = ValidatorUtils.isValidPhone(currantFormValue);
            } else {
                if (currantFormValue.equals("")) {
                    isValid = false;
                }
            }
        }

        return isValid;
    }

    @Override
    public String getValue() {
        return this.editText.getText().toString();
    }

    @Override
    public void setValue(String value) {
        this.editText.setText(value);
    }

    @Override
    public void setValue(List<String> value) {

    }

    @Override
    public void setRedBorder() {
        editText.setBackgroundResource(R.drawable.rect_red_border);
    }

    @Override
    public void disableRedBorder() {
        editText.setBackground(originalDrawable);
    }

    /**
     * The label gets the asterisk prefix only when the field is required, while the inner field's
     * hint stays the plain text.
     */
    private void setHint() {
        String currantHint = "";

        if (mIsRequired) {
            currantHint += getResources().getText(R.string.asterisk).toString();
        }

        currantHint += mHint;

        mHintField.setText(currantHint);
        editText.setHint(mHint);
    }
}
