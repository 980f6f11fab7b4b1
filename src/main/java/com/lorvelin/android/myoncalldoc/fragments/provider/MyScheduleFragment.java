/*
 * Shows the signed-in provider's weekly availability as one row per day and opens an editor for
 * the day that is tapped. The schedule is requested from the web service each time the view is
 * created and on swipe-to-refresh. While resumed the fragment observes the service, and a
 * "providerScheduleReceived" reply is saved into the current user's provider object before the
 * rows are redrawn. onResume also redraws from that stored object, so changes made in the editor
 * show up on return.
 */
package com.lorvelin.android.myoncalldoc.fragments.provider;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.provider.EditScheduleActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.Providers;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;

public class MyScheduleFragment extends Fragment implements IObserver {

    /*=========================================================
    *
    *                   PRIVATE FIELDS
    *
    ========================================================*/

    private View mView;

    /**
     * Container whose rows are rebuilt from scratch on every fill.
     */
    private LinearLayout mScheduleFields;
    private WebService mWebService = WebService.getInstance();
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mRefreshLayout;

    /*=========================================================
    *
    *                   LIFECYCLE METHODS
    *
    ========================================================*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // mView can still be attached from an earlier onCreateView. It is removed from its old
        // parent before a new view is inflated.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mView);
        }

        // If inflation throws, mView keeps its earlier value (null on a first call), and the
        // lookups below use that.
        try {
            mView = inflater.inflate(R.layout.fragment_my_schedule, container, false);
        } catch (InflateException e) {
        }

        // Views are looked up and the refresh listener is set before any request, because the
        // reply handler uses mRefreshLayout.
        getViewFromLayout();
        setupRefreshLayout();

        // With no signed-in user no request is sent, and the view is returned with its progress
        // bar still showing.
        if (UserVO.getMe(getActivity()) == null) {
            return mView;
        }

        // The schedule reply is saved into this provider object, so one is created here when it is
        // missing.
        if (UserVO.getMe(getActivity()).provider == null) {
            UserVO.getMe(getActivity()).provider = new ProviderVO();
        }

        requestSchedule();

        return mView;
    }

    private void requestSchedule() {
        // The reply arrives later as a "providerScheduleReceived" event, which handleEvent only
        // receives while the fragment is registered.
        mWebService.requestProviderScheduleByToken(getActivity(), UserVO.getMe(getActivity()).getToken(getActivity()));
    }

    private void setupRefreshLayout() {
        mRefreshLayout.setColorSchemeResources(R.color.primary);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestSchedule();
            }
        });
    }

    @Override
    public void onPause() {
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Registers before the redraw; fillScheduleWithData shows whatever schedule is already
        // stored, without waiting for the network.
        mWebService.registerObserver(this);
        super.onResume();
        fillScheduleWithData();
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;


            if (webEvent.code.equals("providerScheduleReceived")) {
                Providers.saveProviderSchedule(webEvent.data, UserVO.getMe(getActivity()).provider);
                // Stops the swipe spinner for both the first load and manual refreshes.
                mRefreshLayout.setRefreshing(false);
                fillScheduleWithData();
            }
        }
    }




    /*=========================================================
    *
    *                   PRIVATE METHODS
    *
    ========================================================*/

    private void getViewFromLayout() {
        mScheduleFields = (LinearLayout) mView.findViewById(R.id.scheduleFields);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.progressBar);
        mRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.refreshLayout);
    }

    private void fillScheduleWithData() {
        // Old rows are removed first, so repeated calls from onResume and from replies never stack
        // duplicate rows.
        mScheduleFields.removeAllViews();

        int daysNum = DateUtils.daysInWeek.length;

        String[] schedule = DateUtils.getSchedule(UserVO.getMe(getActivity()).provider.availabilityTime);

        // A missing schedule, or one whose length does not match the number of week days, leaves
        // the container empty and the progress bar visible.
        if (schedule == null || schedule.length != daysNum) {
            return;
        }

        mProgressBar.setVisibility(View.GONE);

        // Example: with seven week days and seven schedule strings, row i pairs daysInWeek[i] with
        // schedule[i].
        for (int i = 0; i < daysNum; i++) {
            final String day = DateUtils.daysInWeek[i];
            final String value = schedule[i];
            // Zero-based index copied into a final local so the click listener can capture it.
            final int dayNumber = i;

            // Inflated with attachToRoot false so the container's layout params apply, then added
            // by hand at the end of the loop.
            final View view = getActivity().getLayoutInflater().inflate(R.layout.item_table_two_column, mScheduleFields, false);

            TextView leftField = (TextView) view.findViewById(R.id.leftField);
            TextView rightField = (TextView) view.findViewById(R.id.rightField);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    startEditScheduleActivity(dayNumber, day);

                }


            });

            leftField.setText(day);
            rightField.setText(value);

            mScheduleFields.addView(view);
        }
    }

    private void startEditScheduleActivity(int dayNumber, String dayName) {

        Intent intent = new Intent(getActivity(), EditScheduleActivity.class);
        // The editor receives the zero-based day index as "dayNumber" and the day's display name
        // as "dayName".
        intent.putExtra("dayNumber", dayNumber);
        intent.putExtra("dayName", dayName);

        startActivity(intent);

    }

}
