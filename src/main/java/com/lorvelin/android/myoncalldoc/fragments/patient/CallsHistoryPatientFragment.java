/*
 * Lists the patient's past calls in pages of seven, using the shared list base. search asks the
 * web service for one page of call history, with the user's token and the parameters the base
 * builds. When the "patientCallHistoryReceived" event arrives, handleEvent turns its data into
 * call history items and hands them to the base through mDataCurrentList and fillDataList.
 * createDataAdapter gives the base the adapter it draws with.
 */
package com.lorvelin.android.myoncalldoc.fragments.patient;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.fragments.AbstractListFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.CallHistoryData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.CallHistoryVO;
import com.lorvelin.android.myoncalldoc.model.vo.SearchParametersVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.views.adapters.CallHistoryAdapter;

import java.util.List;

public class CallsHistoryPatientFragment extends AbstractListFragment<CallHistoryAdapter, CallHistoryVO> implements IObserver
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        mPageLimit = 7;
        // getString works here because onCreate runs after the fragment is attached to its
        // activity.
        mEmptyListString = getString(R.string.empty_call_history_list);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void handleEvent(Event event)
    {
        super.handleEvent(event);

        // Every event delivered here is assumed to be a WebEvent, and any other type throws
        // ClassCastException.
        WebEvent webEvent = (WebEvent) event;
        // Only this code refreshes the list; the base class call above sees every event first.
        if (webEvent.code.equals("patientCallHistoryReceived")) {
            // The parsed page replaces mDataCurrentList, and fillDataList then pushes it into the
            // list.
            mDataCurrentList = CallHistoryData.addHistoryFromJSON(webEvent.data, false);
            fillDataList();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first drops items added by the activity or by earlier fragments, so only the
        // patient menu remains.
        menu.clear();
        inflater.inflate(R.menu.main_patient, menu);
    }

    @Override
    protected CallHistoryAdapter createDataAdapter(Context context, List<CallHistoryVO> mDataList)
    {
        return new CallHistoryAdapter(context, mDataList);
    }

    @Override
    protected void search(int token) {
        super.search(token);
        SearchParametersVO searchParametersVO = generateSearchParametersVO();
        // The token passed to search is forwarded unchanged alongside the user's auth token.
        mWebService.requestPatientCallHistory(getActivity(), UserVO.getMe(getActivity()).getToken(getActivity()), searchParametersVO, token);

    }

}
