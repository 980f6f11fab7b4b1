/*
 * Lets the user pick a plan from a swipeable pager that has one PlanSelectFragment per plan. Plans
 * come from the PlanData cache; if the cache is empty, onResume asks the web service and
 * handleEvent builds the pager on "plansReceived". With PLAN_EXPIRED set, both Back and the home
 * arrow log the user out, until a "chargeCompleted" event clears the flag and closes the screen.
 */
package com.lorvelin.android.myoncalldoc.activities.patient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.lorvelin.android.myoncalldoc.LoginActivity;
import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.fragments.provider.PlanSelectFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.PlanData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.PlanVO;
import com.lorvelin.android.myoncalldoc.services.AuthService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.views.CirclePageIndicator;

import java.util.List;

public class ChangePlanActivity extends BaseToolbarActivity implements IObserver {

    /**
     * Intent boolean extra that is true when the screen opens because the plan has run out; an
     * absent extra reads as false.
     */
    public static final String PLAN_EXPIRED = "planExpired";

    private boolean mIsPlanExpired;
    private ProgressBar mProgressBar;
    /**
     * Shared with the pager adapter, which reads it on each getItem and getCount.
     */
    private List<PlanVO> mPlansList;
    private WebService mWebService = WebService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mIsPlanExpired = intent.getBooleanExtra(PLAN_EXPIRED, false);

        // Stays visible until createPager hides it.
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mPlansList = PlanData.getList();
        // A null or empty cache triggers a fetch in onResume. The pager is then built on
        // "plansReceived", and the progress bar stays visible until then.
        if (mPlansList != null && mPlansList.size() > 0) {
            createPager();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_change_plan;
    }

    @Override
    public void onBackPressed() {
        // An expired plan may not be dismissed: the user is logged out and LoginActivity is
        // started in this screen's place.
        if (mIsPlanExpired) {
            AuthService.logout(this);
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_change_plan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;

        switch (id) {
            case android.R.id.home:
                // Calls this class's onBackPressed rather than the superclass's, so the home arrow
                // also logs out when the plan has expired.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        mWebService.registerObserver(this);
        // Fetched on each resume until the plans are in, as a reply that came while paused is lost.
        if (mPlansList == null || mPlansList.size() == 0) {
            mWebService.getPlans(this);
        }
        super.onResume();
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;
            if (webEvent.code.equals("plansReceived")) {
                // The list returned by PlanData replaces mPlansList before the pager is built from
                // it.
                mPlansList = PlanData.addPlansFromJSON(webEvent.data);
                createPager();
            } else if (webEvent.code.equals("chargeCompleted")) {
                // A finished charge leaves through onBackPressed. The plan is paid now, so an
                // expired plan no longer logs the user out.
                mIsPlanExpired = false;
                onBackPressed();
            } else if (webEvent.code.equals("chargeNotCompleted")) {
                // The screen stays open and the expired flag is left unchanged.
                ToastUtils.show(this, getString(R.string.wrong_server_response));
            }
        }
    }

    private void createPager() {
        ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
        PagerAdapter pagerAdapter = new SelectPlanPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current page alive.
        pager.setOffscreenPageLimit(2);
        pager.setClipToPadding(false);
        // Side padding of 60 px with clipping turned off lets neighbouring plans show at the
        // edges, 30 px apart.
        pager.setPageMargin(30);
        pager.setPadding(60, 0, 60, 0);
        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.circleIndicator);
        // The indicator follows the pager's pages.
        mIndicator.setViewPager(pager);

        mProgressBar.setVisibility(View.GONE);
    }

    private class SelectPlanPagerAdapter extends FragmentPagerAdapter {
        public SelectPlanPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter reuses a fragment it already added for a position, so a new one
            // is made only when none exists.
            return PlanSelectFragment.newInstance(mPlansList.get(position));
        }

        @Override
        public int getCount() {
            // One page per plan in the current list.
            return mPlansList.size();
        }
    }
}
