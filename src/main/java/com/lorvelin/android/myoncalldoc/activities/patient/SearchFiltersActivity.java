package com.lorvelin.android.myoncalldoc.activities.patient;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.ProviderFilters;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.services.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is the activity which represents filters for {@link com.lorvelin.android.myoncalldoc.fragments.provider.SearchProviderFragment}.
 * Can react on {@link WebEvent}.
 */
public class SearchFiltersActivity extends BaseToolbarActivity implements IObserver {
    private static final String TAG = "" + SearchFiltersActivity.class;
    /**
     * This is the map which connects UI with JSON. This map stores
     * categories as first key and values from the categories. Values from
     * first map store key which represents the item shown in the spinner ("All", ...),
     * value is this item's real filter ("None" for "All").
     */
    private static Map<String, Map<String, String>> mFiltersMap;
    /**
     * If true, spinners are filled with the already loaded filters,
     * otherwise filters are requested from the server.
     */
    private static boolean hasFilters = false;
    private WebService mWebService;
    private Map<String, Spinner> mSpinnerMap;
    private LinearLayout mFilterSpinners;
    private RadioButton mAudioRadioButton;
    private RadioButton mVideoRadioButton;
    private View mStatesRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebService = WebService.getInstance();
        getViewsFromLayout();
        // hasFilters and mFiltersMap are static, so only the first opening requests filters. Later
        // instances reuse the loaded data, and the response arrives in handleEvent.
        if (!hasFilters) mWebService.requestProviderFilters(this);
        else fillSpinnersWithData();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_providers_search_filters;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finishActivity();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back leaves without calling setFilters, so changes made here are not stored.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onPause() {
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The observer is registered only while resumed, so a filters response that arrives while
        // paused does not reach this activity.
        mWebService.registerObserver(this);
        super.onResume();
    }

    @Override
    public void handleEvent(Event event) {
        WebEvent webEvent;
        if (event instanceof WebEvent) {
            webEvent = (WebEvent) event;
            if (webEvent.code.equals("providerFiltersReceived")) {
                setFiltersMap(webEvent.data);
                fillSpinnersWithData();
            }
        }
    }

    /**
     * Initializes filtersMap with reversed data from the filters JSON.
     * Each pair ({category, $filtersMap}) holds the category name as key
     * and, as value, a map from the item shown in the spinner to its real
     * filter value, starting with ("All", "None").
     */
    private void setFiltersMap(String data) {
        Map<String, String> reversedFilterInfo;
        // LinkedHashMap keeps insertion order, so "All" stays first in every category and
        // countries keep their parsed order; countries are never sorted later.
        Map<String, Map<String, String>> reversedFiltersMap = new LinkedHashMap<>();
        mFiltersMap = ProviderFilters.getFiltersFromJSON(data);
        for (Map.Entry<String, Map<String, String>> filterEntry : mFiltersMap.entrySet()) {
            reversedFilterInfo = new LinkedHashMap<>();
            reversedFilterInfo.put("All", "None");
            for (Map.Entry<String, String> entry : filterEntry.getValue().entrySet()) {
                // Reverses each pair so the shown label maps to the real filter value. If two
                // values share one label, the later one wins and only one spinner item remains.
                reversedFilterInfo.put(entry.getValue(), entry.getKey());
            }
            // Adds reverse entries to ProviderFilters.filtersMap: "None" to "All" for countries,
            // and "" to "Your country" for every other category.
            if (filterEntry.getKey().equals("countries")) {
                ProviderFilters.filtersMap.get(filterEntry.getKey()).put("None", "All");
            } else {
                ProviderFilters.filtersMap.get(filterEntry.getKey()).put("", "Your country");
            }
            reversedFiltersMap.put(filterEntry.getKey(), reversedFilterInfo);
        }
        mFiltersMap = reversedFiltersMap;
    }

    /**
     * This method inflates some layouts to {@link #mFilterSpinners} and fills
     * spinners in these layouts with data from mFiltersMap. Restores previously
     * selected filters and the checked audio or video radio button, and sets
     * {@link #hasFilters} to true.
     */
    private void fillSpinnersWithData() {
        // Rebuilt on each fill; every fill also adds new rows to mFilterSpinners.
        mSpinnerMap = new HashMap<>();
        Map<String, String> correctFilterNameMap = new HashMap<>();
        correctFilterNameMap.put("specialities", "Speciality");
        correctFilterNameMap.put("providerTypes", "Provider Type");
        correctFilterNameMap.put("languages", "Language");
        correctFilterNameMap.put("certifiedStates", "Certified state");
        correctFilterNameMap.put("countries", "Country");
        for (Map.Entry<String, Map<String, String>> entry : mFiltersMap.entrySet()) {
            final String filterName = entry.getKey();
            Map<String, String> filterValues = entry.getValue();
            View filterRootView = getLayoutInflater().inflate(R.layout.item_filter_spinner, null, false);
            TextView filterNameField = (TextView) filterRootView.findViewById(R.id.filterName);
            final Spinner filterSpinner = (Spinner) filterRootView.findViewById(R.id.filterSpinner);
            filterNameField.setText(correctFilterNameMap.get(filterName));
            if (filterName.equals("certifiedStates")) {
                // Kept so the countries listener can show or hide this row. The listener reads it
                // when an item is selected, not when the listener is created.
                mStatesRootView = filterRootView;
            }
            final ArrayList<String> spinnerItems = new ArrayList<>(filterValues.keySet());
            if (!filterName.equals("countries")) {
                // Keeps "All" on top and orders the rest with case-sensitive String.compareTo. For
                // example, ["b", "All", "A"] becomes ["All", "A", "b"].
                Collections.sort(spinnerItems, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        if (lhs.equals("All"))
                            return -1;
                        else if (rhs.equals("All"))
                            return 1;
                        else {
                            return lhs.compareTo(rhs);
                        }
                    }
                });
            }
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.blue_simple_spinner_item, spinnerItems);
            spinnerAdapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
            filterSpinner.setAdapter(spinnerAdapter);
            if (filterName.equals("countries"))
                filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (mStatesRootView != null)
                            if (spinnerItems.get(position).equals("United States") || spinnerItems.get(position).equals("All"))
                                mStatesRootView.setVisibility(View.VISIBLE);
                            else
                                mStatesRootView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            try {
                // Restores earlier choices only when filters were loaded before and more than one
                // selection is stored. A missing category or value throws inside the try, only a
                // stack trace is printed, and the spinner keeps its default selection.
                if (hasFilters && ProviderFilters.getSelectedFilters().size() > 1) {
                    for (int i = 0; i < spinnerItems.size(); i++) {
                        Log.d(TAG, filterName);
                        // Maps the stored filter value back to its label through
                        // ProviderFilters.filtersMap, then selects that label's position in the
                        // spinner.
                        if (ProviderFilters.filtersMap.get(filterName).get(ProviderFilters.getSelectedFilters().get(filterName)).equals(spinnerItems.get(i))) {
                            filterSpinner.setSelection(i);
                            break;
                        }
                    }
                    // "0" means audio and anything else means video, matching the values written
                    // in setFilters.
                    if (ProviderFilters.communicationType.equals("0"))
                        mAudioRadioButton.setChecked(true);
                    else
                        mVideoRadioButton.setChecked(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSpinnerMap.put(filterName, filterSpinner);
            mFilterSpinners.addView(filterRootView);
        }
        // From now on, new instances fill spinners from memory without a request.
        hasFilters = true;
    }

    /**
     * Called when the home button is selected. Set activity result to RESULT_OK
     * if obtained search filters are different from previous search filters
     * and RESULT_CANCELED otherwise.
     */
    private void finishActivity() {
        // mSpinnerMap exists only after fillSpinnersWithData, which also sets hasFilters, so
        // setFilters runs only when spinners were built.
        if (hasFilters) setFilters();
        // Returns RESULT_OK only when ProviderFilters.isTheSame is false after the selection has
        // been stored.
        if (hasFilters && !ProviderFilters.isTheSame) setResult(RESULT_OK);
        else setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Initialize views from layout.
     */
    private void getViewsFromLayout() {
        mFilterSpinners = (LinearLayout) findViewById(R.id.filterSpinners);
        mAudioRadioButton = (RadioButton) findViewById(R.id.audioRadioButton);
        mVideoRadioButton = (RadioButton) findViewById(R.id.videoRadioButton);
    }

    /**
     * This method is called to set filters from spinners
     * to {@link ProviderFilters#setSelectedFilters(Map)}.
     * On the first call it also stores every filter with the value "None".
     * Finally, this method sets ProviderFilters fields {@code isFirst} to false and
     * {@code communicationType}.
     */
    private void setFilters() {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Spinner> entry : mSpinnerMap.entrySet()) {
            Log.d(TAG, "Setting filter: " + entry.getKey() + " selected item: " + mFiltersMap.get(entry.getKey()).get(entry.getValue().getSelectedItem()) + "spinner item: " + entry.getValue().getSelectedItem());
            // A hidden states spinner always contributes "None", whatever item it shows.
            if (entry.getKey().equals("certifiedStates") && mStatesRootView.getVisibility() == View.GONE) {
                result.put(entry.getKey(), "None");
            } else {
                // Converts the selected label back to its filter value; "All" becomes "None".
                result.put(entry.getKey(), mFiltersMap.get(entry.getKey()).get(entry.getValue().getSelectedItem()));
            }
            // On the first save only, every category is also registered with "None".
            if (ProviderFilters.isFirst) {
                ProviderFilters.addFilter(entry.getKey(), "None");
            }
        }
        ProviderFilters.isFirst = false;
        ProviderFilters.setSelectedFilters(result);
        String previousCommunication = ProviderFilters.communicationType;
        if (mAudioRadioButton.isChecked()) {
            // The restore step in fillSpinnersWithData compares against "0", so these two strings
            // must stay in step.
            ProviderFilters.communicationType = "0";
        } else {
            ProviderFilters.communicationType = "video";
        }
        // A changed audio/video choice also counts as a change of filters.
        ProviderFilters.isTheSame = ProviderFilters.isTheSame && ProviderFilters.communicationType.equals(previousCommunication);
    }
}
