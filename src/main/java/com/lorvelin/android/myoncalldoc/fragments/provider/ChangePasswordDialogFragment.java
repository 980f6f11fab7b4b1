/*
 * Dialog that changes the signed-in user's password. Each edit in the new-password field goes to
 * the strength view. Save checks, in order, that the old password is filled in, that the strength
 * view accepts the new one and that the confirmation matches, and only then sends the change
 * through WebService. The dialog listens for WebService events only while resumed: it closes on
 * "changePasswordCorrect" and stays open with a message on "changePasswordIncorrect".
 */
package com.lorvelin.android.myoncalldoc.fragments.provider;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.views.PasswordStrengthView;

public class ChangePasswordDialogFragment extends DialogFragment implements IObserver {

    private WebService mWebService = WebService.getInstance();

    private EditText mCurrentPasswordField;
    private EditText mNewPasswordField;
    private EditText mConfirmNewPasswordField;
    private PasswordStrengthView mPasswordStrengthView;

    public static ChangePasswordDialogFragment newInstance() {
        return new ChangePasswordDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onPause() {
        // While the dialog is paused, no reply is delivered here, so a result that arrives then is
        // not acted on.
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        mWebService.registerObserver(this);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = inflater.inflate(R.layout.fragment_dialog_change_password, container, false);
        mCurrentPasswordField = (EditText) view.findViewById(R.id.currentPasswordField);
        mNewPasswordField = (EditText) view.findViewById(R.id.newPasswordField);
        mPasswordStrengthView = (PasswordStrengthView) view.findViewById(R.id.passwordStrengthView);
        // Re-rates the whole new password on every change, so the isValid check in save always
        // reflects the current text.
        mNewPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPasswordStrengthView.setPassword(mNewPasswordField.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mConfirmNewPasswordField = (EditText) view.findViewById(R.id.confirmNewPasswordField);
        Button saveButton = (Button) view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    private void save() {
        // Only the first failing check is reported, and no request is sent until all three pass.
        if (TextUtils.isEmpty(mCurrentPasswordField.getText())) {
            ToastUtils.show(getActivity(), "Enter your old password");
        } else if (!mPasswordStrengthView.isValid()) {
            ToastUtils.show(getActivity(), "Password is not strong enough");
        } else if (!mNewPasswordField.getText().toString().equals(mConfirmNewPasswordField.getText().toString())) {
            ToastUtils.show(getActivity(), "Passwords mismatch");
        } else {
            // The dialog stays open here; closing waits for the server's answer in handleEvent.
            mWebService.changePassword(getActivity(), mCurrentPasswordField.getText().toString(),
                    mNewPasswordField.getText().toString(), UserVO.getMe(getActivity()).getToken(getActivity()));
        }
    }

    @Override
    public void handleEvent(Event e) {
        if (e instanceof WebEvent) {
            WebEvent event = (WebEvent) e;
            if (event.code.equals("changePasswordCorrect")) {
                dismiss();
            } else if (event.code.equals("changePasswordIncorrect")) {
                // A wrong old password leaves the fields as typed, so the user can correct them
                // and try again.
                ToastUtils.show(getActivity(), getText(R.string.wrong_password));
            }
        }
    }
}
