/*
 * Entry screen for users who are not signed in. On creation it asks the shared WebService for the
 * latest app version. While resumed it is registered as an observer, so the reply reaches
 * handleEvent, which passes the parsed minimum and latest version numbers to AppVersionManager.
 * The member, provider, sign-in and provider-list buttons each check network availability first
 * and then AppVersionManager.isVersionSupported. Each then opens its screen, shows the
 * not-supported dialog, or shows the no-internet toast. Sign-in is started for a result so that it
 * can close this screen, and Back goes to the home screen instead of leaving the activity.
 */
package com.lorvelin.android.myoncalldoc;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.InfoActivity;
import com.lorvelin.android.myoncalldoc.activities.SignInActivity;
import com.lorvelin.android.myoncalldoc.activities.info.OurProvidersActivity;
import com.lorvelin.android.myoncalldoc.activities.registration.GetStartedRegProviderActivity;
import com.lorvelin.android.myoncalldoc.activities.registration.SelectPlanActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.services.NetworkService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.AppVersionManager;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;

public class LoginActivity extends BaseToolbarActivity implements IObserver {

    public static boolean isLaunchedFirstTime = false;

    /**
     * The singleton that receives the version request also receives the observer registration, so
     * its reply is delivered back to this screen.
     */
    private WebService mWebService = WebService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        // getActionBar can return null, for example under a theme without an action bar, so it is
        // hidden only when present.
        if (actionBar != null) actionBar.hide();

        setContentView(R.layout.activity_login);
        // The answer arrives as a WebEvent in handleEvent, which only receives events while
        // registered, between onResume and onPause.
        mWebService.requestLatestVersion(this);
    }

    @Override
    protected void prepareToolbar() {
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_login;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the info item counts as handled; any other item returns whatever the
        // superclass decides.
        boolean retValue = true;
        if (item.getItemId() == R.id.actionInfo) {
            startInfoActivity();
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    public void onBackPressed() {
        // Opens the home screen in a new task instead of calling super, so this activity is not
        // finished by Back.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeObserver in onPause, so the singleton drops its reference to this
        // activity whenever it is not in the foreground.
        mWebService.registerObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebService.removeObserver(this);
    }

    @Override
    public void handleEvent(Event e) {
        if (e instanceof WebEvent) {
            WebEvent we = (WebEvent) e;
            // Only the latest-version reply is acted on; every other web event code is ignored
            // here.
            if (we.code.equals(WebEvent.LATEST_VERSION_RECEIVED)) {
                int minimalSupportedVersion = JSONParser.parseMinimalSupportedVersion(we.data);
                int latestVersion = JSONParser.parseLatestVersion(we.data);
                // Both numbers come from the same response payload and are checked together in one
                // call.
                AppVersionManager.checkVersion(this, minimalSupportedVersion, latestVersion);
            }
        }
    }

    public void openInfo(View v) {
        startInfoActivity();
    }

    public void becomeMember(View v) {
        // Same guard order as the other navigation handlers: connectivity is tested first, so
        // without a network the toast shows even if the version is unsupported.
        if (NetworkService.isInternetAvailable(this)) {
            if (AppVersionManager.isVersionSupported()) {
                Intent intent = new Intent(this, SelectPlanActivity.class);
                this.startActivity(intent);
            } else {
                // All four handlers open the same preferences name, so the dialog always gets an
                // editor for one shared store.
                SharedPreferences.Editor editor = getSharedPreferences("appVersionManager10", MODE_PRIVATE).edit();
                AppVersionManager.showNotSupportedDialog(this, editor);
            }
        } else {
            ToastUtils.show(this, getString(R.string.no_internet));
        }
    }

    public void becomeProvider(View v) {
        if (NetworkService.isInternetAvailable(this)) {
            if (AppVersionManager.isVersionSupported()) {
                Intent intent = new Intent(this, GetStartedRegProviderActivity.class);
                this.startActivity(intent);
            } else {
                SharedPreferences.Editor editor = getSharedPreferences("appVersionManager10", MODE_PRIVATE).edit();
                AppVersionManager.showNotSupportedDialog(this, editor);
            }
        } else {
            ToastUtils.show(this, getString(R.string.no_internet));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the sign-in launch uses startActivityForResult, and a RESULT_OK from it closes this
        // screen; the request code is not checked, and any other result leaves the screen open.
        if (resultCode == RESULT_OK) {
            this.finish();
        }
    }

    public void login(View v) {
        if (NetworkService.isInternetAvailable(this)) {
            if (AppVersionManager.isVersionSupported()) {
                Intent intent = new Intent(this, SignInActivity.class);
                // Request code 1 is not inspected in onActivityResult.
                startActivityForResult(intent, 1);
            } else {
                SharedPreferences.Editor editor = getSharedPreferences("appVersionManager10", MODE_PRIVATE).edit();
                AppVersionManager.showNotSupportedDialog(this, editor);
            }
        } else {
            ToastUtils.show(this, getString(R.string.no_internet));
        }
    }

    public void startOurProvidersActivity(View view) {
        // Same connectivity-then-version guard as becomeMember, with the provider list as the
        // target.
        if (NetworkService.isInternetAvailable(this)) {
            if (AppVersionManager.isVersionSupported()) {
                Intent intent = new Intent(this, OurProvidersActivity.class);
                this.startActivity(intent);
            } else {
                SharedPreferences.Editor editor = getSharedPreferences("appVersionManager10", MODE_PRIVATE).edit();
                AppVersionManager.showNotSupportedDialog(this, editor);
            }
        } else {
            ToastUtils.show(this, getString(R.string.no_internet));
        }
    }

    /**
     * The info screen needs neither connectivity nor a supported version, unlike the other screens
     * opened from here.
     */
    private void startInfoActivity() {
        Intent intent = new Intent(this, InfoActivity.class);
        this.startActivity(intent);
    }
}
