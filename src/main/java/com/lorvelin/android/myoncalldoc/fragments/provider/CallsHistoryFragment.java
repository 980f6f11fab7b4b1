/*
 * Paged list of the provider's call history built on AbstractListFragment, six rows per page.
 * search sends a history request tagged with the page's token. handleEvent turns a matching reply
 * into the current page and hands it to the base class to display.
 */
package com.lorvelin.android.myoncalldoc.fragments.provider;

import android.content.Context;
import android.os.Bundle;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.fragments.AbstractListFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.CallHistoryData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.CallHistoryVO;
import com.lorvelin.android.myoncalldoc.model.vo.SearchParametersVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.views.adapters.CallHistoryProviderAdapter;

import java.util.List;

public class CallsHistoryFragment extends AbstractListFragment<CallHistoryProviderAdapter, CallHistoryVO>
        implements IObserver {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both values are set before super.onCreate, so they are already in place when the base
        // class initializes.
        mPageLimit = 6;
        mEmptyListString = getString(R.string.empty_call_history_list);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void handleEvent(Event e) {
        // The base class sees every event first; only call-history replies are handled further
        // here.
        super.handleEvent(e);
        WebEvent event = (WebEvent) e;
        // Request number 0 is MainProviderActivity's one-row fetch after incomingCallsUpdate, not a page of this list.
        if (event.code.equals("providerCallHistoryReceived") && event.token != 0) {
            // The parsed rows replace mDataCurrentList, which fillDataList then displays.
            mDataCurrentList = CallHistoryData.addHistoryFromJSON(event.data, true);
            fillDataList();
        }
    }

    @Override
    protected void search(int token) {
        // The base class records the token first, then the request is sent with that token.
        super.search(token);
        SearchParametersVO searchParametersVO = generateSearchParametersVO();
        mWebService.requestProviderCallHistory(getActivity(),
                UserVO.getMe(getActivity()).getToken(getActivity()), searchParametersVO, token);
    }

    @Override
    protected CallHistoryProviderAdapter createDataAdapter(Context context, List<CallHistoryVO> mDataList) {
        // Called by the base class to build the adapter over the row list it passes in.
        return new CallHistoryProviderAdapter(context, mDataList);
    }
}
