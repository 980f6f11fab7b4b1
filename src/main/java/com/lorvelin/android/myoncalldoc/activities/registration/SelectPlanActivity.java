/*
 * Shows the available plans as a swipeable pager of PlanFragment pages with a dot indicator.
 * onCreate calls RegistrationPatientVO.init() and reads the cached plans from PlanData, building
 * the pager at once when there are any. Otherwise onResume asks WebService for the plans, and
 * handleEvent builds the pager on a "plansReceived" WebEvent or shows a toast on
 * "plansNotReceived". The activity gets WebService events only between onResume and onPause. The
 * adapter reads mPlansList directly, so that list must be non-null before createPager runs.
 */
package com.lorvelin.android.myoncalldoc.activities.registration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.fragments.provider.PlanFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.PlanData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.PlanVO;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationPatientVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.views.CirclePageIndicator;

import java.util.List;

public class SelectPlanActivity extends BaseToolbarActivity implements IObserver {

	/**
	 * Class.toString() gives "class " followed by the full class name.
	 */
	private static final String TAG = SelectPlanActivity.class + "";
	private WebService mWebService = WebService.getInstance();
	private List<PlanVO> mPlansList;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		RegistrationPatientVO.init();
		mPlansList = PlanData.getList();

		// The request is made in onResume only when PlanData holds no plans; otherwise the pager
		// is built right away without waiting for an event.
		if (mPlansList != null && mPlansList.size() > 0) {
			createPager();
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_select_plan;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.select_plan, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			// The toolbar's up button acts as the back button.
			super.onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		mWebService.removeObserver(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		mWebService.registerObserver(this);
		// Made on each resume until the plans are in, as a reply that came while paused is lost.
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
				// The returned list replaces mPlansList, and the adapter built next reads its
				// pages from it.
				mPlansList = PlanData.addPlansFromJSON(webEvent.data);
				createPager();
			} else if (webEvent.code.equals("plansNotReceived")) {
				ToastUtils.show(this, getText(R.string.wrong_server_response));
			}
		}
	}

	private void createPager() {
		// The spinner stays visible until plans are available.
		mProgressBar.setVisibility(View.GONE);

		ViewPager mPager = (ViewPager) findViewById(R.id.viewPager);

		PagerAdapter mPagerAdapter = new SelectPlanPagerAdapter(getSupportFragmentManager());

		// Keeps two pages on each side of the current one alive, so nearby plans are not rebuilt
		// while swiping.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(mPagerAdapter);
		// With clipping off, the 60 px side padding leaves part of each neighbouring plan visible,
		// with a 30 px gap between pages.
		mPager.setClipToPadding(false);
		mPager.setPageMargin(30);
		mPager.setPadding(60, 0, 60, 0);

		CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.circleIndicator);
		mIndicator.setViewPager(mPager);
	}

	private class SelectPlanPagerAdapter extends FragmentPagerAdapter {

		public SelectPlanPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Log.d(TAG, "getItem with position: " + position);
			// FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for
			// the position yet.
			return PlanFragment.newInstance(mPlansList.get(position));
		}

		@Override
		public int getCount() {
			return mPlansList.size();
		}
	}
}
