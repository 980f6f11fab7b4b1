/*
 * Dialog that lists the ratings of one provider, looked up by the provider id passed in the
 * arguments. When the view is created, the rates cached in Providers are shown if there are any;
 * otherwise they are requested from the web service. While resumed the dialog observes the
 * service, and a "providerRatesReceived" reply is saved to the cache and then shown. The list view
 * gets a new adapter each time there are rates to show.
 */
package com.lorvelin.android.myoncalldoc.fragments.provider;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.Providers;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderRateVO;
import com.lorvelin.android.myoncalldoc.model.vo.SearchParametersVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.views.adapters.ProviderRatesAdapter;

import java.util.List;

public class ProviderRatesDialogFragment extends DialogFragment implements IObserver {

    /*=========================================================
    *
    *                   PRIVATE FIELDS
    *
    ========================================================*/

    private static final String PROVIDER_ID_ARG = "providerId";

    private RecyclerView mRatesList;
    /**
     * Key for both the cache lookup and the web request; it is filled in from the arguments in
     * onCreate.
     */
    private String mProviderId;
    private WebService mWebService = WebService.getInstance();
    private List<ProviderRateVO> mProviderRates;

	/*=========================================================
     *
	 *                   LIFECYCLE METHODS
	 *
	 ========================================================*/

    public ProviderRatesDialogFragment() {
        super();
    }

    /**
     * The provider id keys both the cache and the request. It is kept in the arguments, so a
     * dialog the system recreates reads it back in onCreate.
     */
    public static ProviderRatesDialogFragment newInstance(String providerId) {
        ProviderRatesDialogFragment providerRatesDF = new ProviderRatesDialogFragment();
        Bundle args = new Bundle();
        args.putString(PROVIDER_ID_ARG, providerId);
        providerRatesDF.setArguments(args);

        return providerRatesDF;
    }

    public void setProviderId(String providerId) {
        // Sets the field only, not the arguments, so onCreate replaces any value set here with the
        // value from the arguments.
        mProviderId = providerId;
    }

    @Override
    public void onPause() {
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        mWebService.registerObserver(this);

        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Read before any view work, because onCreateView uses the id at once.
        setProviderId(getArguments().getString(PROVIDER_ID_ARG));

        // The style has to be set in onCreate, before the dialog window is built.
        setStyle(DialogFragment.STYLE_NORMAL,
                android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title goes on the dialog window, not into the inflated layout.
        getDialog().setTitle(getString(R.string.provider_rates));

        View view = inflater.inflate(R.layout.fragment_provider_rates, container, false);
        mRatesList = (RecyclerView) view.findViewById(R.id.listView);

        mProviderRates = Providers.getProviderRates(mProviderId, getActivity());

        // An empty cached list counts as missing, so a provider with no rates is requested again
        // each time the dialog opens.
        if (mProviderRates == null || mProviderRates.size() == 0) {
            // Default search parameters and request number 0 are sent; the reply arrives later as
            // a "providerRatesReceived" event.
            mWebService.requestProviderRates(getActivity(), mProviderId, new SearchParametersVO(), 0);
        } else {
            fillProviderRatesList();
        }

        return view;
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;

            if (webEvent.code.equals("providerRatesReceived")) {
                // Every "providerRatesReceived" event is stored under this dialog's provider id,
                // and the list that is returned is the one shown.
                mProviderRates = Providers.saveProviderRates(webEvent.data, mProviderId, getActivity());

                fillProviderRatesList();
            }
        }
    }

    /*=========================================================
    *
    *                   PRIVATE METHODS
    *
    ========================================================*/

    private void fillProviderRatesList() {
        // A null or empty list leaves the list view as it is, with no adapter set.
        if (mProviderRates == null || mProviderRates.size() == 0) {
            return;
        }
        ProviderRatesAdapter adapter = new ProviderRatesAdapter(getContext(), mProviderRates);

        mRatesList.setAdapter(adapter);

    }


}
