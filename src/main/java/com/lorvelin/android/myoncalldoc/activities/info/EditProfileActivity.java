/*
 * Lets the signed-in patient view and edit their profile. onCreate reads the shared UserVO.patient
 * record and the country and state maps from RegistrationData, fills the form, and asks WebService
 * for timezones. Cities, countries, timezones, refreshed patient info and the save result come
 * back asynchronously as WebEvents through handleEvent, which refills the matching widgets. The
 * spinner listeners keep mSelectedCountry, mSelectedState and the city list in step with each
 * other. save validates the whole form, copies it into the patient object and sends it to the
 * server.
 */
package com.lorvelin.android.myoncalldoc.activities.info;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.fragments.registration.ParentDialogFragment;
import com.lorvelin.android.myoncalldoc.fragments.utils.ChangeAvatarDialogFragment;
import com.lorvelin.android.myoncalldoc.fragments.utils.DatePickerFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IDialogInfoObserver;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.RegistrationData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.PatientVO;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationPatientVO;
import com.lorvelin.android.myoncalldoc.model.vo.Timezone;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ArrayUtils;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.utils.ValidatorUtils;
import com.lorvelin.android.myoncalldoc.utils.ViewUtils;
import com.lorvelin.android.myoncalldoc.views.DialogManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as a WebService observer through handleEvent, and as a dialog observer through
 * handleDialogInfo, which reloads the form from the patient record.
 */
public class EditProfileActivity extends BaseToolbarActivity implements IObserver, IDialogInfoObserver {

	private static final String TAG = "" + EditProfileActivity.class;
	private static final int EIGHTEEN = 18;

	private Drawable originalEmailDrawable;
	private boolean mDateSelected = false;
	/**
	 * Maps each timezone name to its key. fillTimezones rebuilds it, and save uses it to turn the
	 * spinner's displayed name back into a key.
	 */
	private Map<String, String> mTimezonesMap = new HashMap<>();
	/**
	 * Filled from the "timezonesReceived" event. Its order becomes the order of the timezone
	 * spinner.
	 */
	private List<Timezone> mTimezones = new ArrayList<>();
	private Spinner mSalutationForm;
	private EditText mFirstNameForm;
	private Drawable originalFirstNameDrawable;
	private EditText mLastNameForm;
	private Drawable originalLastNameDrawable;
	private EditText mOrganizationForm;
	private Spinner mCountriesForm;
	private LinearLayout mStateSpinnerLayout;
	private LinearLayout mFormsContainer;
	private Drawable originalMobileDrawable;
	private Spinner mStatesForm;
    private AutoCompleteTextView mCitiesForm;
	private Spinner mTimezoneForm;
	private EditText mEmailForm;
	private EditText mZipCodeForm;
	private ImageView mAvatarView;
	private TextView mDateBirthForm;
	private EditText mMobilePhoneForm;
	private EditText mAddressLineOneForm;
	private EditText mAddressLineTwoForm;

	/**
	 * Holds the map value for the label selected in the country spinner, which shows the map's
	 * keys. It stays null until the country listener first runs, and save then keeps the patient's
	 * stored country.
	 */
	private String mSelectedCountry;
	private String mSelectedCity;
	/**
	 * isAllFormsValid rejects null or "". The country listener sets "NO_STATE" outside the US, so
	 * that value passes; for the US the value comes from the patient or from the state spinner.
	 */
	private String mSelectedState;
	/**
	 * The state spinner displays the values; keys are recovered with ArrayUtils.getKeyByValue.
	 */
	private Map<String, String> mStatesMap;
	/**
	 * Keys are shown in the country spinner and values are what gets stored as the patient's
	 * country.
	 */
	private Map<String, String> mCountriesMap;
	/**
	 * A TreeMap, so the city suggestions are sorted by name. It maps city name to city code, which
	 * save reads and isAllFormsValid uses to accept a typed city.
	 */
	private Map<String, String> mCitiesMap;
    private float mDateTimestamp = 0;
	/**
	 * Stops showDialogForParentInfo from opening the parent dialog a second time in this activity
	 * instance.
	 */
	private boolean mIsParentInfoShown;
	private RegistrationData mRegData = RegistrationData.getInstance();
	private WebService mWebService = WebService.getInstance();
	/**
	 * The last picked date, kept as strings. The month stays zero-based, as DatePicker reports it,
	 * so showDatePicker can pass it straight back.
	 */
	private String mTmpYear, mTmpMonth, mTmpDay;
	
	DatePickerDialog.OnDateSetListener onDateSetListener;

	public EditProfileActivity() {
		// Created in the constructor so it exists before any picker opens. The month is shown plus
		// one because DatePicker months start at zero: a month of 0 is displayed as 1.
		onDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				mDateTimestamp = DateUtils.convertDateToTimestamp(year, month, day);
				mDateBirthForm.setText(DateUtils.getString(year, month + 1, day));

				mTmpDay = String.valueOf(day);
				mTmpMonth = String.valueOf(month);
				mTmpYear = String.valueOf(year);
				// From now on showDatePicker reopens at the picked date instead of the stored
				// birth date.
				mDateSelected = true;
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here, once a context is attached: getMe loads the patient when none is loaded yet.
		UserVO.getMe(this);
		// getMe on the line above must run first so UserVO.patient is loaded before its city is
		// read.
		mSelectedCity = UserVO.patient.city;
		mCountriesMap = mRegData.getCountries(this);
        // An empty LinkedHashMap keeps fillCountries and the "countriesReceived" branch working
        // when no stored countries exist.
        if (mCountriesMap == null) mCountriesMap = new LinkedHashMap<>();
		mStatesMap = mRegData.getStates(this);
		mCitiesMap = new TreeMap<>();
		// The reply arrives later as a "timezonesReceived" event; until then the timezone spinner
		// has no items.
		mWebService.requestTimezones(this);
		getViewFromLayout();
		fillSpinners();
		// Listeners are attached only after the fields are filled. Each listener also skips
		// clearing the city on its first callback, so the patient's city set here survives the
		// initial spinner selection.
		fillFieldsWithPatientData();
		mCountriesForm.setOnItemSelectedListener(createCountriesSpinnerListener());
		mStatesForm.setOnItemSelectedListener(createStatesSpinnerListener());

	}

	@Override
	protected int getContentView() {
		return R.layout.activity_edit_profile;
	}

	@Override
	public void onPause() {
		// Paired with onResume, so web events reach this screen only while it is in the
		// foreground.
		mWebService.removeObserver(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		mWebService.registerObserver(this);
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit_patient_profile, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// Leaves without saving; unsaved edits are lost.
				super.onBackPressed();
				break;
			case R.id.actionDoneEdit:
				// Only sends a request when validation passes; the screen closes on the
				// "patientEditProfileSuccessfully" event.
				save();
				break;
			default:
                result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void handleEvent(Event event) {
		if (event instanceof WebEvent) {
			WebEvent e = (WebEvent) event;
			if (e.code.equals("citiesReceived") || e.code.equals("citiesByCountryReceived")) {
				// Both city events replace the whole map and rebuild the suggestions, then return
				// before the other branches are checked.
				mCitiesMap.clear();
				JSONParser.parseVectorIndexedArraysReversed(e.data, mCitiesMap);
				fillCitySpinner(mCitiesForm);
				return;
			}
			if (e.code.equals("patientInfoReceived")) {
				UserVO.getMe(this);
				// Parses the server data into the existing patient object, then refills every
				// field from it.
				UserVO.patient = JSONParser.parsePatientInfo(e.data, UserVO.patient);
				fillFieldsWithPatientData();
			} else if (e.code.equals("patientEditProfileSuccessfully")) {
				ToastUtils.show(this, getText(R.string.saved));
				onBackPressed();
			} else if (e.code.equals("patientEditProfileFail")) {
				ToastUtils.show(this, getText(R.string.wrong_server_response));
			} else if (e.code.equals("countriesReceived")) {
				if (mCountriesMap != null) {
					mCountriesMap.clear();
					JSONParser.parseCountries(e.data, mCountriesMap);
					// The countries adapter is rebuilt, then the patient's country is selected
					// again, which also resets the city text to the stored city.
					fillCountries();
					UserVO.getMe(this);
					String country = UserVO.patient.country;
					UserVO.getMe(this);
					setSelectedCountrySpinner(country, UserVO.patient.city);
				}
			} else if (e.code.equals("timezonesReceived")) {
				if (mTimezones != null) {
					mTimezones.clear();
					JSONParser.parseTimezones(e.data, mTimezones);
					fillTimezones();
					UserVO.getMe(this);
					// Selection is by displayed name; if no name matches, the spinner keeps
					// position 0.
					setTimezoneSpinner(UserVO.patient.timezone.name);
				}
			}
		}
	}

	/**
	 * Takes a View, as a click handler does, and only opens the avatar dialog.
	 */
	public void changeAvatar(View view) {
		DialogManager.showChangeAvatar(this);
	}

	/**
	 * Edits the shared UserVO.patient object in place when it exists, so the in-memory profile
	 * changes before the server answers. A new PatientVO is used only when none is loaded.
	 */
	private void save() {
		if (isAllFormsValid()) {
			UserVO.getMe(this);
			PatientVO patient = UserVO.patient;
			patient = patient != null ? patient : new PatientVO();
			patient.salutation = mSalutationForm.getSelectedItem().toString();
			patient.firstName = mFirstNameForm.getText().toString();
			patient.lastName = mLastNameForm.getText().toString();
			patient.phone = mMobilePhoneForm.getText().toString();
			patient.email = mEmailForm.getText().toString();
			patient.birthDate = mDateBirthForm.getText().toString();
			patient.city = mCitiesForm.getText().toString();
			patient.streetLineOne = mAddressLineOneForm.getText().toString();
			patient.streetLineTwo = mAddressLineTwoForm.getText().toString();
			patient.zipCode = mZipCodeForm.getText().toString();
			patient.country = mSelectedCountry == null ? patient.country : mSelectedCountry;
			// State fields are kept only for the US. For example, a selected "Ohio" stores "Ohio"
			// and, as stateCode, the map key whose value is "Ohio". Other countries store an empty
			// state and "NO_STATE".
			patient.state = patient.country.equals("US") ? (mStatesForm.getSelectedItem() == null ? "" : mStatesForm.getSelectedItem().toString()) : "";
			patient.stateCode = patient.country.equals("US") ? ArrayUtils.getKeyByValue(mStatesMap, patient.state) : "NO_STATE";
			// Null when the city field is empty, because validation already rejects a non-empty
			// name missing from the map.
			patient.cityCode = mCitiesMap.get(patient.city);
			// The spinner shows names. The key is looked up by the selected name, so both parts of
			// the Timezone come from one selection. Until the timezones arrive the patient's own
			// timezone is kept.
			if (mTimezoneForm.getSelectedItem() != null) {
				patient.timezone = new Timezone(mTimezonesMap.get(mTimezoneForm.getSelectedItem().toString()), mTimezoneForm.getSelectedItem().toString());
			}
			// The token comes from the same UserVO.getMe record.
			mWebService.editPatientProfile(this, patient, UserVO.getMe(this).getToken(this));
		}
	}

	private void getViewFromLayout() {
		mSalutationForm = (Spinner) findViewById(R.id.salutationForm);
		mStateSpinnerLayout = (LinearLayout) findViewById(R.id.statesSpinnerLayout);
		mCountriesForm = (Spinner) findViewById(R.id.countryForm);
		mStatesForm = (Spinner) findViewById(R.id.statesForm);
		mCitiesForm = (AutoCompleteTextView) findViewById(R.id.cityForm);
		mTimezoneForm = (Spinner) findViewById(R.id.timezoneForm);
		mFirstNameForm = (EditText) findViewById(R.id.firstNameForm);
		// Each original background is saved so isAllFormsValid can restore it after a red error
		// border.
		originalFirstNameDrawable = mFirstNameForm.getBackground();
		mLastNameForm = (EditText) findViewById(R.id.lastNameForm);
		originalLastNameDrawable = mLastNameForm.getBackground();
		mMobilePhoneForm = (EditText) findViewById(R.id.mobilePhoneForm);
		originalMobileDrawable = mMobilePhoneForm.getBackground();
		mEmailForm = (EditText) findViewById(R.id.emailForm);
		originalEmailDrawable = mEmailForm.getBackground();
        final EditProfileActivity activity = this;
		mEmailForm.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A uniqueness check is sent each time the email field loses focus, not only on
                // save.
                if (!hasFocus) {
                    mWebService.checkEmailUnique(activity, mEmailForm.getText().toString());
				}
			}
		});
		mDateBirthForm = (TextView) findViewById(R.id.dateBirthForm);
		mAddressLineOneForm = (EditText) findViewById(R.id.addressLineOneForm);
		mAddressLineTwoForm = (EditText) findViewById(R.id.addressLineTwoForm);
		mZipCodeForm = (EditText) findViewById(R.id.zipCodeForm);
		mOrganizationForm = (EditText) findViewById(R.id.organizationForm);
		mAvatarView = (ImageView) findViewById(R.id.avatarView);
		mFormsContainer = (LinearLayout) findViewById(R.id.formsContainer);
		
		// The birth date field is a TextView, so dates are entered only through the picker.
		mDateBirthForm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showDatePicker();
				
			}
		});
	}

    /**
     * Turns the displayed state name back into its key. If the name is not a map value,
     * mSelectedState is left unchanged.
     */
    private void setSelectedStatesSpinner() {
        String stateName = mStatesForm.getSelectedItem().toString();
        if (mStatesMap.containsValue(stateName)) {
            mSelectedState = ArrayUtils.getKeyByValue(mStatesMap, stateName);
        }
    }

	/**
	 * The city list is still empty here because mCitiesMap was just created. Timezones are filled
	 * later by their event.
	 */
	private void fillSpinners() {
		fillSalutationSpinner(mSalutationForm);
		fillStateSpinner(mStatesForm);
		fillCitySpinner(mCitiesForm);
		fillCountries();
	}

	private void fillCountries() {
		// The spinner items follow the map's key order; the LinkedHashMap fallback keeps insertion
		// order.
		List<String> countries = new ArrayList<>(mCountriesMap.keySet());
		ArrayAdapter<String> countriesAdapter = new ArrayAdapter<>(this, R.layout.blue_simple_spinner_item, countries);
		countriesAdapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
		mCountriesForm.setAdapter(countriesAdapter);
	}

	/**
	 * The map and the name list are built in one pass. With duplicate names the later key wins in
	 * the map, while both names still appear in the spinner.
	 */
	private void fillTimezones() {
		mTimezonesMap.clear();
		List<String> timezoneNames = new ArrayList<>(mTimezones.size());
		for (Timezone timezone : mTimezones) {
			mTimezonesMap.put(timezone.name, timezone.key);
			timezoneNames.add(timezone.name);
		}
		ArrayAdapter<String> timezonesAdapter = new ArrayAdapter<>(this, R.layout.blue_simple_spinner_item, timezoneNames);
		timezonesAdapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
		mTimezoneForm.setAdapter(timezonesAdapter);
	}

	private void fillCitySpinner(AutoCompleteTextView spinner) {
		// A new adapter is built on each refill, so suggestions always match the current map keys.
		LinkedList<String> arrayList = new LinkedList<>(mCitiesMap.keySet());
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.blue_simple_spinner_dropdown_item, arrayList);
        spinner.setAdapter(spinnerAdapter);
	}
	
	private void fillFieldsWithPatientData() {
		UserVO.getMe(this);
		PatientVO patient = UserVO.patient;

		if (patient != null) {
			// A locally chosen avatar file takes priority over the server photo URL.
			if (ChangeAvatarDialogFragment.savedAvatarPath == null) {
				mWebService.loadImageToImageView(this, patient.photoURL, mAvatarView);
			} else {
				mAvatarView.setImageBitmap(BitmapFactory.decodeFile(ChangeAvatarDialogFragment.savedAvatarPath));
			}
			mFirstNameForm.setText(patient.firstName);
			mLastNameForm.setText(patient.lastName);
			mMobilePhoneForm.setText(patient.phone);
			mEmailForm.setText(patient.email);
			mDateBirthForm.setText(patient.birthDate);
			mAddressLineOneForm.setText(patient.streetLineOne);
			mAddressLineTwoForm.setText(patient.streetLineTwo);
			mZipCodeForm.setText(patient.zipCode);
			mOrganizationForm.setText(patient.organizationsToString());
			// The state is kept only when the stored country is "United States"; otherwise it is
			// cleared and the state row is hidden.
			mSelectedState = ((patient.country.equals("United States")) ? patient.state : "");
			setSalutationSpinner(patient.salutation);
			setSelectedCountrySpinner(patient.country, patient.city);
			if (patient.country.equals("United States")) {
				mWebService.requestCityByState(this, patient.state);
				// patient.state is used as a key into mStatesMap to get the name shown in the
				// spinner.
				setStateSpinner(mStatesMap.get(patient.state), patient.city);
			} else {
				mStateSpinnerLayout.setVisibility(View.GONE);
			}
			// A null city is shown as empty text rather than "null".
			mCitiesForm.setText((patient.city == null) ? "" : patient.city);
		}
	}

	/**
	 * A linear search by equality; when nothing matches, the selection does not change.
	 */
	private void setTimezoneSpinner(String timezone) {
		for (int i = 0; i < mTimezoneForm.getCount(); i++) {
			if (mTimezoneForm.getItemAtPosition(i).equals(timezone)) {
				mTimezoneForm.setSelection(i);
				break;
			}
		}
	}

	private void setSalutationSpinner(String salutation) {
		for (int i = 0; i < mSalutationForm.getCount(); i++) {
			if (mSalutationForm.getItemAtPosition(i).equals(salutation)) {
				mSalutationForm.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Selecting the country also writes the given city into the city field; the listener's
	 * callback runs separately.
	 */
	private void setSelectedCountrySpinner(String country, String city) {
		for (int i = 0; i < mCountriesForm.getCount(); i++) {
			if (mCountriesForm.getItemAtPosition(i).equals(country)) {
				mCountriesForm.setSelection(i);
                setCitySpinner(city);
				break;
			}
		}
	}

	private void setStateSpinner(String state, String city) {
		for (int i = 0; i < mStatesForm.getCount(); i++) {
			if (mStatesForm.getItemAtPosition(i).equals(state)) {
				mStatesForm.setSelection(i);
                setCitySpinner(city);
				break;
			}
		}
	}

    private void setCitySpinner(String city) {
        mCitiesForm.setText(city);
    }

	/**
	 * Checks every field instead of stopping at the first error, so all invalid fields turn red at
	 * once and valid ones get their original background back.
	 */
	private boolean isAllFormsValid() {
		boolean isValid = true;
		if (ViewUtils.isEditTextEmpty(mFirstNameForm)) {
			mFirstNameForm.setBackgroundResource(R.drawable.rect_red_border);
			isValid = false;
		} else {
            mFirstNameForm.setBackground(originalFirstNameDrawable);
        }
        if (ViewUtils.isEditTextEmpty(mLastNameForm)) {
			mLastNameForm.setBackgroundResource(R.drawable.rect_red_border);
			isValid = false;
		} else {
            mLastNameForm.setBackground(originalLastNameDrawable);
        }
		if (!ValidatorUtils.isValidPhone(mMobilePhoneForm.getText())) {
			mMobilePhoneForm.setBackgroundResource(R.drawable.rect_red_border);
			isValid = false;
		} else {
            mMobilePhoneForm.setBackground(originalMobileDrawable);
        }
        if (!ValidatorUtils.isValidEmail(mEmailForm.getText())) {
			mEmailForm.setBackgroundResource(R.drawable.rect_red_border);
			isValid = false;
		} else {
            mEmailForm.setBackground(originalEmailDrawable);
        }

		// Shows a toast rather than marking a field, since the state is a spinner.
		if (mSelectedState == null || mSelectedState.equals("")) {
			isValid = false;
			ToastUtils.show(this, getResources().getText(R.string.choose_state));
		}

		// A typed city must match one of the loaded cities
		if (mCitiesForm.getText() != null && !mCitiesForm.getText().toString().equals("") && mCitiesMap.get(mCitiesForm.getText().toString()) == null) {
			isValid = false;
			ToastUtils.show(this, getString(R.string.invalid_city_typed));
		}

		return isValid;
	}
	
	/**
	 * Each selection requests cities for mSelectedState. The first callback keeps the loaded city,
	 * and any later change clears it.
	 */
	private AdapterView.OnItemSelectedListener createStatesSpinnerListener() {
		return new AdapterView.OnItemSelectedListener() {

            public boolean mFirstTime = true;

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				setSelectedStatesSpinner();
				if (!mFirstTime) {
					mSelectedCity = null;
					mCitiesForm.setText("");
				} else {
					mFirstTime = false;
				}
				mWebService.requestCityByState((Activity)view.getContext(), mSelectedState);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		};
	}
	
	private void setSelectedCountriesSpinner() {
		String key = mCountriesForm.getSelectedItem().toString();
		mSelectedCountry = mCountriesMap.get(key);
	}

	/**
	 * Each selection empties the city list, because cities depend on the country. Outside the US
	 * the state row is hidden, the state becomes "NO_STATE" and cities are requested by country.
	 * For the US the patient's state is restored, or cleared if it is "NO_STATE".
	 */
	private AdapterView.OnItemSelectedListener createCountriesSpinnerListener() {
		return new AdapterView.OnItemSelectedListener() {
			private boolean mFirstTimeSelected = true;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setSelectedCountriesSpinner();
				mCitiesMap.clear();
                fillCitySpinner(mCitiesForm);
                // Compares the map value (the stored country), not the displayed label.
                if (!mSelectedCountry.equals("US")) {
                    mStatesForm.setVisibility(View.GONE);
                    mStateSpinnerLayout.setVisibility(View.GONE);
                    mSelectedState = "NO_STATE";
                    mWebService.requestCitiesByCountry(EditProfileActivity.this, mSelectedCountry);
                } else {
                    mStatesForm.setVisibility(View.VISIBLE);
                    mStateSpinnerLayout.setVisibility(View.VISIBLE);
                    UserVO.getMe(EditProfileActivity.this);
                    mSelectedState = (UserVO.patient.state.equals("NO_STATE") ? "" : UserVO.patient.state);
                }
				// The first callback keeps the city loaded from the patient; later country changes
				// clear it.
				if (!mFirstTimeSelected) {
					mCitiesForm.setText("");
					mSelectedCity = "";
				} else {
					mFirstTimeSelected = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		};
	}

	@Override
	public void handleDialogInfo() {
		// Called when a dialog reports new information; the form is simply refilled from the
		// patient record.
		fillFieldsWithPatientData();
	}

	private void fillSalutationSpinner(Spinner spinner) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.salutation_array, R.layout.blue_simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	private void fillStateSpinner(Spinner spinner) {
		// The spinner shows state names in the map's value order.
		LinkedList<String> arrayList = new LinkedList<>(mStatesMap.values());
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.blue_simple_spinner_item, arrayList);

        spinnerAdapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
	}

    private void showDatePicker() {
        DatePickerFragment date = new DatePickerFragment();
        Calendar calendar = Calendar.getInstance();

        Bundle args = new Bundle();
        UserVO.getMe(this);
        // Stored birth date has the form month/day/year
        String[] parsedDate = UserVO.patient.birthDate.split("/");
        if (!mDateSelected) {
            args.putInt("year", Integer.valueOf(parsedDate[2]));
            args.putInt("month", Integer.valueOf(parsedDate[0])-1);
            args.putInt("day", Integer.valueOf(parsedDate[1]));
        } else {

            // mTmpMonth is already zero-based, so no adjustment is made here.
            args.putInt("year", Integer.valueOf(mTmpYear));
            args.putInt("month", Integer.valueOf(mTmpMonth));
            args.putInt("day", Integer.valueOf(mTmpDay));
        }
        date.setArguments(args);

        // The current time in milliseconds, so no future birth date can be picked.
        date.setMaxDate(calendar.getTime().getTime());

        date.setCallBack(onDateSetListener);
        date.show(getFragmentManager(), "Date Picker Tag");
    }

	private void showDialogForParentInfo() {

		// Opens only when parent details are missing and this activity has not shown the dialog
		// yet.
		if (parentInfoEmpty() && !mIsParentInfoShown) {

			String tagDialog = "dialog";
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			// Any fragment already tagged "dialog" is removed in the same transaction, so only one
			// copy exists.
			Fragment previousFragment = getFragmentManager().findFragmentByTag(tagDialog);
			if (previousFragment != null) {
				fragmentTransaction.remove(previousFragment);
			}
			fragmentTransaction.addToBackStack(null);

			DialogFragment newFragment = ParentDialogFragment.newInstance();
			// Cannot be dismissed by back or outside taps; it must close itself.
			newFragment.setCancelable(false);
			newFragment.show(fragmentTransaction, tagDialog);
			mIsParentInfoShown = true;
		}
	}

	private boolean parentInfoEmpty() {
		UserVO.getMe(this);

		// True when no patient is loaded, or when the parent name or email stored in
		// RegistrationPatientVO.last is empty.
		if (UserVO.patient == null || RegistrationPatientVO.last.patientParentName.equals("") || RegistrationPatientVO.last.patientParentEmail == null || RegistrationPatientVO.last.patientParentEmail.equals("")) {
			return true;
		}
		return false;
	}
}
