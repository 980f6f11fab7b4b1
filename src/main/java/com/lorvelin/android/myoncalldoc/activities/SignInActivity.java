/*
 * Signs a user in with the email and password fields or with a Facebook session, then opens the
 * provider or patient main screen. login sends the credentials through the shared WebService, and
 * the replies come back as WebEvents in handleEvent. Those events only arrive between onResume and
 * onPause, because that is when the activity is registered as an observer. When a Facebook session
 * opens, the activity fetches the Graph user and posts its JSON through the same WebService with
 * loginFacebook. goToLoggedInScreen is the only place the screen finishes: it drops any open
 * Facebook session, saves or clears the remembered credentials, starts the right main activity and
 * closes this one.
 */
package com.lorvelin.android.myoncalldoc.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.info.EditHealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainProviderActivity;
import com.lorvelin.android.myoncalldoc.activities.registration.ForgotPasswordActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;

import java.util.Arrays;

public class SignInActivity extends BaseToolbarActivity implements IObserver {

    private static final String TAG = "" + SignInActivity.class;

    /**
     * Shared singleton; this activity subscribes in onResume and unsubscribes in onPause, so a
     * reply that arrives while the screen is paused is not handled here.
     */
    private WebService mWebService = WebService.getInstance();

    private EditText mEmailField;
    private EditText mPasswordField;
    private LoginButton mLoginButton;
    private Button mSigninButton;
    private CheckBox mRememberMeField;

    private ProgressBar mLoginProgressBar;

    /**
     * Each lifecycle override below passes its call on to this helper, so the Facebook SDK can
     * track the session and report changes through mFacebookCallback.
     */
    private UiLifecycleHelper mUiHelper;
    /**
     * Passes every Facebook session change to onSessionStateChange.
     */
    private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEmailField = (EditText) findViewById(R.id.emailField);
        // Pre-fills the fields with the credentials that goToLoggedInScreen stored; these are
        // empty strings if Remember me was unchecked on the last sign-in.
        mEmailField.setText(UserVO.getMeLogin(this));

        mPasswordField = (EditText) findViewById(R.id.passwordField);
        mPasswordField.setText(UserVO.getMePassword(this));

        // The helper is built with mFacebookCallback, and the saved state is forwarded to it
        // straight away, so a session restored from that state can report through the callback.
        mUiHelper = new UiLifecycleHelper(this, mFacebookCallback);
        mUiHelper.onCreate(savedInstanceState);

        mLoginButton = (LoginButton) findViewById(R.id.authFacebookButton);
        mSigninButton = (Button) findViewById(R.id.signinButton);
        mLoginProgressBar = (ProgressBar) findViewById(R.id.loginProgressBar);
        // Tints the indeterminate spinner gray; it is shown inside the sign-in button while a
        // request runs.
        mLoginProgressBar.getIndeterminateDrawable().setColorFilter(
            getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_IN);

        mRememberMeField = (CheckBox) findViewById(R.id.rememberMeField);
        // Restores the checkbox to the value saved on the last successful sign-in.
        mRememberMeField.setChecked(UserVO.getRememberMe(this));

        //Facebook
        mLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_sign_in;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign_in, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean consumed = true;
        int id = item.getItemId();

        if (id == R.id.actionInfo) {
            startInfoActivity();
        } else if (id == android.R.id.home) {
            super.onBackPressed();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Passing the result to the helper lets the Facebook login flow started from LoginButton
     * finish and open the session.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        // Unsubscribes first, so no WebEvent is handled once the activity starts pausing.
        mWebService.removeObserver(this);
        super.onPause();
        mUiHelper.onPause();
    }

    @Override
    public void onResume() {
        mWebService.registerObserver(this);
        super.onResume();
        mUiHelper.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mUiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent e = (WebEvent) event;
            // A successful login reply must still carry a token; a user parsed without one is
            // treated as a bad server response, and the form is reset.
            if (e.code.equals("loginCorrect")) {
                UserVO user = JSONParser.parseLoginInfo(e.data, SignInActivity.this);
                if (user.getToken(SignInActivity.this) != null) {
                    UserVO.setMe(user);
                    goToLoggedInScreen();
                } else {
                    ToastUtils.show(this,
                        getResources().getText(R.string.wrong_server_response));
                    restoreLoginButtonText();
                }
            } else if (e.code.equals("loginIncorrect")) {
                // Searches the server's error text for the localized not-enabled message and shows
                // it if found; otherwise, or when data is null, shows the generic
                // wrong-credentials message.
                String isNotEnableError = getText(R.string.user_is_not_enabled).toString();
                if (e.data != null && (e.data.indexOf(isNotEnableError) >= 0)) {
                    ToastUtils.show(this, isNotEnableError);
                }else {
                    ToastUtils.show(this,
                        getResources().getText(R.string.incorrect_email_or_password));
                }
                restoreLoginButtonText();
            } else if (e.code.equals("patientInfoReceived")) {
                String data = e.data;
                // Parses the patient details into the current user, using its existing patient
                // object as the base, then leaves the screen.
                UserVO.getMe(this).patient = JSONParser.parsePatientInfo(data, UserVO.getMe(this).patient);
                goToLoggedInScreen();
            }
        }
    }

    /**
     * Undoes what login does before sending: puts the label back and hides the spinner inside the
     * button.
     */
    private void restoreLoginButtonText() {
        mSigninButton.setText(R.string.login);
        mLoginProgressBar.setVisibility(View.GONE);
    }

    public void startForgotPasswordActivity(View view) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // Passes whatever is typed in the email field, so the forgot-password screen can start
        // from it.
        intent.putExtra("forgotPasswordEmailEXTRA", mEmailField.getText().toString());
        startActivity(intent);
    }

    /**
     * Takes a View so it can act as a click handler. Only emptiness is checked, so a value made of
     * spaces passes and is sent as typed.
     */
    public void login(View v) {
        String username = mEmailField.getText().toString();
        String password = mPasswordField.getText().toString();

        if (username.equals("")) {
            ToastUtils.show(this,
                getResources().getText(R.string.email_field_is_empty));
        } else if (password.equals("")) {
            ToastUtils.show(this,
                getResources().getText(R.string.password_field_is_empty));
        } else {
            // Blanks the label and shows the progress bar while the request runs;
            // restoreLoginButtonText reverts this on a failed reply, and a successful one leaves
            // the screen.
            mSigninButton.setText("");
            mLoginProgressBar.setVisibility(View.VISIBLE);
            mWebService.login(this, username, password);
        }
    }

    private void startInfoActivity() {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    private void startMainProviderActivity() {
        Intent intent = new Intent(this, MainProviderActivity.class);
        startActivity(intent);
    }

    private void startMainPatientActivity() {
        Intent intent = new Intent(this, MainPatientActivity.class);
        startActivity(intent);
    }

    private boolean checkIfLoginFacebook() {
        Session session = Session.getActiveSession();
        // True only for an active session that is open; a null or closed session counts as not
        // logged in through Facebook.
        return session != null && session.isOpened();
    }

    private void clearFacebookLogin() {
        Session session = Session.getActiveSession();
        if (session != null) {
            // Closes the session and also discards its cached token information.
            session.closeAndClearTokenInformation();
        }
    }

    private void goToLoggedInScreen() {
        // The app login is complete at this point, so any open Facebook session is closed and its
        // token cleared.
        if (checkIfLoginFacebook()) {
            clearFacebookLogin();
        }
        // With Remember me off, the stored login and password are overwritten with empty strings.
        // With it on, the current field contents are saved, even after a Facebook sign-in that did
        // not use the fields.
        if (!mRememberMeField.isChecked()) {
            UserVO.setMeLogin(this, "");
            UserVO.setMePassword(this, "");
        } else {
            UserVO.setMeLogin(this, mEmailField.getText().toString());
            UserVO.setMePassword(this, mPasswordField.getText().toString());
        }
        UserVO.setRememberMe(this, mRememberMeField.isChecked());
        // Providers get a fresh ProviderVO on the current user before the provider main screen
        // opens; everyone else goes to the patient main screen.
        if (UserVO.getMe(this).isProvider) {
            UserVO.getMe(this).provider = new ProviderVO();
            Log.d(TAG, "user me in sign in activity is null: "
                + (UserVO.getMe(this) == null));
            startMainProviderActivity();

        } else {
            startMainPatientActivity();
        }
        // Reports success to a caller that started this screen for a result, then removes the
        // screen so Back does not return to sign-in.
        setResult(RESULT_OK);
        finish();
    }

    private void startEditHealthHistoryActivity() {
        EditHealthHistoryActivity.startOnceFrom(this);
    }

    private void onSessionStateChange(Session session, SessionState state,
                                      Exception exception) {
        // Only an opened session triggers work: it asks the Graph API for the current user
        // asynchronously and sends that user's raw JSON to the server with loginFacebook. A null
        // user sends nothing.
        if (state.isOpened()) {
            final Activity activity = this;
            Request.newMeRequest(session, new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null) {
                        mWebService.loginFacebook(activity, user
                            .getInnerJSONObject().toString());
                    }
                }
            }).executeAsync();
        } else if (state.isClosed()) {
            return;
        }
    }
}
