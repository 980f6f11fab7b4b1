/*
 * Lists the patient's consultation requests in pages of six, using the shared list base. search
 * sends the user's token and the base's search parameters to the web service. When the
 * "patientRequestsReceived" event arrives, handleEvent parses the data into request items and
 * gives them to the base through mDataCurrentList and fillDataList. createDataAdapter supplies the
 * adapter the base draws with.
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
import com.lorvelin.android.myoncalldoc.model.data.MyRequestsData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.MyRequestVO;
import com.lorvelin.android.myoncalldoc.model.vo.SearchParametersVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.views.adapters.MyRequestsAdapter;

import java.util.List;

public class MyRequestsFragment extends AbstractListFragment<MyRequestsAdapter, MyRequestVO> implements IObserver
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        mPageLimit = 6;
        // getString is available here because the fragment is already attached when onCreate runs.
        mEmptyListString = getString(R.string.empty_request_list);
        super.onCreate(savedInstanceState);


    }

    @Override
    public void handleEvent(Event event)
    {
        super.handleEvent(event);

        // Any event that is not a WebEvent makes this cast throw ClassCastException.
        WebEvent webEvent = (WebEvent) event;
        if (webEvent.code.equals("patientRequestsReceived")) {
            // Each received page replaces mDataCurrentList before fillDataList runs.
            mDataCurrentList = MyRequestsData.addHistoryFromJSON(webEvent.data);
            fillDataList();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first removes items added elsewhere, leaving only the patient menu.
        menu.clear();
        inflater.inflate(R.menu.main_patient, menu);
    }

    @Override
    protected void search(int token)
    {
        super.search(token);
        SearchParametersVO searchParametersVO = generateSearchParametersVO();
        // The search token is passed to the request unchanged, next to the user's auth token.
        mWebService.requestPatientRequests(getActivity(), UserVO.getMe(getActivity()).getToken(getActivity()), searchParametersVO, token);

    }

    @Override
    protected MyRequestsAdapter createDataAdapter(Context context, List<MyRequestVO> mDataList)
    {
        return new MyRequestsAdapter(context, mDataList);
    }
}
