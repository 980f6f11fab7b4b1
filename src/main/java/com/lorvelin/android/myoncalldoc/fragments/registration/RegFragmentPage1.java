/*
 * First page of patient registration: it collects salutation, names, birth date, an organization
 * code and a provider type, and writes them into the shared RegistrationPatientVO.last record.
 * While resumed it observes WebService events. Typing a code starts a server check, and the
 * codeValid or codeNotValid reply sets mOrganizationCodeValid. When a provider was already chosen,
 * a price list request starts a chain: the price reply leads to a provider-type list request, and
 * that list fills the spinner and reselects the saved provider. A birth date under eighteen years
 * opens the parent dialog.
 */
package com.lorvelin.android.myoncalldoc.fragments.registration;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.fragments.utils.DatePickerFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.constants.RegistrationConstants;
import com.lorvelin.android.myoncalldoc.model.data.RegistrationData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationPatientVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ArrayUtils;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ViewUtils;
import com.lorvelin.android.myoncalldoc.views.NoDefaultSpinner;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegFragmentPage1 extends BaseRegFragmentPage implements IObserver {

  private static final String TAG = RegFragmentPage1.class + "";

  private Drawable mOriginalEditTextBackground;

  private Spinner mSaluteSpinner;

  private EditText mFirstNameField,
                   mLastNameField,
                   mOrganizationCodeField,
                   mOrganizationNameField;

  private LinearLayout mOrganizationCodeLayout;

  private TextView mDateBirthField,
                   mOrganizationCodeErrorField;

  private NoDefaultSpinner mProviderTypeSpinner;

  private LinearLayout mProviderTypeLayout;

  private WebService mWebService = WebService.getInstance();

  private boolean mIsParentInfoShown;

  private String mOrganizationCode;

  /**
   * Age threshold in years; a younger patient is flagged as a child registration and must supply a
   * parent name and email.
   */
  private static final int EIGHTEEN = 18;

  /**
   * DatePicker months are zero-based, so the display adds one, while the raw day, month and year
   * are kept for reopening the picker. Example: picking 5 March gives month 2, shown as month 3.
   */
  private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

      mDateTimestamp = DateUtils.convertDateToTimestamp(year, month, day);
      mDateBirthField.setText(DateUtils.getString(year, (month + 1), day));
      mBirthDateSelected = true;

      mTmpDay = day;
      mTmpMonth = month;
      mTmpYear = year;

      // This check runs on every pick, so changing to an adult date clears the child flag again.
      // The dialog itself opens only while parent info is still empty.
      if(DateUtils.getAge(mDateTimestamp) < EIGHTEEN) {
        showDialogForParentInfo();
        RegistrationPatientVO.last.isChildRegistration = true;
      } else {
        RegistrationPatientVO.last.isChildRegistration = false;
      }
    }
  };

  /**
   * Used only on the group-plan path. Success fills the type map, rebuilds the spinner and
   * reselects the saved provider; failure hides the provider row.
   */
  private Callback<Map<String, String>> mProviderTypesCallback = new Callback<Map<String, String>>() {
    @Override
    public void success(Map<String, String> providerTypes, Response response) {
      mProviderTypeLayout.setVisibility(View.VISIBLE);
      mProviderTypeSpinner.setVisibility(View.VISIBLE);

      mProviderTypesMap.clear();
      mProviderTypesMap.putAll(providerTypes);

      setProviderTypesSpinnerContent();
      // TODO: rework auto set provider by provider code
      setSelectedProvider();
    }

    @Override
    public void failure(RetrofitError error) {
      mProviderTypeLayout.setVisibility(View.GONE);
      mProviderTypeSpinner.setVisibility(View.GONE);
    }
  };

  /**
   * Maps provider type id to type name. Keys are ordered numerically, so "10" sorts after "9"
   * rather than after "1". Every key must parse as an int, or Integer.valueOf throws
   * NumberFormatException on insertion.
   */
  private Map<String, String> mProviderTypesMap = new TreeMap<>(new Comparator<String>() {
    @Override
    public int compare(String lhs, String rhs) {
      return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
    }
  });

  /**
   * Maps provider type id to price, both as strings; a price of "0" keeps that type out of the
   * spinner and out of reselection.
   */
  private Map<String, String> mProviderTypesPriceMap = new HashMap<>();

  /**
   * Selected provider type id, with 0 meaning none. It starts from the saved record and changes on
   * spinner selection or in setSelectedProvider.
   */
  private int mProviderSelectedType = RegistrationPatientVO.last.provider;

  private RegistrationData mRegData = RegistrationData.getInstance();

  private int mTmpDay, mTmpMonth, mTmpYear;
  /**
   * Zero means no birth date has been chosen yet; isValid treats it as missing.
   */
  private float mDateTimestamp = 0.0f;
  private boolean mBirthDateSelected;
  private boolean mProviderSelected;
  /**
   * Starts true so the page passes when the code field is never edited. Each edit sets it false
   * until a codeValid reply arrives.
   */
  private boolean mOrganizationCodeValid = true;

  /**
   * This instance's layout, kept while the fragment lives. It is detached from its old parent
   * here because a view that already has a parent cannot be added to another container.
   */
  private View mView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    if(mView != null) {
        ViewGroup parent = (ViewGroup)mView.getParent();

        if(parent != null) {
            parent.removeView(mView);
        }
    }
    // If inflation throws InflateException, mView keeps the earlier view, which is then wired up
    // again below.
    try {
        mView = inflater.inflate(R.layout.fragment_reg_patient_1, container, false);
    } catch(InflateException e) {}

    getViewFromLayout();
    fillSalutationSpinner(mSaluteSpinner);

    // The field is filled before setupOrganizationCodeField attaches its watcher, so restoring the
    // saved code does not start a server check.
    mOrganizationCode = RegistrationPatientVO.last.organization.code;
    mOrganizationCodeField.setText(mOrganizationCode);
    fillOrganizationDetails();

    setupOrganizationCodeField();

    //preserve the original view properties, we'll be modifying it
    //to show validation information, so keep it
    mOriginalEditTextBackground = mFirstNameField.getBackground();

    mProviderTypeSpinner.setOnItemSelectedListener(createSpinnerListener());

    //provider types are shown only if a provider was already chosen
    mProviderSelected = RegistrationPatientVO.last.provider != 0;

    if (mProviderSelected) {
        //request provider types prices and after - setup spinner by plan
        mWebService.requestProviderTypesPriceList(getActivity());
    } else {
        //hide spinner
        mProviderTypeSpinner.setVisibility(View.GONE);
        mProviderTypeLayout.setVisibility(View.GONE);
    }

    // The organization code row stays visible only when selectedPlan equals 3.
    if (RegistrationPatientVO.last.selectedPlan != 3) {
      mOrganizationCodeLayout.setVisibility(View.GONE);
      mOrganizationCodeField.setVisibility(View.GONE);
    }

    // Needs mBackButton and mNextButton, which getViewFromLayout has just assigned.
    initButtonListeners();

    return mView;
  }

  /**
   * Selects the spinner entry for the saved provider id, but only if that id has a non-zero price.
   * Example: prices {"1":"0","2":"15"}, saved provider 2, types {"1":"A","2":"B"}. The filter
   * drops "1", key "2" matches, the inner loop finds "B" and selects its position, and
   * mProviderSelectedType becomes 2. If no key matches, nothing changes.
   */
  private void setSelectedProvider() {
      Map<String, String> providersNotZeroPriceMap = new HashMap<>();

      // filter price list - delete all with 0 price
      for (Map.Entry<String, String> entry : mProviderTypesPriceMap.entrySet()) {
          if (!entry.getValue().equals("0")) {
              providersNotZeroPriceMap.put(entry.getKey(), entry.getValue());
          }
      }

      for (Map.Entry<String, String> entry : providersNotZeroPriceMap.entrySet()) {
          String key = entry.getKey();

          Log.d(TAG, "key: " + key
                  + " last.provider: " + RegistrationPatientVO.last.provider
                  + " value: " + entry.getValue());

          if (key.equals(String.valueOf(RegistrationPatientVO.last.provider))) {
              // find name by key and set in spinner
              for (int i=0; i<mProviderTypeSpinner.getCount(); i++) {
                  String name = (String) mProviderTypeSpinner.getItemAtPosition(i);

                  if (key.equals(ArrayUtils.getKeyByValue(mProviderTypesMap, name))) {
                      mProviderTypeSpinner.setSelection(i);
                      break;
                  }
              }

              mProviderSelectedType = RegistrationPatientVO.last.provider;
              Log.d(TAG, "Setting provider selected type to " + String.valueOf(mProviderSelectedType));

              return;
          }
      }

  }

  private void setupOrganizationCodeField() {
      mOrganizationCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit marks the code invalid until the server answers, so a page submitted
                // during a check fails validation. An empty field sends no request and stays
                // invalid.
                mOrganizationCodeValid = false;
                mOrganizationCode = mOrganizationCodeField.getText().toString();
                if (!mOrganizationCode.isEmpty()) {
                    mWebService.checkOrganizationCode(getActivity(), mOrganizationCode);
                } else {
                    mOrganizationCodeErrorField.setVisibility(View.GONE);
                    mOrganizationNameField.setText("");
                }
            }
        });
  }

  @Override
  public void onResume() {
      super.onResume();
      // Paired with removeObserver in onPause, so web events are handled only while the page is
      // resumed.
      mWebService.registerObserver(this);
  }

  private void fillOrganizationDetails() {
      // The name is shown only when a code is present. It comes from the saved organization, which
      // the codeValid handler replaces before calling this.
      if (!mOrganizationCode.isEmpty()) {
          mOrganizationNameField.setText(RegistrationPatientVO.last.organization.name);
      }
  }

  private void fillSalutationSpinner(Spinner spinner) {

      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
              R.array.salutation_array, R.layout.blue_simple_spinner_item);

      adapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
      spinner.setAdapter(adapter);
  }

  @Override
  public boolean isValid() {

    // If the patient is under eighteen with parent info empty, the shown flag is reset so the
    // dialog opens again, and the page fails without checking other fields. Otherwise every check
    // runs, so all bad fields are marked at once.
    boolean isValid = false;

    clearFieldBackgrounds();

    int patientAge = DateUtils.getAge(mDateTimestamp);
    if (patientAge < EIGHTEEN && parentInfoEmpty()) {
       mIsParentInfoShown = false;
       showDialogForParentInfo();
    } else {

        isValid = true;

        if (ViewUtils.isEditTextEmpty(mFirstNameField)) {
            mFirstNameField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }
        if (ViewUtils.isEditTextEmpty(mLastNameField)) {
            mLastNameField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }
        if (mDateTimestamp == 0.0f) {
            mDateBirthField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }
        if (!mOrganizationCodeValid) {
            mOrganizationCodeField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }
    }

    return isValid;
  }

  @Override
  public void saveUserInput() {

    RegistrationPatientVO.last.salutation = mSaluteSpinner.getSelectedItem().toString();
    RegistrationPatientVO.last.firstName = mFirstNameField.getText().toString();
    RegistrationPatientVO.last.lastName = mLastNameField.getText().toString();
    RegistrationPatientVO.last.birthDate = mDateBirthField.getText().toString();
    // Stores the device's current default time zone id with the rest of the input.
    RegistrationPatientVO.last.timezone = TimeZone.getDefault().getID();

    // The price is looked up by the id as a string, matching the keys of the price map. With no
    // provider selected, both fields are cleared to 0 and the empty string.
    if (mProviderSelectedType != 0) {
        RegistrationPatientVO.last.provider = mProviderSelectedType;
        RegistrationPatientVO.last.providerPrice = mProviderTypesPriceMap.get(String.valueOf(mProviderSelectedType));
        Log.d(TAG, "Saving provider price:  " + RegistrationPatientVO.last.providerPrice);
    } else {
        RegistrationPatientVO.last.provider = 0;
        RegistrationPatientVO.last.providerPrice = "";
        Log.d(TAG, "Provider selected type == 0");
    }

  }

  @Override
  public int getPageNumber() {

    return 1;
  }

  /**
   * Must run before any other method touches these fields. Both the picker button and the date
   * field itself open the date picker.
   */
  private void getViewFromLayout() {

    mSaluteSpinner = (Spinner) mView.findViewById(R.id.salutationSpinner);

    mFirstNameField = (EditText) mView.findViewById(R.id.firstNameField);
    mLastNameField = (EditText) mView.findViewById(R.id.lastNameField);

    mDateBirthField = (TextView) mView.findViewById(R.id.dateBirthField);

    Button datePickerButton = (Button) mView.findViewById(R.id.datePickerButton);
    datePickerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showDatePicker();
      }
    });

    mProviderTypeLayout = (LinearLayout) mView.findViewById(R.id.providerTypeLayout);
    mProviderTypeSpinner = (NoDefaultSpinner) mView.findViewById(R.id.providerTypesSpinner);

    mOrganizationCodeLayout = (LinearLayout) mView.findViewById(R.id.organizationCodeLayout);
    mOrganizationCodeField = (EditText) mView.findViewById(R.id.organizationCodeField);
    mOrganizationNameField = (EditText) mView.findViewById(R.id.organizationNameField);
    mOrganizationCodeErrorField = (TextView) mView.findViewById(R.id.organizationCodeStatusField);

    mDateBirthField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showDatePicker();
      }
    });

    mPageNumField = (TextView) mView.findViewById(R.id.pageNumField);

    mBackButton = (Button) mView.findViewById(R.id.backButton);
    mNextButton = (Button) mView.findViewById(R.id.nextButton);

  }

  private void clearFieldBackgrounds() {

    // The first-name field gets the saved drawable because it was taken from that field. The other
    // two get copies so no Drawable instance is shared between views.
    mFirstNameField.setBackgroundDrawable(mOriginalEditTextBackground);
    mLastNameField.setBackgroundDrawable(mOriginalEditTextBackground.getConstantState().newDrawable());
    mOrganizationCodeField.setBackgroundDrawable(mOriginalEditTextBackground.getConstantState().newDrawable());
  }

  @Override
  public void onPause() {
    super.onPause();
    // Resetting lets the parent dialog open again after the page returns.
    mIsParentInfoShown = false;
    mWebService.removeObserver(this);
  }

  /**
   * Opens the dialog only while parent info is empty and it has not been opened since the last
   * reset. Any earlier fragment tagged "dialog" is removed in the same transaction, and the back
   * stack entry lets Back close the dialog.
   */
  private void showDialogForParentInfo() {

    if(parentInfoEmpty()) {
      if (!mIsParentInfoShown) {
        String tagDialog = "dialog";
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        Fragment previousFragment = getFragmentManager().findFragmentByTag(tagDialog);
        if (previousFragment != null) {
          fragmentTransaction.remove(previousFragment);
        }

        fragmentTransaction.addToBackStack(null);

        DialogFragment newFragment = ParentDialogFragment.newInstance();
        newFragment.show(fragmentTransaction, tagDialog);

        mIsParentInfoShown = true;
      }
    }
  }

  /**
   * Parent info counts as empty when either the name or the email is null or "".
   */
  private boolean parentInfoEmpty() {

    return (RegistrationPatientVO.last.patientParentName == null ||
            RegistrationPatientVO.last.patientParentName.equals("") ||
            RegistrationPatientVO.last.patientParentEmail == null ||
            RegistrationPatientVO.last.patientParentEmail.equals(""));
  }

  /**
   * The picker reopens at the last picked date; otherwise it starts thirty years before today. The
   * current time is passed as its max date.
   */
  private void showDatePicker() {

    DatePickerFragment date = new DatePickerFragment();

    final Calendar calendar = Calendar.getInstance();
    Bundle args = new Bundle();
    if(mBirthDateSelected) {
      args.putInt("year", mTmpYear);
      args.putInt("month", mTmpMonth);
      args.putInt("day", mTmpDay);
    } else {
      args.putInt("year", calendar.get(Calendar.YEAR) - 30);
      args.putInt("month", calendar.get(Calendar.MONTH));
      args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
    }

    date.setArguments(args);
    date.setMaxDate(calendar.getTime().getTime());
    date.setCallBack(onDateSetListener);
    date.show(getFragmentManager(), "Date Picker Tag");

  }

  /**
   * Lists the names of types that have a non-zero price and also appear in mProviderTypesMap,
   * sorted alphabetically; an id found in only one map is skipped. Example: prices
   * {"1":"0","2":"15","3":"20"} and types {"2":"B","4":"D"} give ["B"].
   */
  private void setProviderTypesSpinnerContent() {
      List<String> providerTypeNames = new LinkedList<>();

      for (Map.Entry<String, String> entry: mProviderTypesPriceMap.entrySet()) {
          //if price not 0
          if (!entry.getValue().equals("0")) {
              // if providerIds matches
              if (mProviderTypesMap.get(entry.getKey()) != null) {
                  providerTypeNames.add(mProviderTypesMap.get(entry.getKey()));
              }
          }
      }

      Collections.sort(providerTypeNames);

      ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, providerTypeNames);
      spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      mProviderTypeSpinner.setAdapter(spinnerAdapter);
  }

    /**
     * Translates the selected name back to its id; a name missing from mProviderTypesMap leaves
     * the previous id. Integer.parseInt needs a numeric key, which the map's comparator already
     * requires.
     */
    private void setSelectedProviderTypeFromSpinner() {
      String providerTypeName = mProviderTypeSpinner.getSelectedItem().toString();
      if(mProviderTypesMap.containsValue(providerTypeName)) {
          mProviderSelectedType = Integer.parseInt(ArrayUtils.getKeyByValue(mProviderTypesMap, providerTypeName));
      }
    }

    private AdapterView.OnItemSelectedListener createSpinnerListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                setSelectedProviderTypeFromSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }

    @Override
    public void handleEvent(Event event) {
        // Events are matched by their code string; any other code is ignored.
        if(event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;
            if (webEvent.code.equals("codeNotValid")) {
                    // The error label appears only if the field still holds text, since clearing
                    // the field already hid it.
                    if (!mOrganizationCodeField.getText().toString().isEmpty()) {
                        mOrganizationCodeErrorField.setVisibility(View.VISIBLE);
                    }
                    mOrganizationNameField.setText("");
                    mOrganizationCodeValid = false;

            } else if (webEvent.code.equals("codeValid")) {
                // mOrganizationCode holds the latest typed code. If it became empty while the
                // check was pending, the valid reply is treated as invalid.
                if (!mOrganizationCode.isEmpty()) {
                    mOrganizationCodeErrorField.setVisibility(View.GONE);
                    // The parsed organization replaces the saved one and gets the typed code
                    // stored on it. The provider spinner is then reloaded for it.
                    RegistrationPatientVO.last.organization = JSONParser.parseOrganization(webEvent.data);
                    RegistrationPatientVO.last.organization.code = mOrganizationCode;
                    fillOrganizationDetails();
                    mOrganizationCodeValid = true;

                    setupProviderTypeSpinner();
                } else {
                    mOrganizationNameField.setText("");
                    mOrganizationCodeValid = false;
                }
            } else if (webEvent.code.equals("providerTypesPriceList")) {
                // The map is cleared before parsing so ids from an earlier reply do not linger.
                mProviderTypesPriceMap.clear();
                JSONParser.parseProviderTypesPriceList(webEvent.data, mProviderTypesPriceMap);
                setupProviderTypeSpinner();
            } else if (webEvent.code.equals("providerTypesList")) {
                // Besides the callback's success, this is the only place that makes the provider
                // row visible.
                mProviderTypesMap.clear();
                JSONParser.parseProviderTypesList(webEvent.data, mProviderTypesMap);
                setProviderTypesSpinnerContent();

                setSelectedProvider();

                mProviderTypeLayout.setVisibility(View.VISIBLE);
                mProviderTypeSpinner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing unless a provider was chosen when the view was created. For GROUP_PLAN the list
     * is requested for the organization's id and answered through mProviderTypesCallback. Other
     * plans receive the list as a providerTypesList event.
     */
    private void setupProviderTypeSpinner() {
        if(mProviderSelected) {
            if(RegistrationPatientVO.last.selectedPlan == RegistrationConstants.GROUP_PLAN) {
                mWebService.requestProviderTypesListByOrganizationId(RegistrationPatientVO.last.organization.id,
                        mProviderTypesCallback);
            } else {
                mWebService.requestProviderTypesList(getActivity());
            }
        }
    }
}
