/*
 * Second registration page that collects email, password, password confirmation and mobile phone,
 * checks them, and copies them into the shared RegistrationPatientVO.last record. Typing in the
 * email field asks WebService whether the address is unique. The reply comes back through
 * handleEvent as a WebEvent and sets mEmailUnique, which isValid reads later. Typing in the
 * password field feeds the strength view, and isValid uses that view's verdict. isValid first
 * restores the saved field backgrounds, then marks each failing field with a red border.
 */
package com.lorvelin.android.myoncalldoc.fragments.registration;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationPatientVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.utils.ValidatorUtils;
import com.lorvelin.android.myoncalldoc.utils.ViewUtils;
import com.lorvelin.android.myoncalldoc.views.PasswordStrengthView;

public class RegFragmentPage2 extends BaseRegFragmentPage implements IObserver {

    private PasswordStrengthView mPasswordStrengthView;
    private EditText mEmailField;
    private EditText mPasswordField;
    private EditText mConfirmPasswordField;
    private EditText mMobilePhoneField;

    /**
     * The inflated view of this instance; it is reused when a new inflation fails.
     */
    private View mView;

    private WebService mWebService = WebService.getInstance();

    private boolean mEmailUnique;

    private Drawable mOriginalEditTextBackground;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so a reused view is detached from its old container
        // before the fragment returns it again.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mView);
        }
        try {
            mView = inflater.inflate(R.layout.fragment_reg_patient_2, container, false);
        } catch (InflateException e) {
            /* keep the previously inflated view */
        }
        // Must run before any listener is attached, because it binds the field references to the
        // current mView.
        getViewFromLayout();

        mEmailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sends a request on every keystroke. WebService passes on only the reply to the
                // latest request, so mEmailUnique follows the text as it stands.
                mWebService.checkEmailUnique(getActivity(), mEmailField.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the strength view's state current on every edit; isValid asks that view
                // rather than checking the text itself.
                mPasswordStrengthView.setPassword(mPasswordField.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Captured before isValid can apply a red border, so it holds the normal look that
        // clearFieldBackgrounds restores.
        mOriginalEditTextBackground = mEmailField.getBackground();
        // Stays registered until isValid succeeds or the view is destroyed.
        mWebService.registerObserver(this);

        initButtonListeners();

        return mView;
    }

    @Override
    public void onDestroyView() {
        mWebService.removeObserver(this);
        super.onDestroyView();
    }

    @Override
    public int getPageNumber() {
        return 2;
    }

    @Override
    public boolean isValid() {
        // Resets the borders first, so a field fixed since the last attempt is no longer shown in
        // red.
        clearFieldBackgrounds();
        // There is no early return: every check runs, so all bad fields are marked in one pass.
        boolean isValid = true;
        if (!ValidatorUtils.isValidEmail(mEmailField.getText())) {
            mEmailField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;

        }
        if (!mPasswordStrengthView.isValid()) {
            mPasswordField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;

        }
        if (ViewUtils.isEditTextEmpty(mConfirmPasswordField)) {
            mConfirmPasswordField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;

        }
        if (!ValidatorUtils.isValidPhone(mMobilePhoneField.getText())) {
            mMobilePhoneField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }
        // Exact string comparison, so "abc" and "abc " count as a mismatch.
        if (!mPasswordField.getText().toString().equals(mConfirmPasswordField.getText().toString())) {
            mConfirmPasswordField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }
        // Only a well-formed email is reported as taken, so a malformed one gets a border but not
        // the toast. mEmailUnique starts false, so until the first reply arrives a well-formed
        // email is treated as taken.
        if (!mEmailUnique && ValidatorUtils.isValidEmail(mEmailField.getText())) {
            mEmailField.setBackgroundResource(R.drawable.rect_red_border);
            ToastUtils.show(getActivity(), "This email is already been used");
            isValid = false;
        }

        // After success, later uniqueness replies can no longer change mEmailUnique.
        if (isValid)
            mWebService.removeObserver(this);

        return isValid;
    }

    @Override
    public void saveUserInput() {
        // Values are stored exactly as typed, with no trimming; the confirmation field is not
        // stored.
        RegistrationPatientVO.last.email = mEmailField.getText().toString();
        RegistrationPatientVO.last.plainPassword = mPasswordField.getText().toString();
        RegistrationPatientVO.last.mobilePhone = mMobilePhoneField.getText().toString();
    }

    private void getViewFromLayout() {
        mEmailField = (EditText) mView.findViewById(R.id.emailField);
        mPasswordField = (EditText) mView.findViewById(R.id.passwordField);
        mConfirmPasswordField = (EditText) mView.findViewById(R.id.confirmPasswordField);
        mMobilePhoneField = (EditText) mView.findViewById(R.id.mobilePhoneField);
        mPasswordStrengthView = (PasswordStrengthView) mView.findViewById(R.id.passwordStrengthView);

        mPageNumField = (TextView) mView.findViewById(R.id.pageNumField);
        mBackButton = (Button) mView.findViewById(R.id.backButton);
        mNextButton = (Button) mView.findViewById(R.id.nextButton);
    }

    /**
     * The email field takes back the original Drawable itself. The other fields get fresh copies
     * from its constant state because a single Drawable instance should not be the background of
     * several views.
     */
    private void clearFieldBackgrounds() {
        mEmailField.setBackgroundDrawable(mOriginalEditTextBackground);
        mPasswordField.setBackgroundDrawable(mOriginalEditTextBackground.getConstantState().newDrawable());
        mConfirmPasswordField.setBackgroundDrawable(mOriginalEditTextBackground.getConstantState().newDrawable());
        mMobilePhoneField.setBackgroundDrawable(mOriginalEditTextBackground.getConstantState().newDrawable());
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;
            // Events with any other code are ignored. The reply data is "false" when the address
            // is free, so mEmailUnique becomes true only for that exact string.
            if (webEvent.code.equals("emailUniqueReceived"))
                mEmailUnique = webEvent.data.equals("false");
        }
    }
}
