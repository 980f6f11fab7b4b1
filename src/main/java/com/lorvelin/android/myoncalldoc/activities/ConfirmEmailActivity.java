package com.lorvelin.android.myoncalldoc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.LoginActivity;
import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.services.WebService;

/**
 * Opened by the e-mail confirmation link (a path containing /confirm/), forwarded by
 * SplashScreenActivity. The link itself is the confirmation request, so it is loaded as is; the
 * reply shows whether it confirmed the address, and the user then goes on to log in.
 */
public class ConfirmEmailActivity extends BaseToolbarActivity implements IObserver {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.confirm_email_title);

        WebService.getInstance().confirmEmail(getIntent().getDataString(), this);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_confirm_email;
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebService.getInstance().registerObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebService.getInstance().removeObserver(this);
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;
            TextView message = (TextView) findViewById(R.id.confirmEmailMessage);
            if (webEvent.code.equals(WebEvent.CONFIRM_EMAIL_CORRECT)) {
                message.setText(R.string.confirm_email_message);
            } else if (webEvent.code.equals(WebEvent.CONFIRM_EMAIL_INCORRECT)) {
                message.setText(R.string.incorrect_confirmation_token);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goToLoginActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        goToLoginActivity();
    }

    /**
     * Click handler of the log-in button.
     */
    public void login(View view) {
        goToLoginActivity();
    }

    private void goToLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
}
