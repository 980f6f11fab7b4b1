/*
 * Drives a five-step provider sign-up. The current registration fragment page validates and saves
 * its input, a page counter moves, and getFragmentByNumber picks the fragment with the matching
 * page number for the shared container. onCreate prepares the shared registration data for a
 * provider, and the current page's number label is refreshed as pages change. From the last page
 * the web service is asked to register the provider, and page changes stay locked until
 * handleEvent gets a result. The success code leads to the login screen; the failure code shows
 * the server's error details and unlocks navigation.
 */
package com.lorvelin.android.myoncalldoc.activities.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lorvelin.android.myoncalldoc.LoginActivity;
import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.fragments.registration.BaseRegFragmentPage;
import com.lorvelin.android.myoncalldoc.fragments.registration.provider.RegProviderFragmentPage1;
import com.lorvelin.android.myoncalldoc.fragments.registration.provider.RegProviderFragmentPage2;
import com.lorvelin.android.myoncalldoc.fragments.registration.provider.RegProviderFragmentPage3;
import com.lorvelin.android.myoncalldoc.fragments.registration.provider.RegProviderFragmentPage4;
import com.lorvelin.android.myoncalldoc.fragments.registration.provider.RegProviderFragmentPage5;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.interfaces.NavigationPage;
import com.lorvelin.android.myoncalldoc.model.data.RegistrationData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;

public class RegistrationProviderActivity extends BaseToolbarActivity implements IObserver, NavigationPage {

    private BaseRegFragmentPage mFragmentPage1;
    private BaseRegFragmentPage mFragmentPage2;
    private BaseRegFragmentPage mFragmentPage3;
    private BaseRegFragmentPage mFragmentPage4;
    private BaseRegFragmentPage mFragmentPage5;

    private WebService mWebService = WebService.getInstance();
    private BaseRegFragmentPage mCurrentFragmentPage;

    /**
     * False only while a registration request is pending; both clickNext and clickBack check it
     * before moving.
     */
    private boolean mCanChangePage = true;

    private int mCurrentPageNum = 1;
    private int mTotalPages = 5;

    private RegistrationData mRegData = RegistrationData.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Prepares the shared registration data for a provider sign-up, using this activity as
        // context.
        mRegData.initProvider(this);

        mFragmentPage1 = new RegProviderFragmentPage1();
        mFragmentPage1.setRegPage(this);
        mFragmentPage2 = new RegProviderFragmentPage2();
        mFragmentPage2.setRegPage(this);
        mFragmentPage3 = new RegProviderFragmentPage3();
        mFragmentPage3.setRegPage(this);
        mFragmentPage4 = new RegProviderFragmentPage4();
        mFragmentPage4.setRegPage(this);
        mFragmentPage5 = new RegProviderFragmentPage5();
        mFragmentPage5.setRegPage(this);

        mCurrentFragmentPage = mFragmentPage1;

        setCurrentFragment();
        // The fragment transaction commits asynchronously, so the page's number field may not
        // exist yet. setTextToPageNumField checks for null and skips the update in that case.
        setTextToPageNumField();


    }

    @Override
    protected int getContentView() {
        return R.layout.activity_registration_provider;
    }

    private void setCurrentFragment() {
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, mCurrentFragmentPage).commit();
    }

    @Override
    public void onResume() {
        // Registers this activity for web service events only between onResume and onPause, so
        // responses that arrive while it is paused are not handled here.
        mWebService.registerObserver(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void clickNext(View view) {
        // Input is checked and saved before any move forward. On page 5 of 5 the counter cannot
        // pass mTotalPages, so the click submits the registration instead.
        if (mCanChangePage && mCurrentFragmentPage.isValid()) {
            mCurrentFragmentPage.saveUserInput();
            if (mCurrentPageNum + 1 <= mTotalPages) {
                mCurrentPageNum++;
                // The counter is advanced first and then mapped to a fragment; if no fragment
                // reports that number, the container is left as it was.
                mCurrentFragmentPage = getFragmentByNumber(mCurrentPageNum);
                if (mCurrentFragmentPage != null) {
                    setCurrentFragment();
                }
            } else if (mCurrentPageNum == mTotalPages) {
                finishRegistration();
            }
        }
    }

    @Override
    public void clickBack(View view) {
        // Back stops at page 1 and neither validates nor saves the current page.
        if (mCanChangePage && mCurrentPageNum - 1 >= 1) {
            mCurrentPageNum--;
            mCurrentFragmentPage = getFragmentByNumber(mCurrentPageNum);
            if (mCurrentFragmentPage != null) {
                setCurrentFragment();
                setTextToPageNumField();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registration_patient, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings: {
                break;
            }
            case android.R.id.home: {
                onMenuButtonClicked();
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    private void onMenuButtonClicked() {
        // On page 1 this returns to the previous screen. The clickBack call afterwards has no
        // effect there, since the counter cannot drop below 1.
        if (mCurrentPageNum == 1) {
            // return on Login activity
            super.onBackPressed();
        }
        clickBack(null);
    }

    private void finishRegistration() {
        mCanChangePage = false; // prevent page changing while waiting for response

        mCurrentFragmentPage.getNextButton().setText(getText(R.string.processing));
        mCurrentFragmentPage.getNextButton().setPadding(10, 10, 10, 10);

        mWebService.registerProvider(this);
    }

    private void setTextToPageNumField() {
        if (mCurrentFragmentPage.getPageNumViewField() != null) {
            mCurrentFragmentPage.getPageNumViewField().setText(mCurrentPageNum + " / " + mTotalPages);
        }
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;
            // Success does not log the provider in; the user is sent to the login screen to sign
            // in.
            if (webEvent.code.equals("providerSuccessfullyRegistered")) {
                ToastUtils.show(this, getText(R.string.registration_successful));
                startLoginActivity();
            } else if (webEvent.code.equals("providerRegistrationFailed")) {
                showRegistrationFail(webEvent.data);
                mCanChangePage = true;
            }
        }
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void showRegistrationFail(String data) {
        ToastUtils.show(this, getText(R.string.registration_failed));
        // show errors details to user in Toast
        Toast.makeText(this, JSONParser.parseProviderRegistrationErrors(data), Toast.LENGTH_LONG).show();
        // Restores the button label so the user can submit again once handleEvent unlocks
        // navigation.
        mCurrentFragmentPage.getNextButton().setText(getText(R.string.done));
        mCurrentFragmentPage.getNextButton().setPadding(30, 10, 10, 30);
    }

    private BaseRegFragmentPage getFragmentByNumber(int number) {
        BaseRegFragmentPage fragment = null;
        // Checks pages from 5 down to 1 and returns the first whose getPageNumber equals the
        // argument, or null if none does. For example, 3 returns mFragmentPage3 when that page
        // reports number 3.
        if (number == mFragmentPage5.getPageNumber()) {
            fragment = mFragmentPage5;
        } else if (number == mFragmentPage4.getPageNumber()) {
            fragment = mFragmentPage4;
        } else if (number == mFragmentPage3.getPageNumber()) {
            fragment = mFragmentPage3;
        } else if (number == mFragmentPage2.getPageNumber()) {
            fragment = mFragmentPage2;
        } else if (number == mFragmentPage1.getPageNumber()) {
            fragment = mFragmentPage1;
        }

        return fragment;
    }

}
