/*
 * Third registration page that collects country, state, city, street address and zip code,
 * requires the certification checkbox, and opens the terms and policy pages. Countries and states
 * come from RegistrationData. Cities are requested from WebService per state for "US", or per
 * country otherwise. City replies arrive in handleEvent and fill mCitiesMap, which supplies
 * suggestions to the city autocomplete field. The spinner listeners turn displayed names into the
 * codes kept in mSelectedCountry and mSelectedState. The city id is derived from the typed text in
 * isValid, and saveUserInput copies everything into RegistrationPatientVO.last.
 */
package com.lorvelin.android.myoncalldoc.fragments.registration;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.info.TermsActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.RegistrationData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationPatientVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ArrayUtils;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RegFragmentPage3 extends BaseRegFragmentPage implements IObserver {
    /**
     * Reused when inflation fails, as on page 2.
     */
    private View mView;
    /**
     * Class.toString adds a "class " prefix, so the tag reads "class
     * com.lorvelin...RegFragmentPage3".
     */
    private static final String TAG = RegFragmentPage3.class + "";
    private RegistrationData regData = RegistrationData.getInstance();
    private WebService mWebService = WebService.getInstance();

    private EditText mAddressLineOneField;
    private EditText mAddressLineTwoField;
    private EditText mZipCodeField;
    private CheckBox mCertifiedCheckBox;

    private Spinner mCountrySpinner;
    private Spinner mStateSpinner;
    private LinearLayout mStateSpinnerLayout;
    private AutoCompleteTextView mCityField;

    private LinearLayout mCertifiedLayout;
    private Drawable mOriginalCertifiedBackground;

    /**
     * Maps country display name to code: the spinner shows the keys and
     * setSelectedCountriesSpinner stores the value.
     */
    private Map<String, String> mCountriesMap;
    /**
     * Maps state code to display name: the spinner shows the values and the code is found by
     * reverse lookup.
     */
    private Map<String, String> mStatesMap;
    /**
     * Maps city name to city id as a string; as a TreeMap it offers the names in sorted order.
     */
    private Map<String, String> mCitiesMap = new TreeMap<>();
    /**
     * Starts null. It holds "" while a US state is pending and "NO_STATE" for any non-US country;
     * isValid rejects null and "".
     */
    private String mSelectedState;
    /**
     * 0 means no city has been derived yet, -1 means the typed name was not found or its id could
     * not be parsed, and a positive value is a city id.
     */
    private int mSelectedCity;
    /**
     * Country code, null until the country spinner first reports a selection.
     */
    private String mSelectedCountry;

    private TextView mHipaaTextView;
    private TextView mDisclaimersTextView;
    private TextView mConsentTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mView);
        }
        try {
            mView = inflater.inflate(R.layout.fragment_reg_patient_3, container, false);
        } catch (InflateException e) {
            /* keep the previously inflated view */
        }
        getViewFromLayout();

        mCountriesMap = regData.getCountries(getActivity());
        // An empty map lets the spinner setup and the countriesReceived branch of handleEvent work
        // even when no countries are available.
        if (mCountriesMap == null) mCountriesMap = new LinkedHashMap<>();
        mStatesMap = regData.getStates(getActivity());
        // Fragment fields outlive the view, so a recreated view hides the state spinner again when
        // a non-US country was already chosen.
        if (mSelectedCountry != null && !mSelectedCountry.equals("US")) {
            mStateSpinner.setVisibility(View.GONE);
            mStateSpinnerLayout.setVisibility(View.GONE);
        }
        // Setting the adapters makes each spinner report its initial selection to the listeners
        // attached in getViewFromLayout.
        setCountriesSpinnerContent();
        setStatesSpinnerContent();
        // Rebuilds the city suggestions from the retained mCitiesMap and shows the remembered
        // city, if any.
        setCitiesFieldContent();

        initButtonListeners();
        initTextViewListeners();
        return mView;
    }

    @Override
    public void onPause() {
        // City and country replies are handled only while the fragment is resumed; replies that
        // arrive while paused are not applied.
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        mWebService.registerObserver(this);
        super.onResume();
    }

    @Override
    public int getPageNumber() {
        return 3;
    }

    @Override
    public boolean isValid() {
        clearFieldBackgrounds();
        boolean isValid = true;
        // For non-US countries the country listener has set "NO_STATE", which passes this check.
        if (mSelectedState == null || mSelectedState.equals("")) {
            isValid = false;
            ToastUtils.show(getActivity(), getResources().getText(R.string.choose_state));
        }
        // Derives mSelectedCity from the typed text. The result does not affect validity;
        // saveUserInput simply skips a city id that is not positive.
        setSelectedCityField();
        if (!mCertifiedCheckBox.isChecked()) {
            isValid = false;
            mCertifiedLayout.setBackground(getResources().getDrawable(R.drawable.rect_red_border));
            // The scroll expects the checkbox to sit four levels below a ScrollView. If it does
            // not, the cast or a null parent throws, the exception is caught, and the red border
            // still shows.
            try {
                ((ScrollView) mCertifiedCheckBox.getParent().getParent().getParent().getParent()).fullScroll(View.FOCUS_DOWN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return isValid;
    }

    @Override
    public void saveUserInput() {
        RegistrationPatientVO.last.state = mSelectedState;
        // Zero or -1 leaves any earlier city in the record untouched.
        if (mSelectedCity > 0) {
            RegistrationPatientVO.last.city = mSelectedCity;
        }
        RegistrationPatientVO.last.country = mSelectedCountry;
        // Empty address fields leave any value already in the record unchanged rather than
        // clearing it.
        if (!TextUtils.isEmpty(mAddressLineOneField.getText()))
            RegistrationPatientVO.last.streetLineOne = mAddressLineOneField.getText().toString();
        if (!TextUtils.isEmpty(mAddressLineTwoField.getText()))
            RegistrationPatientVO.last.streetLineTwo = mAddressLineTwoField.getText().toString();
        if (!TextUtils.isEmpty(mZipCodeField.getText()))
            RegistrationPatientVO.last.zipCode = mZipCodeField.getText().toString();
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;

            // Either city reply replaces the whole map. setCitiesFieldContent then shows the
            // remembered city's name, or clears the field if no city was picked.
            if (webEvent.code.equals("citiesReceived") || webEvent.code.equals("citiesByCountryReceived")) {
                mCitiesMap.clear();
                JSONParser.parseVectorIndexedArraysReversed(webEvent.data, mCitiesMap);
                setCitiesFieldContent();
            } else if (webEvent.code.equals("countriesReceived") && mCountriesMap != null) {
                mCountriesMap.clear();
                JSONParser.parseCountries(webEvent.data, mCountriesMap);
                setCountriesSpinnerContent();
            }
        }
    }

    private void showTermsActivity() {
        Intent intent = new Intent(getActivity(), TermsActivity.class);
        startActivity(intent);
    }

    /**
     * Each label opens a fixed page through openLink.
     */
    private void initTextViewListeners() {
        mHipaaTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink("http://www.careportal.example/disclosure");
            }
        });

        mDisclaimersTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink("http://www.careportal.example/disclaimers");
            }
        });

        mConsentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink("http://www.careportal.example/consent");
            }
        });
    }

    /**
     * Asks the package manager for the default handler of a view intent for the URL, then starts
     * that package's launch intent with the URL as data. If no handler resolves, the package has
     * no launch intent, or starting it throws, openChrome is used instead.
     */
    private void openLink(String url) {
        Intent defPackage = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo resInfo = getActivity().getPackageManager().resolveActivity(defPackage, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfo != null) {
            String userBrowserPackage = resInfo.activityInfo.packageName;
            Log.d(TAG, "default user browser: " + userBrowserPackage);

            Intent defaultBrowser = getActivity().getPackageManager().getLaunchIntentForPackage(userBrowserPackage);
            if (defaultBrowser == null) {
                Log.d(TAG, "launch intent for default user browser is null");
                // try chrome explicitly.
                openChrome(url);
            } else {
                try {
                    Intent defaultBrowserIntent = getActivity().getPackageManager().getLaunchIntentForPackage(userBrowserPackage);
                    defaultBrowserIntent.setData(Uri.parse(url));
                    startActivity(defaultBrowserIntent);
                } catch (Exception e) {
                    // try chrome explicitly
                    Log.d(TAG, "Exception while starting default user browser activity: " + e.getMessage());
                    openChrome(url);
                }
            }
        } else {
            //system might not know about default user's browser, fallback to Chrome.
            openChrome(url);
        }
    }

    /**
     * Tries three launches in turn: the Chrome package, then the stock browser class by explicit
     * name, then a plain view intent that lets the system pick. Only a missing Chrome activity
     * moves to the second step; any failure of the second moves to the third.
     */
    private void openChrome(String url) {
        try {
            Log.d(TAG, "Trying to open chrome");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starts the browser in its own task rather than on top of the registration flow.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            try {
                Log.d(TAG, "No chrome found, trying default android browser");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                String pkgName = "com.android.browser";
                String className = "com.android.browser.BrowserActivity";
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClassName(pkgName, className);
                startActivity(intent);
            } catch (Exception e) {
                Log.d(TAG, "No default android browser found, providing user a choice");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
    }


    private void getViewFromLayout() {
        mCertifiedCheckBox = (CheckBox) mView.findViewById(R.id.certifiedCheckBox);
        mCountrySpinner = (Spinner) mView.findViewById(R.id.countryField);
        // Listeners are attached before onCreateView sets the adapters, so the spinners' initial
        // selections already reach them.
        mCountrySpinner.setOnItemSelectedListener(createCountriesSpinnerListener());
        mCityField = (AutoCompleteTextView) mView.findViewById(R.id.citySpinner);
        mStateSpinnerLayout = (LinearLayout) mView.findViewById(R.id.statesSpinnerLayout);
        mStateSpinner = (Spinner) mView.findViewById(R.id.statesSpinner);
        mStateSpinner.setOnItemSelectedListener(createStatesSpinnerListener());


        mAddressLineOneField = (EditText) mView.findViewById(R.id.addressLineOneField);
        mAddressLineTwoField = (EditText) mView.findViewById(
                R.id.addressLineTwoField);

        mZipCodeField = (EditText) mView.findViewById(R.id.zipCodeField);
        TextView termsTextView = (TextView) mView.findViewById(R.id.termsField);
        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsActivity();
            }
        });
        mCertifiedLayout = (LinearLayout) mView.findViewById(R.id.termsLayout);
        // Captured before isValid can apply the red border, for clearFieldBackgrounds to restore.
        mOriginalCertifiedBackground = mCertifiedLayout.getBackground();

        mPageNumField = (TextView) mView.findViewById(R.id.pageNumField);
        mBackButton = (Button) mView.findViewById(R.id.backButton);
        mNextButton = (Button) mView.findViewById(R.id.nextButton);

        mHipaaTextView = (TextView) mView.findViewById(R.id.hipaaTextView);
        mDisclaimersTextView = (TextView) mView.findViewById(R.id.disclaimersTextView);
        mConsentTextView = (TextView) mView.findViewById(R.id.consentTextView);
    }

    private void clearFieldBackgrounds() {
        mCertifiedLayout.setBackground(mOriginalCertifiedBackground);
    }

    private void setStatesSpinnerContent() {
        // The spinner lists state names (the map values) in the map's iteration order.
        ArrayList<String> spinnerArray = new ArrayList<String>(mStatesMap.values());
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.blue_simple_spinner_item, spinnerArray);
        spinnerAdapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
        mStateSpinner.setAdapter(spinnerAdapter);
    }

    private void setCountriesSpinnerContent() {
        // The spinner lists country names (the map keys).
        List<String> spinnerArray = new ArrayList<String>(mCountriesMap.keySet());
        ArrayAdapter<String> countriesAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.blue_simple_spinner_item, spinnerArray);
        countriesAdapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
        mCountrySpinner.setAdapter(countriesAdapter);
    }

    private void setCitiesFieldContent() {
        Log.d(TAG, "setting spinner content; current city: " + mSelectedCity);
        // Suggestions are city names only; ids stay in the map and are resolved in
        // setSelectedCityField.
        ArrayList<String> stringArray = new ArrayList<>(mCitiesMap.keySet());
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.blue_simple_spinner_dropdown_item, stringArray);
        mCityField.setAdapter(spinnerAdapter);
        // A nonzero mSelectedCity is turned back into its name by searching the map values for its
        // decimal string; 0 clears the field.
        if (mSelectedCity != 0) {
            // the map is keyed by city name, so look the name up by its id
            String city = ArrayUtils.getKeyByValue(mCitiesMap, String.valueOf(mSelectedCity));
            mCityField.setText(city);
        } else mCityField.setText("");
    }

    private void setSelectedCountriesSpinner() {
        String selectedCountryName = mCountrySpinner.getSelectedItem().toString();
        // A name missing from the map leaves the previous country code in place.
        if (mCountriesMap.containsKey(selectedCountryName))
            mSelectedCountry = mCountriesMap.get(selectedCountryName);
    }

    private void setSelectedStatesSpinner() {
        String selectedStateName = mStateSpinner.getSelectedItem().toString();
        // The state code is found by searching values for the shown name; an unknown name leaves
        // mSelectedState unchanged.
        if (mStatesMap.containsValue(selectedStateName))
            mSelectedState = ArrayUtils.getKeyByValue(mStatesMap, selectedStateName);
    }

    private void setSelectedCityField() {
        String selectedCityName = mCityField.getText().toString();
        // The match is exact and case-sensitive: if the map has "Boston", typing "boston" gives
        // -1.
        if (mCitiesMap.containsKey(selectedCityName)) {
            try {
                mSelectedCity = Integer.parseInt(mCitiesMap.get(selectedCityName));
            } catch (NumberFormatException e) {
                Log.d(TAG, "Could not parse city " + selectedCityName + " in the map");
                mSelectedCity = -1;
            }
        } else mSelectedCity = -1;
    }

    private AdapterView.OnItemSelectedListener createCountriesSpinnerListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String lastCountryCode = mSelectedCountry;
                setSelectedCountriesSpinner();
                // The first callback, from the initial selection, only records the code.
                // Re-selecting the same country does nothing, so the loaded cities are kept.
                if(lastCountryCode == null || lastCountryCode.equals(mSelectedCountry)) {
                    return;
                }
                // Cities of the previous country no longer apply, so the map and suggestions are
                // emptied before new ones are requested.
                mCitiesMap.clear();
                setCitiesFieldContent();

                if (!mSelectedCountry.equals("US")) {
                    // hide states spinner
                    mStateSpinner.setVisibility(View.GONE);
                    mStateSpinnerLayout.setVisibility(View.GONE);
                    // This marker satisfies the state check in isValid for countries without the
                    // state spinner.
                    mSelectedState = "NO_STATE";
                    mWebService.requestCitiesByCountry(getActivity(), mSelectedCountry);
                } else {
                    //show states spinner
                    mStateSpinner.setVisibility(View.VISIBLE);
                    mStateSpinnerLayout.setVisibility(View.VISIBLE);
                    // The state still shown stays selected, so no state event follows: it is
                    // taken again here and its cities are loaded.
                    mSelectedState = "";
                    if (mStateSpinner.getSelectedItem() != null) {
                        setSelectedStatesSpinner();
                        mWebService.requestCityByState(getActivity(), mSelectedState);
                    }
                }

                // The city text is cleared, but mSelectedCity keeps its old id until the next
                // setSelectedCityField.
                mCityField.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    private AdapterView.OnItemSelectedListener createStatesSpinnerListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String lastStateCode = mSelectedState;
                setSelectedStatesSpinner();
                // On the initial selection mSelectedState goes from null to the first state's
                // code, so that state's cities are requested. An unchanged or unknown selection
                // returns without a request.
                if (mSelectedState == null || mSelectedState.equals(lastStateCode))
                    return;

                // cities are loaded per state
                mWebService.requestCityByState(getActivity(), mSelectedState);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }
}
