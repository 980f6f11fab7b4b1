/*
 * Lets a patient request a call with one provider, whose id arrives as the EXTRA_MESSAGE intent
 * extra and is looked up through Providers. call() checks the reason field, sends an appointment
 * request marked audio or video and puts the call button into a waiting state. The web service's
 * answer comes back through handleEvent: success records the call and opens the call screen, and
 * failure re-enables the button and reports why, opening the credit purchase screen when the
 * response has an amount field. A socket endCall event shows an alert, stops observing and, two
 * seconds later, returns to the main screen for the user's role.
 */
package com.lorvelin.android.myoncalldoc.activities.patient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.CallActivity;
import com.lorvelin.android.myoncalldoc.activities.buying.BuyConsultationCreditsActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainProviderActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.CallsData;
import com.lorvelin.android.myoncalldoc.model.data.Providers;
import com.lorvelin.android.myoncalldoc.model.events.SocketEvent;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.CallAppointmentVO;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.SocketService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.views.DialogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentRequestActivity extends BaseToolbarActivity implements IObserver {
    /**
     * Key for the provider id extra that the starting intent must carry; both onCreate and call
     * read it.
     */
    public static final String EXTRA_MESSAGE = "com.lorvelin.android.myoncalldoc.activities.patient.AppointmentRequestActivity.EXTRA_MESSAGE";

    private RadioButton mAudioAndVideoRadioButton;
    private EditText mReasonField;
    private Button mCallButton;
    private ProviderVO mProvider;
    private WebService mWebService = WebService.getInstance();
    private SocketService mSocketService = SocketService.getInstance();
    /**
     * Created with the activity and used to delay navigation after a session has ended.
     */
    protected Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String providerId = getIntent().getStringExtra(AppointmentRequestActivity.EXTRA_MESSAGE);
        // The lookup can yield null; call() tries it again before using the provider.
        mProvider = Providers.getProviderById(providerId, this);
        mReasonField = (EditText) findViewById(R.id.reasonField);
        mCallButton = (Button) findViewById(R.id.callButton);
        mAudioAndVideoRadioButton = (RadioButton) findViewById(R.id.videoRadioButton);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_appointment_request;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_appointment_request, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            // The up button acts like the back button.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            // The settings item is consumed with no action.
            case R.id.action_settings:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Observers are removed while paused and registered again in onResume.
        mWebService.removeObserver(this);
        mSocketService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        mWebService.registerObserver(this);
        mSocketService.registerObserver(this);
        super.onResume();
    }

    @Override
    public void handleEvent(Event event) {
        // Each cast selects a private overload at compile time, so this method does not call
        // itself again.
        if (event instanceof SocketEvent) {
            handleEvent((SocketEvent) event);
        } else if (event instanceof WebEvent) {
            handleEvent((WebEvent) event);
        }
    }

    private void handleEvent(SocketEvent event) {
        if(event.code.equals("endCall")) {
            DialogManager.showAlert(this,
                    getText(R.string.session_ended).toString(),
                    getText(R.string.your_opponent_has_ended_this_session).toString());
            // The alert shows first; navigation waits 2000 ms so it can be read, and observers are
            // removed at once so no later events are handled during the wait.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToStartScreen();
                }
            }, 2000);
            mWebService.removeObserver(this);
            mSocketService.removeObserver(this);
        }
    }

    private void handleEvent(WebEvent event) {
        if (event.code.equals("callAppointmentSucceed")) {
            // The parsed call is stored as CallsData.current before the call screen opens.
            CallsData.current = CallsData.addCallFromJSON(event.data);
            startCallActivity();
        } else if(event.code.equals("callAppointmentFailed")) {
            parseWrongAPIAnswer(event.data);
            // Re-enables the button so the user can try again.
            changeState(false);
        }
    }

    public void call(View view) {
        // Only an exactly empty reason is rejected: a toast is shown and nothing is sent, while a
        // reason made only of spaces passes.
        if(mReasonField.getText().toString().isEmpty()) {
            ToastUtils.show(this, getText(R.string.fill_reason_field));
        } else {
            if(mProvider == null) {
                mProvider = Providers.getProviderById(getIntent().getStringExtra(AppointmentRequestActivity.EXTRA_MESSAGE), this);
                if(mProvider == null) {
                    // If the provider still cannot be found, the method returns with no message
                    // and the button unchanged.
                    return;
                }
            }

            CallAppointmentVO callData = new CallAppointmentVO();
            callData.providerId = mProvider.id;
            callData.reason = mReasonField.getText().toString();
            // A checked video radio button sends "video"; otherwise "audio" is sent.
            callData.communication = mAudioAndVideoRadioButton.isChecked() ? "video" : "audio";
            mWebService.callAppointment(this, callData, UserVO.getMe(this).getToken(this));
            // The button stays disabled until a callAppointment result event arrives.
            changeState(true);
        }
    }

    private void startCallActivity() {
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("fromActivityExtra", "fromProviderProfile");
        // The formatted salutation, first name and last name are joined with single spaces; the
        // salutation and last name are also passed on their own.
        intent.putExtra("providerFullName", StringUtils.withDot(StringUtils.capitalize(mProvider.salutation))+" "+ mProvider.firstName +" "+ mProvider.lastName);
        intent.putExtra("providerSalutation", StringUtils.withDot(StringUtils.capitalize(mProvider.salutation)));
        intent.putExtra("providerLastName", mProvider.lastName);
        startActivity(intent);
    }

    private void changeState(boolean isWaiting) {
        if(isWaiting) {
            mCallButton.setText(getText(R.string.waiting));
            mCallButton.setEnabled(false);
        } else {
            mCallButton.setText(getText(R.string.call));
            mCallButton.setEnabled(true);
        }
    }

    private void parseWrongAPIAnswer(String result) {
        // A non-empty JSON body with an "amount" key means there is not enough credit: a toast
        // shows and the purchase screen opens, returning early. An empty body, invalid JSON or
        // JSON without that key falls through to the generic wrong-response toast.
        if(!result.isEmpty()) {
            try {
                JSONObject object = new JSONObject(result);
                if (object.has("amount")) {
                    ToastUtils.show(this, getText(R.string.there_is_not_enough_credit));
                    startBuyConsultationActivity();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ToastUtils.show(this, getText(R.string.wrong_server_response));
    }

    private void startBuyConsultationActivity() {
        Intent intent = new Intent(this, BuyConsultationCreditsActivity.class);
        startActivity(intent);
    }

    private void goToStartScreen() {
        // The user's isProvider flag decides which main screen opens.
        if(UserVO.getMe(this).isProvider) {
            startMainProviderActivity();
        } else {
            startMainPatientActivity();
        }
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
