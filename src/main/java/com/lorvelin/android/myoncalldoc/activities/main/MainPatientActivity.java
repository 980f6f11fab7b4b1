/*
 * Main screen for a signed-in patient: a toolbar, a navigation drawer and a content frame whose
 * fragment is picked by drawer position (0 provider search, 1 call history, 2 requests, 3 credits,
 * 4 settings). onCreate sets up the toolbar and drawer and asks the shared WebService for patient
 * info, the organization logo and the latest app version. It then opens the fragment chosen by
 * intent extras. Replies are handled in handleEvent while the activity is registered between
 * onResume and onPause. Patient info is stored in UserVO.patient and may open the health-history
 * editor, an unsupported version logs out and goes to login, and logo replies save or clear the
 * logo. Each shown position is pushed on a history stack, so back restores the previous selection
 * and title.
 */
package com.lorvelin.android.myoncalldoc.activities.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lorvelin.android.myoncalldoc.LoginActivity;
import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.info.EditHealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.fragments.patient.CallsHistoryPatientFragment;
import com.lorvelin.android.myoncalldoc.fragments.patient.CreditsFragment;
import com.lorvelin.android.myoncalldoc.fragments.patient.MyRequestsFragment;
import com.lorvelin.android.myoncalldoc.fragments.patient.SettingsFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.SearchProviderFragment;
import com.lorvelin.android.myoncalldoc.fragments.utils.FragmentDrawer;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.ProviderFilters;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.AuthService;
import com.lorvelin.android.myoncalldoc.services.SplashService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.AppRater;
import com.lorvelin.android.myoncalldoc.utils.AppVersionManager;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;

import java.util.Stack;

/**
 * Class with drawer.
 *
 * Contains Toolbar.
 * Contains DrawerLayout and DrawerMenu.
 */
public class MainPatientActivity extends AppCompatActivity implements IObserver, FragmentDrawer.FragmentDrawerListener {

    /**
     * When true in the launching intent, onCreate opens drawer position 2, the MyRequestsFragment.
     */
    public static final String OPEN_REQUESTS_FRAGMENT_EXTRA = "openCreditsFragmentExtra";

    /**
     * When true (and the requests extra is not), onCreate opens drawer position 4, the
     * SettingsFragment.
     */
    public static final String OPEN_SETTINGS_FRAGMENT_EXTRA = "openSettingsFragmentExtra";

    private WebService mWebService = WebService.getInstance();

    /**
     * Static, so it stays false for the rest of the process. AppRater.appLaunched therefore runs
     * only on the first creation of this activity per process.
     */
    private static boolean RUN_ONCE = true;

    /**
     * Marks that no fragment has been committed yet. The first one is placed without a back stack
     * entry, so back from it has nothing to pop.
     */
    private boolean mIsFirst = true;

    /**
     * Drawer.
    */
    private String[] mMenuItemTitles;
    private FragmentDrawer mFragmentDrawer;

    /**
     * Contains history of opened fragments.
     * Used to redirect to previous fragment after pressed back btn.
     */
    private Stack<Integer> mFragmentHistoryStack = new Stack<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_patient);

        // check its' instance
        UserVO.getMe(this);
        if (!UserVO.isInitialized) {
            mWebService.requestPatientInfoByToken(this, UserVO.getMe(this).getToken(this));
        }

        // setup Toolbar
        setupToolbar();

        // build drawer
        mMenuItemTitles = getResources().getStringArray(R.array.patient_menu_items);

        // The drawer fragment is declared in the layout. setUp receives the drawer layout, the
        // menu titles and the matching icon array; the titles are indexed by the same positions
        // displayView uses.
        mFragmentDrawer = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        mFragmentDrawer.setUp((DrawerLayout) findViewById(R.id.drawerLayout), mMenuItemTitles, getResources().obtainTypedArray(R.array.patient_menu_items_icons));
        mFragmentDrawer.setDrawerListener(this);

        // Get patient info
        mWebService.requestPatientInfoByToken(this, UserVO.getMe(this).getToken(this));
        // The logo and version replies come back as the logoUrlAvailable, logoUrlUnavailable and
        // latestVersionReceived events handled below.
        mWebService.requestUserLogo(this, UserVO.getMe(this).getToken(this));
        mWebService.requestLatestVersion(this);

        Intent intent = getIntent();
        boolean results = intent.getBooleanExtra(OPEN_REQUESTS_FRAGMENT_EXTRA, false);
        // The requests extra is checked first, so it wins when both extras are set. With neither
        // extra, position 0 is shown.
        if (results) {
            displayView(2);
        }
        else {
            if (intent.getBooleanExtra(OPEN_SETTINGS_FRAGMENT_EXTRA, false)) {
                displayView(4);
            } else {
                displayView(0);
            }
        }

        runOnce();
    }

    /**
     * Setup Toolbar.
     * Activate BACK button.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.our_providers, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Registered only while resumed, so handleEvent runs only for events delivered after this
        // point.
        mWebService.registerObserver(this);
        super.onResume();
    }
    
    @Override
    public void onPause() {
        mWebService.removeObserver(this);
        super.onPause();
    }
    
    /**
     * Overriding BACK pressed.
     * Go to previous fragment. If there is no one, go to home activity.
     */
    @Override
    public void onBackPressed() {
        // Example: showing 0, then 2, then 3 leaves the stack as [0, 2, 3]. Back pops 3, peeks 2,
        // restores that drawer selection and title, and super.onBackPressed pops the matching
        // fragment transaction. With a single entry left, the home screen is launched instead of
        // finishing this activity.
        if (mFragmentHistoryStack.size() > 1) {
            mFragmentHistoryStack.pop();
            int currentPosition = mFragmentHistoryStack.peek();
            mFragmentDrawer.setSelection(currentPosition);
            setTitle(mMenuItemTitles[currentPosition]);
            super.onBackPressed();
        } else {
            startHomeActivity();
        }
    }

    /**
     * Go to Home Screen
     */
    private void startHomeActivity() {
        // Sends the user to the device launcher, leaving this activity in its task in the
        // background.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;

            if (webEvent.code.equals("patientInfoReceived")) {
                UserVO.getMe(this);
                String resource = webEvent.data;
                UserVO.getMe(this);
                // Unlike ProfileActivity, the parsed patient is written to the static
                // UserVO.patient, so other screens reading it see the new data. A patient without
                // a health history is sent to EditHealthHistoryActivity.startOnceFrom.
                UserVO.patient = JSONParser.parsePatientInfo(resource, UserVO.patient);
                UserVO.getMe(this);
                if (!UserVO.patient.hasHealthHistory) {
                    EditHealthHistoryActivity.startOnceFrom(this);
                }
            } else if (webEvent.code.equals("latestVersionReceived")) {
                int minimalSupportedVersion = JSONParser.parseMinimalSupportedVersion(webEvent.data);
                int latestVersion = JSONParser.parseLatestVersion(webEvent.data);

                // checkVersion must run before isVersionSupported is read. When the version is
                // unsupported, the user is logged out, this activity finishes and the login screen
                // opens.
                AppVersionManager.checkVersion(this, minimalSupportedVersion, latestVersion);
                if (!AppVersionManager.isVersionSupported()) {
                    AuthService.logout(this);
                    finish();
                    startLoginActivity();
                }
            } else if (webEvent.code.equals("logoUrlAvailable")) {
                // The logo path parsed from the event data is appended to a fixed base URL before
                // being loaded.
                String logoUri = "http://clinic-portal.example/" + JSONParser.parseLogoInfo(webEvent.data);
                SplashService.loadOrganizationLogo(logoUri, this);
            } else if (webEvent.code.equals("logoUrlUnavailable")) {
                SplashService.removeOrganizationLogoUri(this);
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles go to the support action bar. The null check covers the case where no action bar
        // is set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Change current fragment.
     */
    private void displayView(int position) {
        // A position outside 0 to 4 leaves fragment null and takes the else branch below.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new SearchProviderFragment();
                ProviderFilters.clearSelectedFilters();
                break;
            case 1:
                fragment = new CallsHistoryPatientFragment();
                break;
            case 2:
                fragment = new MyRequestsFragment();
                break;
            case 3:
                fragment = new CreditsFragment();
                break;
            case 4:
                fragment = new SettingsFragment();
                break;
            default:
                break;
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Only the first fragment is committed without addToBackStack. This keeps the fragment
            // back stack one entry shorter than mFragmentHistoryStack, which matches the size > 1
            // check in onBackPressed.
            if (mIsFirst) {
                fragmentManager.beginTransaction().replace(R.id.contentFrame, fragment).commit();
                mIsFirst = false;
            }
            else {
                fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.contentFrame, fragment).commit();
            }
            mFragmentDrawer.setSelection(position);
            setTitle(mMenuItemTitles[position]);
            mFragmentHistoryStack.push(position);
        } else {
            // Reselects the last shown position. This needs at least one earlier push, because
            // Stack.peek throws EmptyStackException on an empty stack.
            int prevPosition = mFragmentHistoryStack.peek();
            mFragmentDrawer.setSelection(prevPosition);
        }
    }
    private void runOnce() {
        if (RUN_ONCE) {
            RUN_ONCE = false;
            AppRater.appLaunched(this);
        }
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        // Every drawer click goes through displayView. Choosing the same item twice pushes its
        // position twice and adds another back stack entry.
        displayView(position);
    }
}
