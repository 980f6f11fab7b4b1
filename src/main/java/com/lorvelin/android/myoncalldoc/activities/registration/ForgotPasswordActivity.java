/*
 * Lets a user ask for a password reset email. The email field can be prefilled from EMAIL_EXTRA;
 * resetPassword validates it and sends it through WebService. While waiting, the button reads
 * "processing". The answer arrives as a WebEvent while the activity is registered as an observer.
 * "checkEmailCorrect" replaces the form with a confirmation naming the address, and
 * "checkEmailIncorrect" shows a toast; any WebEvent sets the button label back to "send".
 */
package com.lorvelin.android.myoncalldoc.activities.registration;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.utils.ValidatorUtils;

public class ForgotPasswordActivity extends BaseToolbarActivity implements IObserver
{
    /**
     * Optional key for prefilling the email; when absent, the field starts empty.
     */
    public static final String EMAIL_EXTRA = "forgotPasswordEmailEXTRA";
    private WebService mWebService;
    private EditText mEmailField;
    /**
     * Saved so isValid can restore the normal look after an earlier attempt marked the field red.
     */
    private Drawable mOriginalEditTextBackground;
    private TextView mForgotPasswordDesc;
    private Button mResetPasswordButton;
    /**
     * The address as submitted, which the confirmation text shows.
     */
    private String mEmailSent;
    
    public ForgotPasswordActivity()
    {
        mWebService = WebService.getInstance();
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mEmailField = (EditText) findViewById(R.id.emailField);
        mEmailField.setText(getIntent().getStringExtra(ForgotPasswordActivity.EMAIL_EXTRA));
        mForgotPasswordDesc = (TextView) findViewById(R.id.forgotPasswordDesc);
        mResetPasswordButton = (Button) findViewById(R.id.resetPasswordButton);
        // Captured before any validation, while the field still has its layout background.
        mOriginalEditTextBackground = mEmailField.getBackground();

    }

    @Override
    protected int getContentView()
    {
        return R.layout.activity_forgot_password;
    }

    @Override
    public void onPause()
    {
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        mWebService.registerObserver(this);
        super.onResume();
    }

    public void resetPassword(final View view)
    {
        if(isValid())
        {
            mEmailSent = mEmailField.getText().toString();
            mWebService.checkEmailForForgotPassword(this, mEmailSent);
            // The label only signals waiting; handleEvent sets it back once an answer arrives.
            mResetPasswordButton.setText(getText(R.string.processing));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.forgot_password, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int id = item.getItemId();
        switch(id)
        {
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.action_settings:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        
        return true;
    }

    @Override
    public void handleEvent(final Event event)
    {
        if(event instanceof WebEvent)
        {
            final WebEvent webEvent = (WebEvent) event;

            if(webEvent.code.equals("checkEmailCorrect"))
            {
                showThatEmailReceived();
            }
            else
            {
                if(webEvent.code.equals("checkEmailIncorrect"))
                {
                    ToastUtils.show(this, this.getResources().getText(R.string.email_has_not_been_found));
                }
            }

            // Runs for every WebEvent, matched or not; after success the button is already hidden.
            mResetPasswordButton.setText(getText(R.string.send));
        }
    }

    private void showThatEmailReceived()
    {
        mResetPasswordButton.setVisibility(View.GONE);
        mEmailField.setVisibility(View.GONE);
        // The string resource is a format pattern whose placeholder receives mEmailSent.
        String text = String.format(getResources().getString(R.string.we_have_sent_an_email_to), mEmailSent);
        mForgotPasswordDesc.setText(text);
    }
    
    private boolean isValid()
    {
        boolean isValid = true;
        // The background is reset first, so an email that is now valid loses the red border from
        // an earlier attempt.
        mEmailField.setBackgroundDrawable(mOriginalEditTextBackground);
        if(!ValidatorUtils.isValidEmail(mEmailField.getText()))
        {
            mEmailField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }
        return isValid;
    }
}
