/*
 * Provider home screen: on creation it asks the web service for provider info, the organization
 * logo and the latest app version, sets up the navigation drawer and shows the first menu section.
 * Drawer taps go through displayView, which swaps the content fragment and pushes the drawer
 * position onto a history stack; onBackPressed pops that stack to keep the drawer highlight and
 * title in step with the fragment back stack. While resumed, the activity observes both the web
 * and socket services, and handleEvent reacts to provider info, version checks, logo results and
 * incoming-call updates.
 */
package com.lorvelin.android.myoncalldoc.activities.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import com.lorvelin.android.myoncalldoc.LoginActivity;
import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.fragments.provider.CallsHistoryFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.IncomingCallsFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.MyRequestsProviderFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.MyScheduleFragment;
import com.lorvelin.android.myoncalldoc.fragments.provider.SettingsFragment;
import com.lorvelin.android.myoncalldoc.fragments.utils.FragmentDrawer;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.Providers;
import com.lorvelin.android.myoncalldoc.model.events.SocketEvent;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.CallVO;
import com.lorvelin.android.myoncalldoc.model.vo.SearchParametersVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.AuthService;
import com.lorvelin.android.myoncalldoc.services.SocketService;
import com.lorvelin.android.myoncalldoc.services.SplashService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.AppRater;
import com.lorvelin.android.myoncalldoc.utils.AppVersionManager;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;

import java.util.List;
import java.util.Stack;

public class MainProviderActivity extends BaseToolbarActivity implements IObserver, FragmentDrawer.FragmentDrawerListener {

    /**
     * Static, so it outlives any one instance of this activity within the process; runOnce sets it
     * to false, so AppRater.appLaunched runs at most once per process.
     */
    private static boolean RUN_ONCE = true;

    private FragmentDrawer mFragmentDrawer;
    private String[] mMenuItemTitles;
    private WebService mWebService = WebService.getInstance();
    private SocketService mSocketService = SocketService.getInstance();
    /**
     * Drawer positions in the order they were shown, with the current section on top;
     * onBackPressed reads it to restore the drawer selection and title.
     */
    private Stack<Integer> mFragmentHistoryStack = new Stack<>();
    /**
     * True until the first fragment is shown, so that first replace is not put on the back stack
     * and the history keeps one entry that back navigation never pops.
     */
    private boolean mIsFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A NullPointerException while reading the current user or token is only logged, so these
        // two requests are skipped and the version request below still runs.
        try {
            mWebService.requestProviderInfoByToken(this, UserVO.getMe(this).getToken(this));
            mWebService.requestUserLogo(this, UserVO.getMe(this).getToken(this));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        mWebService.requestLatestVersion(this);

        // Titles are indexed by drawer position, so this array's order must match the cases in
        // displayView, positions 0 to 4.
        mMenuItemTitles = getResources().getStringArray(R.array.provider_menu_items);
        mFragmentDrawer = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        mFragmentDrawer.setUp(
                (DrawerLayout) findViewById(R.id.drawerLayout),
                mMenuItemTitles,
                getResources().obtainTypedArray(R.array.provider_menu_items_icons));
        mFragmentDrawer.setDrawerListener(this);
        displayView(0);

        runOnce();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_main_provider;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed with no action; every other item is passed to the superclass.
        return item.getItemId() == R.id.home || super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }

    }

    @Override
    public void onBackPressed() {
        // With more than one entry, the current position is dropped and the one below is restored.
        // For example, history [0,2,3] pops 3 and peeks 2, so the drawer selects 2, the title
        // becomes mMenuItemTitles[2], and super.onBackPressed pops the matching fragment
        // transaction. With only the first entry left, the launcher is shown instead.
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

    @Override
    public void onPause() {
        // Observers are removed while paused so that events are not handled in the background;
        // onResume registers them again.
        mWebService.removeObserver(this);
        mSocketService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        mWebService.registerObserver(this);
        mSocketService.registerObserver(this);
        super.onResume();
        // Reads the current incoming-call list right away, because updates may have arrived while
        // this activity was not observing.
        handleSocketEvent(mSocketService.getIncomingCallsList());
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;
            if (webEvent.code.equals("providerInfoReceived")) {
                // The parsed provider info is stored on the current user before the socket
                // service's initProvider is called.
                UserVO.getMe(this).provider = Providers.saveProviderInfo(webEvent.data, UserVO.getMe(this).provider);
                SocketService.getInstance().initProvider();
            } else if (webEvent.code.equals("latestVersionReceived")) {
                int minimalSupportedVersion = JSONParser.parseMinimalSupportedVersion(webEvent.data);
                int latestVersion = JSONParser.parseLatestVersion(webEvent.data);
                AppVersionManager.checkVersion(this, minimalSupportedVersion, latestVersion);
                // checkVersion runs first and sets the state that isVersionSupported reads; an
                // unsupported version logs out, finishes this screen and opens login.
                if (!AppVersionManager.isVersionSupported()) {
                    AuthService.logout(this);
                    finish();
                    startLoginActivity();
                }
            } else if (webEvent.code.equals("logoUrlAvailable")) {
                SplashService.loadOrganizationLogo("http://clinic.example/" + JSONParser.parseLogoInfo(webEvent.data), this);
            } else if (webEvent.code.equals("logoUrlUnavailable")) {
                SplashService.removeOrganizationLogoUri(this);
            }
        } else if (event instanceof SocketEvent) {
            SocketEvent socketEvent = (SocketEvent) event;

            // Refreshes the drawer's incoming-call count, then requests page 1 of the provider's
            // call history, limited to one entry.
            if (socketEvent.code.equals("incomingCallsUpdate")) {
                handleSocketEvent(mSocketService.getIncomingCallsList());

                SearchParametersVO searchParameters = new SearchParametersVO();
                searchParameters.pageNumber = 1;
                searchParameters.limit = 1;
                mWebService.requestProviderCallHistory(this, UserVO.getMe(this).getToken(this), searchParameters, 0);
            }
        }
    }

    /**
     * Service events may arrive off the main thread, so the drawer update is posted with
     * runOnUiThread; the list's size is read when the runnable runs.
     */
    private void handleSocketEvent(final List<CallVO> incomingCallsList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFragmentDrawer.updateIncomingCalls(incomingCallsList.size());
            }
        });
    }

    private void displayView(int position) {
        Fragment fragment = null;
        // Positions 0 to 4 map to fragments; any other position leaves fragment null and only
        // re-selects the current top of the history. For example, position 7 with history [0,1]
        // selects 1 again.
        switch (position) {
            case 0:
                fragment = new MyScheduleFragment();
                break;
            case 1:
                fragment = new MyRequestsProviderFragment();
                break;
            case 2:
                fragment = new CallsHistoryFragment();
                break;
            case 3:
                fragment = new IncomingCallsFragment();
                break;
            case 4:
                fragment = new SettingsFragment();
                break;
            default:
                break;
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (mIsFirst) {
                fragmentManager.beginTransaction().replace(R.id.providerContentFrame, fragment).commit();
                mIsFirst = false;
            } else {
                // Later switches are added to the back stack, one transaction for each history
                // entry, so super.onBackPressed undoes them in the same order as
                // mFragmentHistoryStack.
                fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.providerContentFrame, fragment).commit();
            }
            mFragmentDrawer.setSelection(position);
            setTitle(mMenuItemTitles[position]);
            // Re-selecting the shown position still pushes an entry: selecting 2 twice gives
            // [0,2,2], and one back press leaves section 2 on screen.
            mFragmentHistoryStack.push(position);
        } else {
            int currentPosition = mFragmentHistoryStack.peek();
            mFragmentDrawer.setSelection(currentPosition);
        }
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        displayView(position);
    }

    /**
     * Brings up the device launcher with a home intent instead of finishing, so this activity
     * stays in its task.
     */
    private void startHomeActivity() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    private void runOnce() {
        if (RUN_ONCE) {
            RUN_ONCE = false;
            AppRater.appLaunched(this);
        }
    }

    /**
     * Opens login after finish() in the version check, so the user cannot go back to this screen.
     */
    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
}
