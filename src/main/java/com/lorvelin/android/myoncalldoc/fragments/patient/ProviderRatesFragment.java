/*
 * Lists the ratings for one provider in pages of nine, using the shared list base. getInstance
 * stores the provider id in the arguments, and onCreate reads it back. search requests that
 * provider's ratings with the search parameters the base builds. When "providerRatesReceived"
 * arrives, Providers.saveProviderRates stores the ratings under the same id and returns the list
 * that fillDataList shows.
 */
package com.lorvelin.android.myoncalldoc.fragments.patient;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.fragments.AbstractListFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.model.data.Providers;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderRateVO;
import com.lorvelin.android.myoncalldoc.model.vo.SearchParametersVO;
import com.lorvelin.android.myoncalldoc.views.adapters.ProviderRatesAdapter;

import java.util.List;

public class ProviderRatesFragment extends AbstractListFragment<ProviderRatesAdapter, ProviderRateVO>
{
    private static final String PROVIDER_ID_ARG = "providerId";

    private String mProviderId;

    /**
     * The id is needed both to request the ratings and to save the results under that provider. It
     * is kept in the arguments, so a fragment the system recreates reads it back in onCreate.
     */
    public static ProviderRatesFragment getInstance(String providerId)
    {
        ProviderRatesFragment providerRatesFragment = new ProviderRatesFragment();
        Bundle args = new Bundle();
        args.putString(PROVIDER_ID_ARG, providerId);
        providerRatesFragment.setArguments(args);
        return providerRatesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // These fields are set before super.onCreate; keep that order so the base setup sees them.
        mPageLimit = 9;
        // A fixed literal, unlike the other list fragments, which read their empty-list text from
        // resources.
        mEmptyListString = "No ratings found";
        // If the fragment was not built through getInstance, getArguments is null and this line
        // throws.
        mProviderId = getArguments().getString(PROVIDER_ID_ARG);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
        // Uses the votes menu rather than the patient menu, after clearing any items added
        // elsewhere.
        inflater.inflate(R.menu.menu_votes, menu);
    }

    @Override
    public void handleEvent(Event event)
    {
        super.handleEvent(event);

        // Any event that is not a WebEvent makes this cast throw ClassCastException.
        WebEvent webEvent = (WebEvent) event;
        if (webEvent.code.equals("providerRatesReceived")) {
            mDataCurrentList = Providers.saveProviderRates(webEvent.data, mProviderId, getActivity());
            fillDataList();
        }
    }

    @Override
    protected void search(int token)
    {
        super.search(token);
        SearchParametersVO searchParametersVO = generateSearchParametersVO();
        // Unlike the patient list fragments, this request sends no user token; it sends the
        // provider id, the search parameters and the search token.
        mWebService.requestProviderRates(getActivity(), mProviderId, searchParametersVO, token);
    }

    @Override
    protected ProviderRatesAdapter createDataAdapter(Context context, List<ProviderRateVO> mDataList)
    {
        return new ProviderRatesAdapter(context, mDataList);
    }
}
