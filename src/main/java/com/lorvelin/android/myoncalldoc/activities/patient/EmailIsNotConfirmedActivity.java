/*
 * Screen for a user whose email is not yet confirmed, with a logout path on the toolbar home
 * button and a confirm button that moves the user on. Providers go straight to the provider main
 * screen with a fresh ProviderVO. Patients instead send a patient-info request to the shared
 * WebService, and the reply reaches handleEvent, which picks the patient main screen or the
 * health-history editor. The activity is a WebService observer only between onResume and onPause,
 * so replies are handled only while it is in the foreground.
 */
package com.lorvelin.android.myoncalldoc.activities.patient;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorvelin.android.myoncalldoc.LoginActivity;
import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.info.EditHealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainProviderActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.HealthHistoryVO;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.AuthService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;

public class EmailIsNotConfirmedActivity extends BaseToolbarActivity implements IObserver {

    private static final WebService mWebService = WebService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.logout);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_email_is_not_confirmed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here pairs with removal in onPause, so this screen stops receiving web
        // events once it leaves the foreground.
        mWebService.registerObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebService.removeObserver(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_email_is_not_confirmed, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        int id = item.getItemId();

        // The home button logs out instead of navigating up: logout runs first, then the login
        // screen starts, and finish drops this screen so Back from login cannot return here.
        if (id == android.R.id.home) {

            AuthService.logout(this);
            startLoginActivity();
            finish();

            result = true;
        } else {

            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void handleEvent(Event event) {

        if (event instanceof WebEvent) {

            WebEvent webEvent = (WebEvent) event;

            // This is the reply to the request sent by confirmedEmail for patients. The current
            // patient object is passed to the parser and replaced by its result, and that result's
            // hasHealthHistory flag chooses the next screen.
            if (webEvent.code.equals("patientInfoReceived")) {
                UserVO.getMe(this).patient = JSONParser.parsePatientInfo(webEvent.data, UserVO.getMe(this).patient);

                if (UserVO.getMe(this).patient.hasHealthHistory) {
                    startMainPatientActivity();
                } else {
                    startEditHealthHistoryActivity();
                }
            }
        }
    }

    private void startLoginActivity() {

        Intent intent = new Intent(this, LoginActivity.class);

        startActivity(intent);
    }

    private void startEditHealthHistoryActivity() {

        Intent intent = new Intent(this, EditHealthHistoryActivity.class);

        // The editor is given an empty HealthHistoryVO plus a returnToProvidersList flag set to
        // true.
        intent.putExtra("patientHealthHistory", new HealthHistoryVO());
        intent.putExtra("returnToProvidersList", true);

        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back never returns to an earlier screen here; it opens the device home screen and leaves
        // this activity in its task.
        startHomeActivity();
    }


    private void startHomeActivity() {

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        // The home launcher lives in another task, so the intent needs FLAG_ACTIVITY_NEW_TASK to
        // start it from this activity.
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Takes a View so it can serve as a button click handler. The provider branch navigates at
     * once, while the patient branch only sends a request, and handleEvent finishes the job.
     */
    public void confirmedEmail(View view) {
        if (UserVO.getMe(this).isProvider) {
            // The provider gets a new empty ProviderVO before its main screen opens, and no server
            // request is made for it.
            UserVO.getMe(this).provider = new ProviderVO();
            startMainProviderActivity();
        } else {
            mWebService.requestPatientInfoByToken(this, UserVO.getMe(this).getToken(this));
        }
    }

    private void startMainPatientActivity() {

        Intent intent = new Intent(this, MainPatientActivity.class);

        startActivity(intent);
    }

    private void startMainProviderActivity() {

        Intent intent = new Intent(this, MainProviderActivity.class);

        startActivity(intent);
    }
}
