/*
 * Shows the ratings of one provider, whose id arrives in an intent extra, as a list loaded page by
 * page. Each search call asks WebService for the next page. The reply reaches handleEvent, is
 * stored through Providers.saveProviderRates, and fillDataList appends it to the accumulated list
 * that the adapter displays. A scroll listener, attached together with the adapter on the first
 * page, asks for the next page when the list end comes into view. It is gated by mNeedMore, which
 * allows one outstanding request, and by mCanDownloadMore, which is cleared by the first empty
 * page.
 */
package com.lorvelin.android.myoncalldoc.activities.patient;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.Providers;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderRateVO;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.SearchParametersVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;
import com.lorvelin.android.myoncalldoc.views.adapters.ProviderRatesAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProviderRatesActivity extends BaseToolbarActivity implements IObserver {

    /**
     * Intent extra key for the provider id, which is used both for the title lookup and for every
     * rates request.
     */
    public static final String PROVIDER_ID_EXTRA = "providerIDExtra";
    private RecyclerView mDataListView;
    private ProgressBar mProgressBar;
    private LinearLayout mDownloadBarLayout;
    protected ProviderRatesAdapter mDataAdapter;
    protected List<ProviderRateVO> mDataCurrentList;
    private LinearLayoutManager mLayoutManager;
    private TextView mEmptyListTextView;
    private String mEmptyListString;

    // When requesting data, we only get specific amount of records per page.
    // You have to set the page limit and the page number (the nth "page" that you want).
    private int mPageLimit = 9;
    /**
     * Next page to request. generateSearchParametersVO reads it and then increments it, so the
     * first request sends 1 and leaves 2.
     */
    private int mPageNumber = 1;
    private boolean mDataAdapterInitialized = false;
    /**
     * False while a page request is outstanding; fillDataList sets it back to true when that page
     * arrives.
     */
    private boolean mNeedMore = true;
    /**
     * Once cleared by an empty page, nothing in this class sets it again, so scrolling requests no
     * more pages.
     */
    private boolean mCanDownloadMore = true;

    /**
     * Rows from all pages received so far. The adapter holds this same list, so appending and then
     * notifying shows the new rows.
     */
    protected List<ProviderRateVO> mDataTotalList = new ArrayList<>();
    protected WebService mWebService = WebService.getInstance();
    private String mProviderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mProviderId = getIntent().getStringExtra(PROVIDER_ID_EXTRA);

        ProviderVO provider = Providers.getProviderById(mProviderId, this);

        // When the provider is not found locally, the title is left unchanged.
        if (provider != null) {
            setTitle(StringUtils.capitalize(StringUtils.withDot(provider.salutation)) + " " + provider.firstName + " " + provider.lastName);
        }

        mEmptyListString = "No ratings found";


        getViewsFromLayout();

        // The flag starts false on a new instance, so this sends the request for page 1.
        if (!mDataAdapterInitialized) {
            search();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_provider_rates;
    }

    @Override
    public void onPause() {
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {

        if (mDataAdapterInitialized) {
            // Once the first page has arrived, the adapter redraws the accumulated list, keeping
            // its one scroll listener and position. Before that, fillDataList creates it.
            mDataAdapter.notifyDataSetChanged();
        }

        mWebService.registerObserver(this);
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // Handle action buttons
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button behaves like Back.
                super.onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void getViewsFromLayout() {

        //Find views

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mDataListView = (RecyclerView) findViewById(R.id.ratesList);
        mLayoutManager = new LinearLayoutManager(this);
        mDataListView.setLayoutManager(mLayoutManager);
        mDownloadBarLayout = (LinearLayout) findViewById(R.id.downloadProgressBarLayout);

        // Update views
        mEmptyListTextView = (TextView) findViewById(R.id.emptyListTextView);
        mEmptyListTextView.setText(mEmptyListString);
    }


    private void search() {

        SearchParametersVO searchParametersVO = generateSearchParametersVO();

        mWebService.requestProviderRates(this, mProviderId, searchParametersVO, 0);
    }

    private SearchParametersVO generateSearchParametersVO() {

        SearchParametersVO searchParametersVO = new SearchParametersVO();

        searchParametersVO.pageNumber = mPageNumber++;
        searchParametersVO.limit = mPageLimit;

        return searchParametersVO;

    }

    private void fillDataList() {

        // If saveProviderRates yields null, no views or flags change.
        if (mDataCurrentList != null) {

            if (mDataCurrentList.size() == 0) {
                // An empty page marks the end. Example with 9 per page and 20 ratings: pages 1 and
                // 2 bring 9 rows each and page 3 brings 2, so scrolling still requests page 4,
                // which comes back empty and stops paging.
                mCanDownloadMore = false;
            }

            mDataTotalList.addAll(mDataCurrentList);

            // On the first page the adapter has not been initialized yet.
            if (!mDataAdapterInitialized) {
                setDataListView();
                mDataAdapterInitialized = true;
            } else { // Otherwise, we just need to notify the adapter that the data has changed.
                mDataAdapter.notifyDataSetChanged();
            }

            // The empty message depends on the total, not on the current page, so an empty last
            // page does not hide rows that are already shown.
            if (mDataTotalList.size() == 0) {
                mEmptyListTextView.setVisibility(View.VISIBLE);
            } else
                mEmptyListTextView.setVisibility(View.GONE);

            mDownloadBarLayout.setVisibility(View.GONE);
            // Re-arms the scroll listener now that the outstanding page has arrived.
            mNeedMore = true;
            mProgressBar.setVisibility(View.GONE);
        }
    }


    protected void setDataListView() {

        mDataAdapter = new ProviderRatesAdapter(this, mDataTotalList);
        mDataListView.setAdapter(mDataAdapter);
        // Only one listener is attached, because this method runs only while the adapter is not
        // yet initialized.
        mDataListView.addOnScrollListener(new EndlessScrollListener());
    }

    @Override
    public void handleEvent(Event event) {

        if (event instanceof WebEvent) {

            WebEvent webEvent = (WebEvent) event;

            if (webEvent.code.equals("providerRatesReceived")) {

                // The rates of the received page are saved for this provider, and the list
                // returned by that call becomes this page's data.
                mDataCurrentList = Providers.saveProviderRates(webEvent.data, mProviderId, this);
                fillDataList();
            }
        }
    }


    private class EndlessScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            super.onScrolled(recyclerView, dx, dy);
            int visibleItemCount = mLayoutManager.getChildCount();
            int totalItemCount = mLayoutManager.getItemCount();
            int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

            // Example: 9 rows loaded, first visible position 5, 4 rows visible, so 4 + 5 >= 9 and
            // the next page is requested.
            if (mCanDownloadMore && mNeedMore) {

                if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                    // Cleared before the request so that later scroll events cannot send the same
                    // page again before it arrives.
                    mNeedMore = false;
                    mDownloadBarLayout.setVisibility(View.VISIBLE);
                    search();
                }
            }
        }
    }
}
