/*
 * Base for paged lists with pull-to-refresh, built on a RecyclerView whose adapter comes from a
 * subclass's createDataAdapter. A request starts with search, which here only records its number
 * as a token; generateSearchParametersVO supplies the next page number and the page size. A
 * subclass puts a received page in mDataCurrentList and calls fillDataList, which appends it to
 * mDataTotalList and updates the adapter. handleEvent here only finishes a pull-to-refresh. Loaded
 * items are saved in the instance state and shown again in onActivityCreated, and the scroll
 * position is kept across pause and resume.
 */
package com.lorvelin.android.myoncalldoc.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.SearchParametersVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.views.adapters.AbstractDataAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractListFragment<T extends AbstractDataAdapter, S extends Parcelable> extends Fragment
		implements IObserver {

	private static final String TAG = AbstractListFragment.class + "";
	private static final String DATA_KEY = "dataItemsKey";
	private static final String BUNDLE_RECYCLER_LAYOUT = "bundleRecyclerLayout";

	protected ProgressBar mProgressBar;
	protected LinearLayout mDownloadBarLayout;
	protected TextView mEmptyListTextView;
	protected String mEmptyListString;
	protected int mPageNumber = 1;
	protected int mPageLimit;
	protected boolean mRefreshing;
	protected RecyclerView mDataListView;
	protected SwipeRefreshLayout mRefreshLayout;
	protected boolean mDataAdapterInitialized = false;
	private boolean mNeedMore = true;
	protected boolean mCanDownloadMore = true;
	protected int mLastRequestNumber;

	protected List<S> mDataTotalList = new ArrayList<>();
	protected List<S> mDataCurrentList;
	protected WebService mWebService = WebService.getInstance();
	protected Set<Integer> mRequestTokens = new HashSet<>();
	protected T mDataAdapter;
	private LinearLayoutManager mLayoutManager;
	private int mLastFirstVisiblePosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_generic_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mDataListView = (RecyclerView) view.findViewById(R.id.listView);
		mLayoutManager = new LinearLayoutManager(getContext());
		mDataListView.setLayoutManager(mLayoutManager);
		mDownloadBarLayout = (LinearLayout) view.findViewById(R.id.downloadProgressBarLayout);
		mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
		mEmptyListTextView = (TextView) view.findViewById(R.id.emptyListTextView);
		mEmptyListTextView.setText(mEmptyListString);

		prepareRefreshLayout();

		// Only the first page is requested here, and only when onActivityCreated has no saved items
		// to show again; if the adapter already exists, onResume reattaches it.
		if (!mDataAdapterInitialized && (savedInstanceState == null
				|| savedInstanceState.getParcelableArrayList(DATA_KEY).isEmpty()))
			search(++mLastRequestNumber);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			List<S> values = savedInstanceState.getParcelableArrayList(DATA_KEY);
			// The saved items are shown again, and paging goes on with the page after them.
			if (values != null && !values.isEmpty()) {
				mDataTotalList.addAll(values);
				// Skips the pages already held: with 25 items and a limit of 10, (25 + 9) / 10 = 3
				// pages are loaded, so the next request asks for page 4.
				mPageNumber = (values.size() + mPageLimit - 1) / mPageLimit + 1;
				setDataListView();
				mDataAdapterInitialized = true;
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		// The view may be new, so a fresh adapter is attached over the items already held.
		if (mDataAdapterInitialized)
			setDataListView();

		mWebService.registerObserver(this);
		super.onResume();

		// The scroll position is restored only after super.onResume.
		if (mDataAdapterInitialized)
			mLayoutManager.scrollToPosition(mLastFirstVisiblePosition);
	}

	@Override
	public void onPause() {
		mWebService.removeObserver(this);
		super.onPause();

		if (mDataAdapterInitialized)
			mLastFirstVisiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// putParcelableArrayList needs an ArrayList, so the list is copied into one.
		outState.putParcelableArrayList(DATA_KEY, new ArrayList<S>(mDataTotalList));
	}

	@Override
	public void handleEvent(Event event) {
		// A WebEvent's token is removed whether or not a refresh is running. Only during a refresh
		// is the spinner stopped and the adapter data cleared, so the new first page replaces the
		// old items.
		if (event instanceof WebEvent && mRequestTokens.remove(event.token) && mRefreshing) {
			mRefreshLayout.setRefreshing(false);
			if (mDataAdapterInitialized)
				mDataAdapter.clearData();

			mRefreshing = false;
		}
	}

	private void prepareRefreshLayout() {
		mRefreshLayout.setColorSchemeResources(R.color.primary);

		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A refresh starts from page 1 and allows paging again. Tokens of earlier requests
				// are dropped, so their replies no longer match.
				mPageNumber = 1;
				mRefreshing = true;

				mCanDownloadMore = true;
				mRequestTokens.clear();

				search(++mLastRequestNumber);
			}
		});
	}

	protected void search(int requestNumber) {
		// Only the token is recorded here, and handleEvent matches replies against it.
		mRequestTokens.add(requestNumber);
	}

	protected SearchParametersVO generateSearchParametersVO() {
		final SearchParametersVO searchParametersVO = new SearchParametersVO();
		// The post-increment gives this request the current page and moves the counter on: with
		// mPageNumber 4, page 4 is sent and the next call sends 5.
		searchParametersVO.pageNumber = mPageNumber++;
		searchParametersVO.limit = mPageLimit;

		return searchParametersVO;
	}

	protected void fillDataList() {
		if (mDataCurrentList != null) {

			// An empty page marks the end of the data and stops the endless scroll from asking
			// again.
			if (mDataCurrentList.isEmpty())
				mCanDownloadMore = false;

			// The new items start at the old size: with 20 held and 10 received, items 20 to 29
			// are inserted.
			final int lastItemPosition = mDataTotalList.size();
			mDataTotalList.addAll(mDataCurrentList);

			if (!mDataAdapterInitialized) {
				setDataListView();
				mDataAdapterInitialized = true;
			} else
				mDataAdapter.notifyItemRangeInserted(lastItemPosition, mDataCurrentList.size());

			if (mDataTotalList.isEmpty())
				mEmptyListTextView.setVisibility(View.VISIBLE);
			else
				mEmptyListTextView.setVisibility(View.GONE);

			// This lets the scroll listener trigger the next page again.
			mNeedMore = true;
			mDownloadBarLayout.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	protected void hideEmptyListViewText() {
		mEmptyListTextView.setVisibility(View.GONE);
	}

	protected abstract T createDataAdapter(Context context, List<S> dataList);

	protected void setDataListView() {
		mDataAdapter = createDataAdapter(getActivity(), mDataTotalList);
		mDataListView.setAdapter(mDataAdapter);
		// setDataListView also runs on every resume, so old listeners are removed first to avoid
		// stacking them.
		mDataListView.clearOnScrollListeners();
		mDataListView.addOnScrollListener(new EndlessScrollListener());
	}

	private class EndlessScrollListener extends RecyclerView.OnScrollListener {

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			final int visibleItemCount = mLayoutManager.getChildCount();
			final int totalItemCount = mLayoutManager.getItemCount();
			final int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

			// This fires once the last item is on screen: 5 children starting at position 15 out
			// of 20 items gives 20 >= 20. Clearing mNeedMore blocks repeats until fillDataList
			// sets it again.
			if (mCanDownloadMore && mNeedMore && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
				mNeedMore = false;
				mDownloadBarLayout.setVisibility(View.VISIBLE);

				search(++mLastRequestNumber);
			}
		}
	}
}
