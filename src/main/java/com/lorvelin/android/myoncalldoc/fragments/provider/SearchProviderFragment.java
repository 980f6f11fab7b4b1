/*
 * Shows a paged list of providers and reloads it when the user submits search text, returns from
 * the filters screen, or comes back to the fragment. Each request goes through the shared web
 * service with a numbered request token, plus the user's token when logged in. Replies arrive in
 * handleEvent, which stores them in Providers and fills the adapter. Filters and communication
 * type are read from static ProviderFilters state, which the search field writes its name filter
 * into. The flags mWasResumed, mFromActivity and mUpdateOnResume tie the lifecycle callbacks to
 * these asynchronous replies.
 */
package com.lorvelin.android.myoncalldoc.fragments.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.patient.SearchFiltersActivity;
import com.lorvelin.android.myoncalldoc.fragments.AbstractListFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.ProviderFilters;
import com.lorvelin.android.myoncalldoc.model.data.Providers;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.SearchParametersVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.views.adapters.ProvidersAdapter;

import java.util.List;

public class SearchProviderFragment extends AbstractListFragment<ProvidersAdapter, ProviderVO> implements IObserver {
    private static final int FILTERS_REQUEST_CODE = 0x89;

    /**
     * Set while a full refresh is in flight; the next search result clears the adapter first, so
     * the reloaded rows replace the old ones instead of being appended.
     */
    private boolean mUpdateOnResume;
    private EditText mSearchField;
    private InputMethodManager inputMethodManager;
    /**
     * Stays false until the first onResume, so the fragment's initial resume does not trigger a
     * refresh.
     */
    private boolean mWasResumed;
    /**
     * Set by onActivityResult, which Android calls before onResume. This lets onResume skip one
     * refresh that onActivityResult has already handled.
     */
    private boolean mFromActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Page size and empty-list text are assigned before super.onCreate, so they already hold
        // these values while the base class's onCreate runs.
        mPageLimit = 5;
        mEmptyListString = getString(R.string.empty_provider_list);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The search field exists only inside the action_search item's action view, so it is found
        // here, when the menu is built, and the listeners below rely on it.
        mSearchField = (EditText) MenuItemCompat.getActionView(menu.findItem(R.id.action_search))
                .findViewById(R.id.searchTextField);

        mSearchField.setFocusableInTouchMode(true);
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, not just the search key, stores the typed text as the
                // providerName filter, hides the keyboard and reloads the list. Returning false
                // leaves the event to default handling as well.
                ProviderFilters.addFilter("providerName", v.getText().toString());

                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                updateProviderList();
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Both callbacks return true so the item actually expands or collapses;
                        // expanding focuses the field and forces the keyboard open, and collapsing
                        // undoes both.
                        mSearchField.requestFocusFromTouch();
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        mSearchField.clearFocus();
                        inputMethodManager.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
                        return true;
                    }
                });


        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_filter:
                startSearchFiltersActivity();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Trace: the first resume only sets mWasResumed. A resume right after the filters screen
        // finds mFromActivity true, resets it and does nothing more. Any other later resume
        // reloads the list.
        if (mWasResumed && !mFromActivity) {
            refreshProviderList();
        } else {
            mWasResumed = true;
            mFromActivity = false;
        }
    }

    private void refreshProviderList() {
        SearchParametersVO searchParametersVO = new SearchParametersVO();
        searchParametersVO.pageNumber = 1;
        // Reloads everything already shown in one request instead of page by page, e.g.
        // mPageNumber 3 with a page limit of 5 asks for page 1 with limit 15.
        searchParametersVO.limit = mPageNumber * mPageLimit;
        searchParametersVO.filters = ProviderFilters.getSelectedFilters();
        searchParametersVO.communication = ProviderFilters.communicationType;

        mUpdateOnResume = true;
        // Each request gets a fresh number, recorded in mRequestTokens, and passes it to the web
        // service along with the parameters.
        int currentRequestToken = ++mLastRequestNumber;
        mRequestTokens.add(currentRequestToken);

        if (UserVO.isLoggedIn()) {
            mWebService.searchProviders(getActivity(), searchParametersVO,
                    UserVO.getMe(getActivity()).getToken(getActivity()), this, currentRequestToken);
        } else {
            mWebService.searchProviders(getActivity(), searchParametersVO, this, currentRequestToken);
        }
    }

    @Override
    protected void search(int token) {
        super.search(token);

        // Like refreshProviderList, paged searches carry the selected filters and communication
        // type.
        SearchParametersVO searchParametersVO = generateSearchParametersVO();

        if (UserVO.isLoggedIn()) {
            mWebService.searchProviders(getActivity(), searchParametersVO,
                    UserVO.getMe(getActivity()).getToken(getActivity()),
                    this, token);
        } else {
            mWebService.searchProviders(getActivity(), searchParametersVO, this, token);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFromActivity = true;
        // A positive result reloads the current list. Otherwise the list is loaded from the first
        // page only if no adapter exists yet, i.e. the fragment never received data; with an
        // adapter present, a cancelled result changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            updateProviderList();
        } else if (!mDataAdapterInitialized) {
            mCanDownloadMore = true;
            mProgressBar.setVisibility(View.VISIBLE);
            mPageNumber = 1;
            hideEmptyListViewText();
            mDownloadBarLayout.setVisibility(View.GONE);

            // Starts from page 1 under a new request number, resetting the progress and empty-list
            // views first as a first load would.
            search(++mLastRequestNumber);
        }
    }


    @Override
    public void handleEvent(Event event) {
        super.handleEvent(event);
        WebEvent webEvent = (WebEvent) event;

        switch (webEvent.code) {
            case "searchProviderResultReceived":
                // Clears at most once per refresh because the flag is reset here; later paged
                // replies append normally.
                if (mUpdateOnResume && mDataAdapterInitialized) {
                    mDataAdapter.clearData();
                    mUpdateOnResume = false;
                }
                // Parsed providers go both into the shared Providers store and into
                // mDataCurrentList, which fillDataList then shows.
                Providers.addProvidersFromJSON(webEvent.data);
                mDataCurrentList = Providers.getProvidersFromJSON(webEvent.data);
                fillDataList();
                break;
        }
    }

    @Override
    protected SearchParametersVO generateSearchParametersVO() {
        SearchParametersVO searchParametersVO = super.generateSearchParametersVO();
        // Adds the current filters and communication type to the base parameters, so paged loads
        // search the same way as full refreshes.
        searchParametersVO.filters = ProviderFilters.getSelectedFilters();
        searchParametersVO.communication = ProviderFilters.communicationType;
        return searchParametersVO;
    }

    @Override
    protected ProvidersAdapter createDataAdapter(Context mContext, List<ProviderVO> mDataList) {
        return new ProvidersAdapter(mContext, mDataList);
    }

    private void updateProviderList() {
        // Does nothing before the adapter exists, since there is no list to clear yet.
        if (mDataAdapterInitialized) {
            mCanDownloadMore = true;
            mProgressBar.setVisibility(View.VISIBLE);
            mDataAdapter.clearData();
            hideEmptyListViewText();
            mDownloadBarLayout.setVisibility(View.GONE);
            refreshProviderList();
        }
    }

    // *************
    // *  helpers  *
    // *************

    private void startSearchFiltersActivity() {
        Intent intent = new Intent(getActivity(), SearchFiltersActivity.class);
        startActivityForResult(intent, FILTERS_REQUEST_CODE);
    }


}
