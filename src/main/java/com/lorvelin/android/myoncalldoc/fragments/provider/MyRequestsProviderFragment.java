/*
 * Shows the provider's own requests as a paged list that is loaded from the web service six items
 * at a time. search lets the base class do its work and then sends a request that carries the
 * search parameters, the user's token and the request number. The "providerRequestsReceived" reply
 * is parsed into the current page and passed to the base class's fillDataList. A successful result
 * from a started activity clears the list and loads it again from page one.
 */
package com.lorvelin.android.myoncalldoc.fragments.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.fragments.AbstractListFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.model.data.MyRequestsData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.MyRequestVO;
import com.lorvelin.android.myoncalldoc.model.vo.SearchParametersVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.views.adapters.MyRequestsProviderAdapter;

import java.util.List;

public class MyRequestsProviderFragment extends AbstractListFragment<MyRequestsProviderAdapter, MyRequestVO> {

    /*=========================================================
     *
     *                   LIFECYCLE METHODS
     *
     ========================================================*/

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Both values are set before super.onCreate so the base class sees them as it sets up
        // paging.
        mPageLimit = 6;
        mEmptyListString = getString(R.string.empty_request_list);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A reload happens only for RESULT_OK and only once the adapter exists, because clearData
        // is called on it.
        if (resultCode == Activity.RESULT_OK && mDataAdapterInitialized) {
            mCanDownloadMore = true;
            mProgressBar.setVisibility(View.VISIBLE);
            mPageNumber = 1;
            mDataAdapter.clearData();
            hideEmptyListViewText();
            mDownloadBarLayout.setVisibility(View.GONE);
            // The pre-increment gives this reload a request number one above the last one used.
            search(++mLastRequestNumber);
        }
    }

    @Override
    protected void search(int token) {
        super.search(token);
        SearchParametersVO searchParameters = generateSearchParametersVO();

        mWebService.requestProviderRequests(getActivity(), UserVO.getMe(getActivity()).getToken(getActivity()), searchParameters, token);
    }

    @Override
    public void handleEvent(Event event) {
        // The base class sees the event first; the cast below assumes every event that reaches
        // this method is a WebEvent.
        super.handleEvent(event);
        WebEvent webEvent = (WebEvent) event;

        if (webEvent.code.equals("providerRequestsReceived")) {
            // The parsed list becomes the current page, and fillDataList decides how it joins the
            // data already shown.
            mDataCurrentList = MyRequestsData.addProviderRequestsFromJSON(webEvent.data);
            fillDataList();
        }
    }

    @Override
    protected MyRequestsProviderAdapter createDataAdapter(Context context, List<MyRequestVO> mDataList) {
        MyRequestsProviderAdapter adapter = new MyRequestsProviderAdapter(context, mDataList);
        // The adapter is given a reference to this fragment.
        adapter.setFragment(this);
        return adapter;
    }
}
