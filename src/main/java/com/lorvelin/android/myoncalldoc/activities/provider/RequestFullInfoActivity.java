/*
 * Shows one appointment request passed in through the intent and lets the provider accept or
 * decline it. The request is read once in onCreate, and its fields are copied into cached views.
 * Accept and Decline show a progress dialog, disable both buttons and call WebService. The answer
 * comes back as a WebEvent through handleEvent, which updates the status view and sets RESULT_OK.
 * The activity is a WebService observer only between onResume and onPause, so it only receives
 * answers while it is in the foreground.
 */
package com.lorvelin.android.myoncalldoc.activities.provider;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.info.HealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.fragments.utils.DateConverter;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.MyRequestVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class RequestFullInfoActivity extends BaseToolbarActivity implements IObserver
{
    /**
     * Key under which the caller must put a parcelable MyRequestVO; if it is missing, onCreate
     * leaves the inflated views unfilled.
     */
    public static final String EXTRA_MESSAGE = "requestFullInfoActivityExtra";
    private static final String TAG = "" + RequestFullInfoActivity.class;
    private ProgressDialog mProgressDialog;
    /**
     * Maps request status codes, as strings "0", "1" and "2", to their display texts;
     * fillLayoutWithData uses it both as the set of known statuses and as the label source.
     */
    private Map<String, String> mStatusMap;
    private ImageView mAvatarView;
    private TextView mFullNameField;
    private TextView mDateField;
    private TextView mTimeField;
    private TextView mAppointmentReasonField;
    private TextView mStatusField;
    private LinearLayout mButtonsBar;
    private Button mAcceptButton;
    private Button mDeclineButton;
    private WebService mWebService;
    private MyRequestVO mRequestVO;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mStatusMap = new HashMap<>();
        mStatusMap.put("0", getText(R.string.requested).toString());
        mStatusMap.put("1", getText(R.string.declined).toString());
        mStatusMap.put("2", getText(R.string.confirmed).toString());
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.title_request_dialog);
        mProgressDialog.setMessage(getResources().getString(R.string.message_request_dialog));
        mWebService = WebService.getInstance();
        
        // Views must be cached here before fillLayoutWithData writes to them.
        getLayout();
        mRequestVO = getIntent().getParcelableExtra(EXTRA_MESSAGE);
        Log.d(TAG, "We got this request from intent: " + mRequestVO);
        
        // Null when the extra is absent, in which case no field is filled.
        if(mRequestVO != null)
        {
            fillLayoutWithData();
        }
    }
    
    @Override
    protected int getContentView()
    {
        return R.layout.activity_request_info_provider;
    }
    
    @Override
    public void onBackPressed()
    {
        // Finishes without setting a result, so the caller gets RESULT_OK only if handleEvent
        // already handled an accept or decline; otherwise Android's default RESULT_CANCELED
        // applies.
        finish();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // The toolbar up arrow takes the same path as Back.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void handleEvent(Event event)
    {
        if(event instanceof WebEvent)
        {
            WebEvent webEvent = (WebEvent) event;
            // The dialog is hidden for any WebEvent, whatever its code.
            mProgressDialog.hide();
            
            // The accepted look matches status 2 in fillLayoutWithData, and hiding the buttons bar
            // stops the request being answered twice; RESULT_OK reports the change back to the
            // caller.
            if(webEvent.code.equals("providerRequestAccepted"))
            {
                mStatusField.setTextColor(getResources().getColor(R.color.light_green));
                mStatusField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.tick_green), null, null, null);
                mStatusField.setText(getText(R.string.confirmed).toString());
                mStatusField.setVisibility(View.VISIBLE);
                mButtonsBar.setVisibility(View.GONE);
                setResult(RESULT_OK);
            }
            
            // Mirrors the status 1 look: orange text, red cancel icon and the declined label.
            if(webEvent.code.equals("providerRequestDeclined"))
            {
                mStatusField.setTextColor(getResources().getColor(R.color.dark_orange));
                mStatusField.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_action_cancel_red),
                        null, null, null);
                mStatusField.setText(getText(R.string.declined).toString());
                mStatusField.setVisibility(View.VISIBLE);
                mButtonsBar.setVisibility(View.GONE);
                setResult(RESULT_OK);
            }
        }
    }
    
    @Override
    protected void onPause()
    {
        // Pairs with registration in onResume, so events arrive only while this screen is in the
        // foreground.
        mWebService.removeObserver(this);
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        mWebService.registerObserver(this);
        super.onResume();
    }
    
    public void onViewHealthHistoryButtonClick(View view)
    {
        Intent intent = new Intent(this, HealthHistoryActivity.class);
        // Passes the patient id and photo URL under the "patientID" and "avatarUrl" keys.
        intent.putExtra("patientID", Integer.valueOf(mRequestVO.patientId));
        intent.putExtra("avatarUrl", mRequestVO.photoURL);
        startActivity(intent);
    }
    
    public void onAcceptButtonClick(View v)
    {
        // The dialog and disabled buttons cover the wait for the answer, which arrives later
        // through handleEvent, and prevent a second tap from sending another request.
        mProgressDialog.show();
        disableButtons();
        // The current user's token from UserVO goes with the request id.
        mWebService.confirmProviderRequest(this, mRequestVO.id, UserVO.getMe(this).getToken(this));
    }

    public void onDeclineButtonClick(View v)
    {
        mProgressDialog.show();
        disableButtons();
        mWebService.declineProviderRequest(this, mRequestVO.id, UserVO.getMe(this).getToken(this));
    }
    
    private void disableButtons()
    {
        mAcceptButton.setEnabled(false);
        mDeclineButton.setEnabled(false);
    }
    
    /**
     * Caches every view this activity writes to.
     */
    private void getLayout()
    {
        mAvatarView = (ImageView) findViewById(R.id.avatarView);
        mFullNameField = (TextView) findViewById(R.id.fullNameField);
        mDateField = (TextView) findViewById(R.id.dateField);
        mTimeField = (TextView) findViewById(R.id.timeField);
        mAppointmentReasonField = (TextView) findViewById(R.id.appointmentReasonField);
        mStatusField = (TextView) findViewById(R.id.statusField);
        mButtonsBar = (LinearLayout) findViewById(R.id.buttonsLayout);
        mAcceptButton = (Button) findViewById(R.id.acceptRequestButton);
        mDeclineButton = (Button) findViewById(R.id.declineRequestButton);
    }
    
    private void fillLayoutWithData()
    {
        // The avatar is only loaded when a URL exists; otherwise the ImageView keeps whatever the
        // layout gives it.
        if(mRequestVO.photoURL != null)
        {
            mWebService.loadImageToImageView(this, mRequestVO.photoURL, mAvatarView);
        }
        
        // Salutation is passed through capitalize and then withDot, followed by first and last
        // name, each separated by a space.
        mFullNameField.setText(
                StringUtils.withDot(StringUtils.capitalize(mRequestVO.patientSalutation)) + " "
                        + mRequestVO.firstName + " " + mRequestVO.lastName);
        // The raw date goes through DateConverter.fromHyphenToSlashMonth before
        // DateUtils.maybeTomorrowString formats it for display.
        mDateField.setText(DateUtils.maybeTomorrowString(DateConverter.fromHyphenToSlashMonth(mRequestVO.date), this));
        mTimeField.setText(mRequestVO.time);
        mAppointmentReasonField.setText(mRequestVO.reason);

        // Any status other than 0, 1 or 2 leaves the status view and buttons bar exactly as the
        // layout inflated them.
        if(mStatusMap.containsKey(String.valueOf(mRequestVO.status)))
        {
            Drawable statusDrawable = null;
            int statusColor;
            
            // Status 1 gives orange text and a cross, and status 2 gives green text and a tick;
            // the default branch only runs for 0, which takes the else path below, so its gray
            // colour is never applied.
            switch(mRequestVO.status)
            {
                case 1:
                    statusColor = getResources().getColor(R.color.dark_orange);
                    statusDrawable = getResources().getDrawable(R.drawable.ic_action_cancel_red);
                    break;
                case 2:
                    statusColor = getResources().getColor(R.color.light_green);
                    statusDrawable = getResources().getDrawable(R.drawable.tick_green);
                    break;
                default:
                    statusColor = getResources().getColor(R.color.gray_menu);
                    break;
            }
            
            // For example, status 2 shows the green "confirmed" label with a tick, and the buttons
            // bar keeps its layout visibility.
            if(mRequestVO.status != 0)
            {
                mStatusField.setTextColor(statusColor);
                mStatusField.setText(mStatusMap.get(String.valueOf(mRequestVO.status)));
                mStatusField.setCompoundDrawablesWithIntrinsicBounds(statusDrawable, null, null, null);
            }
            else
            {
                // Still pending: hide the status and offer accept/decline
                mStatusField.setVisibility(View.GONE);
                mButtonsBar.setVisibility(View.VISIBLE);
            }
        }
    }
    
}
