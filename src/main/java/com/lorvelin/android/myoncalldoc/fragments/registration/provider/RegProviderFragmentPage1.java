package com.lorvelin.android.myoncalldoc.fragments.registration.provider;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.fragments.registration.BaseRegFragmentPage;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationProviderVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.utils.ValidatorUtils;
import com.lorvelin.android.myoncalldoc.utils.ViewUtils;

import java.util.TimeZone;

/**
 * The Class RegProviderFragmentPage1, 
 * designed to represent the first page
 * of registration process.
 * Contains input fields to enter registration info
 * provider related. 
 */
public class RegProviderFragmentPage1 extends BaseRegFragmentPage implements IObserver {

    /** The view. */
    private View mView;

    /** object to communicate with a backend. */
    private WebService mWebService = WebService.getInstance();

    /** The salutation spinner input field. */
    private Spinner mSalutSpinner;

    /** The first name input field. */
    private EditText mFirstNameField;

    /** The last name input field. */
    private EditText mLastNameField;

    /** The email input field. */
    private EditText mEmailField;

    /** The mobile phone input field. */
    private EditText mMobilePhoneField;

    /** The radio button indicating only audio communication. */
    private RadioButton mOnlyAudioRadioButton;

    /** background drawable of input fields, used to clear red borders etc. */
    private Drawable mOriginalEditTextBackground;

    /**
     * Flag, which is set to <code>true</code> when backend confirms
     * that further registration with this email can be processed.
     */
    private boolean mEmailUnique;

    /**
     * Each call inflates the page anew and also registers this page as a web service observer
     * again.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // avoid an InflateException (to load the view from selection)
        if (mView != null) {
            // The view may still be attached to the container it was shown in before. A
            // view can have only one parent, so it must be detached before it is returned and
            // added again.
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        // If inflation fails, mView keeps the earlier view and the fields below are bound to it
        // again.
        try {
            mView = inflater.inflate(
                    R.layout.fragment_reg_provider_1,
                    container, false);
        } catch (InflateException e) {
            /* view is already there, just reuse it as it is */
        }

        getViewFromLayout();

        // add text changed listener to the Email field to check if this
        // email has been already used. If it has, registration cannot be processed
        mEmailField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // One uniqueness request goes out per text change, so typing a ten-letter address
                // sends ten requests. mEmailUnique holds whatever the last handled reply said.
                mWebService.checkEmailUnique(
                        getActivity(),
                        mEmailField.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        fillSalutationSpinner(mSalutSpinner);
        // initialize original background
        mOriginalEditTextBackground = mFirstNameField.getBackground();
        mWebService.registerObserver(this);

        initButtonListeners();

        return mView;
    }

    @Override
    public void onDestroyView() {
        // onCreateView registers the page again with its new view.
        mWebService.removeObserver(this);
        super.onDestroyView();
    }

    @Override
    public boolean isValid() {

        // Reset all borders first so a field fixed since the last attempt loses its red border.
        // Every check then runs, so all bad fields are marked at once rather than stopping at the
        // first.
        clearFieldBackgrounds();
        boolean isValid = true;
        // check email format per pattern
        if(!ValidatorUtils.isValidEmail(mEmailField.getText())) {
            mEmailField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }

        // check phone
        if(!ValidatorUtils.isValidPhone(mMobilePhoneField.getText())) {
            mMobilePhoneField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }

        // check name
        if(ViewUtils.isEditTextEmpty(mFirstNameField)) {
            mFirstNameField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }

        // check last name
        if(ViewUtils.isEditTextEmpty(mLastNameField)) {
            mLastNameField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }

        // if email is already used, then alert and do not proceed further
        if(!mEmailUnique &&
                ValidatorUtils.isValidEmail(mEmailField.getText())) {
            // This is only reached for a well-formed email, so a malformed one gets the red border
            // without the "already used" message.
            mEmailField.setBackgroundResource(R.drawable.rect_red_border);
            ToastUtils.show(getActivity(), "Email is already used");
            isValid = false;
        }

        if(isValid){
            // The page stops listening for uniqueness replies only once it passes. After a failed
            // attempt it stays registered, so later replies still update mEmailUnique.
            mWebService.removeObserver(this);
        }
        return isValid;
    }

    @Override
    public void saveUserInput() {
        // Writes go into the shared RegistrationProviderVO.last and overwrite anything saved by an
        // earlier pass over this page.
        RegistrationProviderVO.last.salutation = mSalutSpinner.getSelectedItem().toString();
        RegistrationProviderVO.last.firstName = mFirstNameField.getText().toString();
        RegistrationProviderVO.last.lastName = mLastNameField.getText().toString();
        RegistrationProviderVO.last.email = mEmailField.getText().toString();
        RegistrationProviderVO.last.mobilePhone = mMobilePhoneField.getText().toString();
        // Stores the device zone ID, for example "Europe/Berlin", not a numeric offset.
        RegistrationProviderVO.last.timezone = TimeZone.getDefault().getID();
        // Only this radio button is read: checked gives "audio", and any other choice gives
        // "video".
        RegistrationProviderVO.last.communication =
                mOnlyAudioRadioButton.isChecked() ? "audio" : "video";
    }

    @Override
    public int getPageNumber() {
        return 1;
    }


    /**
     * Sets the original background drawable to all fields
     */
    private void clearFieldBackgrounds() {
        // Restores the background captured in onCreateView from the first name field; each other
        // field gets its own copy of that drawable.
        mFirstNameField.setBackgroundDrawable(mOriginalEditTextBackground);
        mLastNameField.setBackgroundDrawable(mOriginalEditTextBackground.getConstantState().newDrawable());
        mEmailField.setBackgroundDrawable(mOriginalEditTextBackground.getConstantState().newDrawable());
        mMobilePhoneField.setBackgroundDrawable(mOriginalEditTextBackground.getConstantState().newDrawable());
    }

    /**
     * Fill salutation spinner with values
     * from the predefined salutation_array_provider.
     *
     * @param salutSpinner the salutation spinner
     */
    private void fillSalutationSpinner(Spinner salutSpinner) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(),
                R.array.salutation_array_provider,
                R.layout.blue_simple_spinner_item);

        adapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
        salutSpinner.setAdapter(adapter);
    }

    /**
     * Initializes instance variables
     * with the views from the XML layout.
     */
    private void getViewFromLayout() {
        mSalutSpinner = (Spinner) mView.findViewById(R.id.salutationSpinner);
        mFirstNameField = (EditText) mView.findViewById(R.id.firstNameField);
        mLastNameField = (EditText) mView.findViewById(R.id.lastNameField);
        mEmailField = (EditText) mView.findViewById(R.id.emailField);
        mMobilePhoneField = (EditText) mView.findViewById(R.id.mobilePhoneField);
        mOnlyAudioRadioButton = (RadioButton) mView.findViewById(R.id.onlyAudioRadioButton);
        mBackButton = (Button) mView.findViewById(R.id.backButton);
        mPageNumField = (TextView) mView.findViewById(R.id.pageNumField);
        mNextButton = (Button) mView.findViewById(R.id.nextButton);
    }

    @Override
    public void handleEvent(Event event) {

        if(event instanceof WebEvent){
            WebEvent webEvent = (WebEvent) event;

            if(webEvent.code.equals("emailUniqueReceived")) {
                // The flag becomes true only when the reply data is exactly the string "false";
                // any other reply, including "true", sets it false, and isValid then rejects a
                // well-formed email.
                mEmailUnique = webEvent.data.equals("false");
            }
        }
    }

}
