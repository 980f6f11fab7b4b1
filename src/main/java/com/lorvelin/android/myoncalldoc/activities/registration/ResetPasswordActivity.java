/*
 * Handles a password reset opened from a link. The last path segment of the launching URI is taken
 * as a token and sent to the web service, and the answer arrives in handleEvent as a WebEvent. A
 * valid token logs the user in, stores that user as the current one and enables the
 * change-password button; an invalid one sends the user to the login screen. Clicking the button
 * validates both password fields and submits the new password with the logged-in user's token.
 * Success then opens the provider or patient main screen, depending on the user type.
 */
package com.lorvelin.android.myoncalldoc.activities.registration;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorvelin.android.myoncalldoc.LoginActivity;
import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainProviderActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.utils.ViewUtils;
import com.lorvelin.android.myoncalldoc.views.PasswordStrengthView;

import java.util.List;

/**
 * note on how Reset Password works: it not only sets new password but actually performs login
 */
public class ResetPasswordActivity extends BaseToolbarActivity implements IObserver {

    private WebService mWebService = WebService.getInstance();

    /**
     * Token read from the link; it is sent once in onCreate to start the reset.
     */
    private String mToken;

    private EditText mPasswordField;
    private EditText mConfirmPasswordField;
    private PasswordStrengthView mPasswordStrengthView;
    private Button mChangePasswordButton;

    // for validation
    private Drawable mOriginalEditTextBackground;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        List<String> params = data.getPathSegments();
        // Example: a path with segments a, b and XYZ has size 3, so index 2 picks XYZ. Every
        // segment before the last is ignored.
        int indexToken = params.size() - 1;
        mToken = params.get(indexToken);

        mPasswordField = (EditText) findViewById(R.id.passwordField);
        mConfirmPasswordField = (EditText) findViewById(R.id.confirmPasswordField);
        mChangePasswordButton = (Button) findViewById(R.id.changePasswordButton);
        mPasswordStrengthView = (PasswordStrengthView) findViewById(R.id.passwordStrengthView);

        // add events listener
        mPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Passes the whole current text to the strength view on each edit; isValid later
                // asks that view whether the password is strong enough.
                mPasswordStrengthView.setPassword(mPasswordField.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Save original drawable - needed to restore field backgrounds after validation
        mOriginalEditTextBackground = mPasswordField.getBackground();

        // The result comes back as a WebEvent to handleEvent, which receives it only while this
        // activity is registered as an observer between onResume and onPause.
        mWebService.resetPassword(this, mToken);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_reset_password;
    }

    @Override
    public void onBackPressed() {
        // return on Login activity
        goToLoginActivity();
        // Does not call super; it opens the login screen and closes this activity.
        finish();
    }

    @Override
    public void onPause() {
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        mWebService.registerObserver(this);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reset_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            // Up from the toolbar opens the login screen but, unlike back, does not call finish on
            // this activity.
            goToLoginActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;
            if (webEvent.code.equals("loginCorrect")) {
                UserVO user = JSONParser.parseLoginInfo(webEvent.data, this);
                // The token is accepted only if the response parses into a user that has its own
                // token; otherwise a message is shown and the button is left as it was.
                if (user != null && user.getToken(this) != null) {
                    UserVO.setMe(user);
                    // Changing the password needs the logged-in user's token, so the button is
                    // enabled only at this point.
                    mChangePasswordButton.setEnabled(true);
                } else {
                    ToastUtils.show(this, getResources().getText(R.string.incorrect_confirmation_token));
                }
            } else if (webEvent.code.equals("loginIncorrect")) {
                ToastUtils.show(this, getResources().getText(R.string.incorrect_confirmation_token));
                goToLoginActivity();
            } else if (webEvent.code.equals("changePasswordCorrect")) {
                // as a result you will be logged in automatically
                goToLoggedInScreen();
            } else if (webEvent.code.equals("changePasswordIncorrect")) {
                ToastUtils.show(this, getText(R.string.wrong_password));
            }
        }

    }

    private void goToLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    public void changePassword(View view) {
        if (isValid()) {
            String password = mPasswordField.getText().toString();
            // Sends the new password together with the token of the user who was logged in through
            // the reset link.
            mWebService.changePassword(this, password, UserVO.getMe(this).getToken(this));
        }
    }

    private void goToLoggedInScreen() {
        // we also need to fill in the provider object
        if (UserVO.getMe(this).isProvider) {
            UserVO.getMe(this);
            UserVO.provider = new ProviderVO();
            startMainProviderActivity();
        } else {
            startMainPatientActivity();
        }
    }

    private boolean isValid() {
        clearFieldBackgrounds();
        // All three checks run even after one fails, so every bad field is marked at once. For
        // example, an empty confirmation with a non-empty password marks the confirmation field
        // red twice, because it also differs from the password.
        boolean isValid = true;

        if (!mPasswordStrengthView.isValid()) {
            mPasswordField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }

        if (ViewUtils.isEditTextEmpty(mConfirmPasswordField)) {
            mConfirmPasswordField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }

        if (!mPasswordField.getText().toString().equals(mConfirmPasswordField.getText().toString())) {
            mConfirmPasswordField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }

        return isValid;
    }

    private void clearFieldBackgrounds() {
        // Restores the saved background first, so fields corrected since the last attempt lose
        // their red border. The confirmation field gets its own copy so the two fields do not
        // share one Drawable instance, whose state and callback belong to a single view.
        mPasswordField.setBackgroundDrawable(mOriginalEditTextBackground);
        mConfirmPasswordField.setBackgroundDrawable(mOriginalEditTextBackground.getConstantState().newDrawable());
    }

    private void startMainProviderActivity() {
        Intent intent = new Intent(this, MainProviderActivity.class);
        startActivity(intent);
    }

    private void startMainPatientActivity() {
        Intent intent = new Intent(this, MainPatientActivity.class);
        startActivity(intent);
    }

}
