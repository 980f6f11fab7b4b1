/*
 * Shows the incoming calls that the socket service singleton keeps, and refreshes the list
 * whenever that service reports a change. While resumed the fragment is registered as an observer
 * of the service. On resume, on an "incomingCallsUpdate" socket event and on pull-to-refresh, it
 * reads the service's current list and passes it to fillDataList. The list fields, flags and views
 * used here (mDataCurrentList, mDataTotalList, mDataAdapterInitialized, mEmptyListTextView and the
 * rest) are shared with AbstractListFragment, which builds the views and calls the overridden
 * hooks.
 */
package com.lorvelin.android.myoncalldoc.fragments.provider;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.fragments.AbstractListFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.SocketEvent;
import com.lorvelin.android.myoncalldoc.model.vo.CallVO;
import com.lorvelin.android.myoncalldoc.services.SocketService;
import com.lorvelin.android.myoncalldoc.views.adapters.IncomingCallsProviderAdapter;

import java.util.List;

public class IncomingCallsFragment extends AbstractListFragment<IncomingCallsProviderAdapter, CallVO> implements IObserver {

    /*=========================================================
     *
     *                   PRIVATE FIELDS
	 *
	 ========================================================*/

    private static final String TAG = "" + IncomingCallsFragment.class;

    private SocketService mSocketService = SocketService.getInstance();

    /*=========================================================
 *
 *                   LIFECYCLE METHODS
 *
 ========================================================*/

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "Creating incoming calls fragment");

        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        mEmptyListString = getString(R.string.empty_incoming_calls_list);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "Creating View Incoming calls fragment");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "Pausing fragment");
        // The fragment listens only between onResume and onPause, so updates sent while it is
        // paused are never seen here; onResume therefore rereads the whole list.
        mSocketService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "Resuming fragment");
        mSocketService.registerObserver(this);

        // onResume runs on the main thread, and runOnUiThread runs the action at once there, so
        // the list is loaded before super.onResume.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataCurrentList = mSocketService.getIncomingCallsList();
                fillDataList();
            }
        });

        super.onResume();
    }

    /*=========================================================
    *
    *                   EVENT HANDLERS
    *
    ========================================================*/
    @Override
    public void handleEvent(Event event) {
        // Only SocketEvent objects with the code "incomingCallsUpdate" cause a refresh; every
        // other event is ignored.
        if (event instanceof SocketEvent) {
            SocketEvent socketEvent = (SocketEvent) event;
            if (socketEvent.code.equals("incomingCallsUpdate")) {
                // The caller's thread is not known here, and views may only be changed on the main
                // thread, so the reload is sent there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDataCurrentList = mSocketService.getIncomingCallsList();
                        fillDataList();
                    }
                });
            }


        }
    }

    @Override
    protected void search(int token) {

        // The token is not used and no request is sent; a pull-to-refresh stops the spinner and
        // rereads the list the socket service already holds.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(false);

                mDataCurrentList = mSocketService.getIncomingCallsList();
                fillDataList();
            }
        });
    }

    @Override
    protected void fillDataList() {
        // A null list changes nothing, so the progress bar stays visible until a real list
        // arrives.
        if (mDataCurrentList != null) {
            if (mDataCurrentList.size() == 0) {
                mCanDownloadMore = false;
            }
            // The total list is replaced by the current one instead of being appended to, because
            // the service always supplies the complete list.
            mDataTotalList = mDataCurrentList;
            // The adapter is built on the first non-null list and only notified afterwards.
            if (!mDataAdapterInitialized) {
                setDataListView();
                mDataAdapterInitialized = true;

            } else {
                mDataAdapter.notifyDataSetChanged();
            }

            // Example: an empty list turns mCanDownloadMore off and shows the empty text; a list
            // of three calls hides it.
            if (mDataTotalList.size() == 0) {
                mEmptyListTextView.setVisibility(View.VISIBLE);

            } else {
                mEmptyListTextView.setVisibility(View.GONE);
            }
            mDownloadBarLayout.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected IncomingCallsProviderAdapter createDataAdapter(Context context, List<CallVO> mDataList) {
        // Factory hook that the base class calls when it builds the list view.
        return new IncomingCallsProviderAdapter(context, mDataList);
    }

}
