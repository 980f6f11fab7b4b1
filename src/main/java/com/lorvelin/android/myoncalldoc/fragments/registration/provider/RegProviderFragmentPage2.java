package com.lorvelin.android.myoncalldoc.fragments.registration.provider;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.fragments.registration.BaseRegFragmentPage;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.RegistrationData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationProviderVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ArrayUtils;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.utils.ViewUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RegProviderFragmentPage2 extends BaseRegFragmentPage implements IObserver {

    /**
     * Concatenating the Class object uses its toString, so the tag reads "class
     * com.lorvelin.android.myoncalldoc.fragments.registration.provider.RegProviderFragmentPage2".
     */
    private static final String TAG = RegProviderFragmentPage2.class + "";

    private View mView;


    private RegistrationData regData = RegistrationData.getInstance();

    /** Map of name-value pairs of countries. */
    private Map<String, String> mCountriesMap;

    /** Map of name-value pairs of states. */
    private Map<String, String> mStatesMap;

    /** Map of name-value pairs of cities. */
    private Map<String, String> mCitiesMap = new TreeMap<>();

    /** object to interact with a backend. */
    private WebService mWebService = WebService.getInstance();

    /** The country spinner. */
    private Spinner mCountrySpinner;

    /** The city field. */
    private AutoCompleteTextView mCityField;

    /** The state spinner layout. */
    private LinearLayout mStateSpinnerLayout;

    /** The states spinner. */
    private Spinner mStateSpinner;

    /** The zip code field. */
    private EditText mZipCodeField;

    /** The address line one field. */
    private EditText mAddressLineOneField;

    /** The address line two field. */
    private EditText mAddressLineTwoField;

    /** The selected state. */
    private String mSelectedState;

    /** The selected country. */
    private String mSelectedCountry;

    /** The selected city. */
    private int mSelectedCity;


    /** background drawable of input fields, used to clear red borders etc. */
    private Drawable mOriginalEditTextBackground;


    /**
     * This reuses the view as page one does. mSelectedCountry is an instance field,
     * so the state views are hidden below only when this same instance recreates its view after a
     * non-US pick.
     */
    @Override

    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {


        // avoid an InflateException (to load the view from selection)
        if (mView != null) {
            // A view can have only one parent, so it is detached from the previous container
            // before being returned again.
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        try {
            mView = inflater.inflate(
                    R.layout.fragment_reg_provider_2,
                    container, false);
        } catch (InflateException e) {
            /* view is already there, just reuse it as it is */
        }

        getViewFromLayout();

        // use an empty map if no countries are stored
        mCountriesMap = regData.getCountries(getActivity());
        // An empty LinkedHashMap lets the spinner code below run. Countries parsed into it later
        // keep their insertion order.
        if(mCountriesMap == null){
            mCountriesMap = new LinkedHashMap<>();
        }
        // setStatesSpinnerContent reads this map directly, so it needs a non-null map here.
        mStatesMap = regData.getStates(getActivity());

        // if the user previously chose non-US country,
        // hide spinner (and it's layout) on creation
        if(mSelectedCountry != null && !mSelectedCountry.equals("US")){
            mStateSpinner.setVisibility(View.GONE);
            mStateSpinnerLayout.setVisibility(View.GONE);
        }

        setCountriesSpinnerContent();
        setStatesSpinnerContent();
        setCitiesFieldContent();

        // initialize original background
        mOriginalEditTextBackground = mZipCodeField.getBackground();

        initButtonListeners();

        return mView;
    }

    @Override
    public void onResume() {
        // This page is an observer only while resumed. City or country replies that arrive while
        // it is paused are not handled by it.
        mWebService.registerObserver(this);

        super.onResume();
    }

    @Override
    public void onPause() {
        mWebService.removeObserver(this);

        super.onPause();
    }

    @Override
    public boolean isValid() {

        clearFieldBackgrounds();

        boolean isValid = true;
        // check zip code
        if(ViewUtils.isEditTextEmpty(mZipCodeField)) {
            mZipCodeField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }

        // check first address line
        if(ViewUtils.isEditTextEmpty(mAddressLineOneField)) {
            mAddressLineOneField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }

        // check that a state has been chosen
        // if not, show Toast
        if(mSelectedState == null ||
                mSelectedState.equals("")) {
            // "NO_STATE", set when a non-US country is picked, passes this check. "", set after
            // switching to US, fails it until a state is chosen.
            isValid = false;
            ToastUtils.show(getActivity(),
                    getResources().getText(R.string.choose_state));
        }

        // check if selected city belongs to the list
        // if not, show Toast
        setSelectedCityField();
        // setSelectedCityField just above re-resolves the typed text on every attempt. 0 means no
        // city was ever chosen, and -1 means the text is not in the list or its id did not parse.
        // Only positive ids pass.
        if(mSelectedCity <= 0) {
            isValid = false;
            ToastUtils.show(getActivity(),
                    getResources().getText(R.string.choose_existing_city));
        }

        return isValid;
    }

    @Override
    public void saveUserInput() {
        // Country is the code taken from mCountriesMap, state is the code key from mStatesMap, and
        // city is the numeric id.
        RegistrationProviderVO.last.country = mSelectedCountry;
        RegistrationProviderVO.last.state = mSelectedState;
        RegistrationProviderVO.last.city = mSelectedCity;
        RegistrationProviderVO.last.zipCode = mZipCodeField.getText().toString();
        RegistrationProviderVO.last.streetLineOne = mAddressLineOneField.getText().toString();
        // An empty second line leaves any value saved earlier in last unchanged.
        if(!ViewUtils.isEditTextEmpty(mAddressLineTwoField)) {
            RegistrationProviderVO.last.streetLineTwo = mAddressLineTwoField.getText().toString();
        }
    }

    @Override
    public int getPageNumber() {
        return 2;
    }


    @Override
    public void handleEvent(Event event) {

        if(event instanceof WebEvent){
            WebEvent webEvent = (WebEvent) event;

            if(webEvent.code.equals("citiesReceived") ||
                    webEvent.code.equals("citiesByCountryReceived")) {
                // The map is cleared before parsing so cities of the previous state or country do
                // not stay selectable. Both reply codes fill the same map.
                mCitiesMap.clear();
                JSONParser.parseVectorIndexedArraysReversed(
                        webEvent.data,
                        mCitiesMap);

                setCitiesFieldContent();
            }
            else if (webEvent.code.equals("countriesReceived")) {
                // Only the spinner content is rebuilt here. mSelectedCountry changes when the
                // spinner listener reports a selection.
                if(mCountriesMap != null) {
                    mCountriesMap.clear();
                    JSONParser.parseCountries(
                            webEvent.data,
                            mCountriesMap);

                    setCountriesSpinnerContent();
                }
            }
        }
    }


    /**
     * Sets the original background drawable to all fields
     */
    private void clearFieldBackgrounds() {
        mZipCodeField.setBackgroundDrawable(mOriginalEditTextBackground);
        mAddressLineOneField.setBackgroundDrawable(mOriginalEditTextBackground.getConstantState().newDrawable());
    }

    /**
     * Initializes instance variables
     * with the views from the XML layout.
     */
    private void getViewFromLayout() {
        mCountrySpinner = (Spinner) mView.findViewById(R.id.countryField);
        mCountrySpinner.setOnItemSelectedListener(createCountriesSpinnerListener());

        mCityField = (AutoCompleteTextView)
                mView.findViewById(R.id.citySpinner);

        mStateSpinner = (Spinner) mView.findViewById(R.id.statesSpinner);
        mStateSpinnerLayout = (LinearLayout) mView.findViewById(R.id.statesSpinnerLayout);
        mStateSpinner.setOnItemSelectedListener(createStatesSpinnerListener());

        mZipCodeField = (EditText) mView.findViewById(R.id.zipCodeField);
        mAddressLineOneField = (EditText) mView.findViewById(R.id.addressLineOneField);
        mAddressLineTwoField = (EditText) mView.findViewById(R.id.addressLineTwoField);
        mBackButton = (Button) mView.findViewById(R.id.backButton);
        mPageNumField = (TextView) mView.findViewById(R.id.pageNumField);
        mNextButton = (Button) mView.findViewById(R.id.nextButton);
    }

    /**
     * Fills the countries spinner with text and sets an adapter to the spinner.
     */
    private void setCountriesSpinnerContent() {
        // The spinner shows country names, taken from the map keys. The values are codes such as
        // "US", which are compared in the country listener.
        List<String> countryNames = new ArrayList<>(mCountriesMap.keySet());
        ArrayAdapter<String> countriesAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.blue_simple_spinner_item, countryNames);
        countriesAdapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
        mCountrySpinner.setAdapter(countriesAdapter);
    }

    /**
     * Sets the states spinner content.
     */
    private void setStatesSpinnerContent() {

        // fill the spinner with the state names from mStatesMap
        ArrayList<String> arrayList = new ArrayList<>(mStatesMap.values());
        // The spinner shows state names, taken from the map values. setSelectedStatesSpinner maps
        // the chosen name back to its code key.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.blue_simple_spinner_item, arrayList);
        spinnerAdapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
        mStateSpinner.setAdapter(spinnerAdapter);
    }


    /**
     * Sets the content of the city field.
     */
    private void setCitiesFieldContent() {

        // Dropdown suggestions are the city names, taken from the map keys; the TreeMap keeps them
        // in alphabetical order.
        List<String> cityNames = new LinkedList<>(mCitiesMap.keySet());
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.blue_simple_spinner_dropdown_item, cityNames);
        mCityField.setAdapter(spinnerAdapter);

        // 0 means no city is chosen yet, so the field is emptied.
        if (mSelectedCity != 0)
            mCityField.setText(ArrayUtils.getKeyByValue(mCitiesMap, String.valueOf(mSelectedCity)));
        else
            mCityField.setText("");
    }

    /**
     * Set a value to mSelectedCountry to the selected spinner item.
     */
    private void setSelectedCountriesSpinner() {
        String countryName = mCountrySpinner.getSelectedItem().toString();

        // A name missing from the map leaves mSelectedCountry at its previous value.
        if(mCountriesMap.containsKey(countryName)) {
            this.mSelectedCountry = mCountriesMap.get(countryName);
        }
    }

    /**
     * Get the content of selected spinner item from the mStatesMap spinner.
     */
    private void setSelectedStatesSpinner() {
        String stateName = mStateSpinner.getSelectedItem().toString();
        if(mStatesMap.containsValue(stateName)) {
            this.mSelectedState = ArrayUtils.getKeyByValue(mStatesMap, stateName);
        }
    }

    /**
     * Get the content of selected city field from the mCitiesMap spinner.
     */
    private void setSelectedCityField() {

        String city = mCityField.getText().toString();

        if(mCitiesMap.containsKey(city)) {
            try {
                // Keys are city names and values are ids stored as strings; for example "Boston"
                // mapped to "123" gives 123.
                this.mSelectedCity = Integer.parseInt(mCitiesMap.get(city));
            } catch (NumberFormatException e) {
                Log.d(TAG, "Could not parse city " + city + " in the map");
                this.mSelectedCity = -1;
            }

        } else {
            this.mSelectedCity = -1;
        }

    }

    /**
     * Creates and returns an OnItemSelectedListener that is used by the
     * spinner for choosing the provider's mSelectedState.
     * If the user chooses a new mSelectedState, then a call is made
     * to the service to update the city list
     *
     * @return the mSelectedState spinner listener
     */
    private AdapterView.OnItemSelectedListener createStatesSpinnerListener() {
        return new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {

                // Cities are requested only when the resolved state code changes. Reselecting the
                // same state, or picking a name missing from the map, sends nothing.
                String lastStateCode = mSelectedState;
                setSelectedStatesSpinner();
                if(mSelectedState != null &&
                        !mSelectedState.equals(lastStateCode)) {
                    mWebService.requestCityByState(getActivity(),
                            mSelectedState);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /**
     * Creates and returns an OnItemSelectedListener that is used by the
     * spinner for choosing the provider's country.
     * If the user chooses a new country (and the original value of the spinner
     * is not empty), then a call is made to the service to update city/state fields
     *
     * @return the country spinner listener
     */
    private AdapterView.OnItemSelectedListener createCountriesSpinnerListener() {
        return new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {

                String lastCountryCode = mSelectedCountry;
                setSelectedCountriesSpinner();

                // make a decision to call server method
                if(lastCountryCode != null &&
                        !lastCountryCode.equals(mSelectedCountry)) {
                    // clear contents of city field
                    mCitiesMap.clear();
                    // The city list and the field are emptied before the new country's cities
                    // arrive.
                    setCitiesFieldContent();

                    // update the city/state fields
                    if (!mSelectedCountry.equals("US")) {
                        mStateSpinner.setVisibility(View.GONE);
                        mStateSpinnerLayout.setVisibility(View.GONE);

                        // This marker lets the state check in isValid pass for countries shown
                        // without a state spinner.
                        mSelectedState = "NO_STATE";

                        mWebService.requestCitiesByCountry(
                                getActivity(),
                                mSelectedCountry);
                    } else {
                        mStateSpinner.setVisibility(View.VISIBLE);
                        mStateSpinnerLayout.setVisibility(View.VISIBLE);
                        // The state still shown stays selected, so no state event follows: it
                        // is taken again here and its cities are loaded.
                        mSelectedState = "";
                        if (mStateSpinner.getSelectedItem() != null) {
                            setSelectedStatesSpinner();
                            mWebService.requestCityByState(getActivity(), mSelectedState);
                        }
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }
}
