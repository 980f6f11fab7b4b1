/*
 * Drives a three-step patient sign-up in which one registration fragment page at a time fills a
 * single container. Next and back clicks move a page counter and swap in the fragment whose page
 * number matches. Before moving forward, the current page checks and saves its input into the
 * shared registration data, which onCreate resets. After the last page the web service is asked to
 * register the patient, and page changes stay locked until handleEvent receives the result.
 * Success either returns to login or logs the new user in and opens the main or plan purchase
 * screen; failure unlocks navigation.
 */
package com.lorvelin.android.myoncalldoc.activities.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.LoginActivity;
import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.buying.BuySelectedPlanActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.fragments.registration.BaseRegFragmentPage;
import com.lorvelin.android.myoncalldoc.fragments.registration.RegFragmentPage1;
import com.lorvelin.android.myoncalldoc.fragments.registration.RegFragmentPage2;
import com.lorvelin.android.myoncalldoc.fragments.registration.RegFragmentPage3;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.interfaces.NavigationPage;
import com.lorvelin.android.myoncalldoc.model.data.RegistrationData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationPatientVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;

public class RegistrationPatientActivity extends BaseToolbarActivity implements IObserver, NavigationPage {

    private BaseRegFragmentPage mFragmentPage1;
    private BaseRegFragmentPage mFragmentPage2;
    private BaseRegFragmentPage mFragmentPage3;

    private BaseRegFragmentPage mCurrentFragmentPage;
    /**
     * One-based index of the page on screen. It is compared with each page's getPageNumber to pick
     * the fragment, and stays between 1 and mTotalPages.
     */
    private int mCurrentPageNum = 1;
    private int mTotalPages = 3;
    private RegistrationData mRegData = RegistrationData.getInstance();

    private WebService mWebService = WebService.getInstance();
    /**
     * Cleared while a registration request is pending, so next and back clicks are ignored; it is
     * set again only when the request fails.
     */
    private boolean mCanChangePages = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets the shared registration data so that input from an earlier sign-up does not carry
        // into this one.
        mRegData.init();

        mFragmentPage1 = new RegFragmentPage1();
        mFragmentPage1.setRegPage(this);
        mFragmentPage2 = new RegFragmentPage2();
        mFragmentPage2.setRegPage(this);
        mFragmentPage3 = new RegFragmentPage3();
        mFragmentPage3.setRegPage(this);

        mCurrentFragmentPage = mFragmentPage1;

        setCurrentFragment();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_registration_patient;
    }

    @Override
    public void onPause() {
        // Stops receiving web service events while the activity is paused; onResume registers it
        // again.
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        mWebService.registerObserver(this);
        super.onResume();
    }

    @Override
    public void clickNext(View view) {
        // Nothing moves unless the current page accepts its input, which is saved before the page
        // changes, so each step's data is kept if the user later goes back.
        if (mCanChangePages && mCurrentFragmentPage.isValid()) {
            mCurrentFragmentPage.saveUserInput();
            // Example with three pages: on page 1 the counter becomes 2 and page 2 is shown. On
            // page 3, 3 + 1 exceeds 3, so the second branch calls finishRegistration instead.
            if (mCurrentPageNum + 1 <= mTotalPages) {
                mCurrentPageNum++;
                if (mCurrentPageNum == mFragmentPage3.getPageNumber()) {
                    mCurrentFragmentPage = mFragmentPage3;
                } else if (mCurrentPageNum == mFragmentPage2.getPageNumber()) {
                    mCurrentFragmentPage = mFragmentPage2;
                } else {
                    return;
                }
                setCurrentFragment();
            } else if (mCurrentPageNum == mTotalPages) {
                finishRegistration();
            }
        }
    }

    private void setCurrentFragment(){
        // replace() detaches whatever page is in the container, so only one registration page is
        // attached at a time. The commit itself runs asynchronously.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, mCurrentFragmentPage).commit();
    }

    @Override
    public void clickBack(View view) {
        // Back never goes below page 1, and unlike next it neither validates nor saves the current
        // page.
        if (mCanChangePages && mCurrentPageNum - 1 >= 1) {
            mCurrentPageNum--;
            if (mCurrentPageNum == mFragmentPage2.getPageNumber()) {
                mCurrentFragmentPage = mFragmentPage2;
            } else if (mCurrentPageNum == mFragmentPage1.getPageNumber()) {
                mCurrentFragmentPage = mFragmentPage1;
            } else {
                return;
            }
            setCurrentFragment();
        }
    }

    // NavigationPage implementation end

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
        // On page 1 this returns to the previous screen. The clickBack that follows then does
        // nothing, because the counter cannot drop below 1.
        if (mCurrentPageNum == 1) {
            // return on Login activity
            super.onBackPressed();
        }
        clickBack(null);
    }

    private void finishRegistration(){
        // Locks navigation until handleEvent gets a success or failure code, and shows a
        // processing label on the last page's next button.
        mCanChangePages = false;

        mCurrentFragmentPage.getNextButton().setText(getText(R.string.processing));
        mCurrentFragmentPage.getNextButton().setPadding(10, 10, 10, 10);

        mWebService.registerPatient(this);
    }

    private void setTextToPageNumField(TextView pageNumField){
        if (pageNumField != null) {
            pageNumField.setText(mCurrentPageNum + " / " + mTotalPages);
        }
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;
            if (webEvent.code.equals("patientSuccessfullyRegistered")) {
                // A child registration logs no one in; the user is sent to the login screen
                // instead.
                if (RegistrationPatientVO.last.isChildRegistration) {
                    ToastUtils.show(this, "Registration successful");
                    startLoginActivity();
                } else {
                    // Any other registration returns login info in the event data. It is accepted
                    // only when it parses into a user that has a token.
                    UserVO user = JSONParser.parseLoginInfo(webEvent.data, this);
                    if (user != null && user.getToken(this) != null) {
                        // Successful log in
                        UserVO .setMe(user); // now me is setted
                        // check if need to pay plan
                        if (RegistrationPatientVO.last.selectedPlan == 3
                                && TextUtils.isEmpty(RegistrationPatientVO.last.providerPrice)) {
                            startMainActivity();
                        } else {
                            startBuySelectedPlanActivity();
                        }
                    } else {
                        // A response without a usable user is handled like a failed registration,
                        // and navigation is unlocked so the user can submit again.
                        showRegistrationFail(mCurrentFragmentPage.getNextButton());
                        mCanChangePages = true;
                    }
                }
            }
            else if (webEvent.code.equals("patientRegistrationFailed")) {
                showRegistrationFail(mCurrentFragmentPage.getNextButton());
                mCanChangePages = true;
            }
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainPatientActivity.class);
        startActivity(intent);
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void startBuySelectedPlanActivity() {
        Intent intent = new Intent(this, BuySelectedPlanActivity.class);
        // Tells the purchase screen it was opened from registration, and passes the price taken
        // from the last registration request, which may be empty.
        intent.putExtra(BuySelectedPlanActivity.EXTRA_FROM_REGISTRATION, true);
        intent.putExtra(BuySelectedPlanActivity.EXTRA_PROVIDER_PRICE, RegistrationPatientVO.last.providerPrice);
        startActivity(intent);
    }

    private void showRegistrationFail(Button nextButton) {
        ToastUtils.show(this, getText(R.string.registration_failed));
        nextButton.setText(getText(R.string.done));
        mCurrentFragmentPage.getNextButton().setPadding(30, 10, 10, 30);
    }
}
