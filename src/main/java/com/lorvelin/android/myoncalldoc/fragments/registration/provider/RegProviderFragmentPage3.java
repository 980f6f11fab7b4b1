/*
 * Collects page three of provider registration: spoken languages, education, birth date, board
 * certification, hospital affiliation and an optional organization code. onCreateView inflates the
 * layout, looks up the fields, fills the lists from the RegistrationData singleton and attaches
 * listeners. While resumed, the fragment observes the WebService singleton, and handleEvent
 * refreshes the lists or applies the result of an organization-code check. isValid marks missing
 * input and fails while a typed code is unconfirmed. saveUserInput copies the values into
 * RegistrationProviderVO.last, which the code-check path also writes directly.
 */
package com.lorvelin.android.myoncalldoc.fragments.registration.provider;

import android.app.DatePickerDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.fragments.registration.BaseRegFragmentPage;
import com.lorvelin.android.myoncalldoc.fragments.utils.DatePickerFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.RegistrationData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.OrganizationVO;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationProviderVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ArrayUtils;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.utils.ViewUtils;
import com.lorvelin.android.myoncalldoc.views.forms.LanguageAutoCompleteForm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegProviderFragmentPage3 extends BaseRegFragmentPage implements IObserver {
	private static final String TAG = ""+RegProviderFragmentPage3.class;
	/**
	 * The inflated layout of this instance; it is reused when a new inflation fails.
	 */
	private View mView;
	
	private  LanguageAutoCompleteForm mLanguagesField;
	private  AutoCompleteTextView mHospitalAffiliationsField;
	private  EditText mEducationField;
	private  TextView mDateBirthField;
	private  Spinner mProfessionalCertificationSpinner;
	
	private TextView mOrganizationCodeStatusField;
	private EditText mOrganizationCodeField;
	
    private Drawable mOriginalEditTextBackground;
    
	private float mDateTimestamp = 0;
	private List<String> mAffiliations = new ArrayList<>();
	private Map<String, String> mBoardCertification;
	/**
	 * Both maps are keyed by id with display names as values; the views show the names, and
	 * getKeyByValue turns a chosen name back into its id.
	 */
	private Map<String, String> mLanguages;
	private RegistrationData mRegData = RegistrationData.getInstance();
	private WebService mWebService = WebService.getInstance();
	/**
	 * Holds the code text as last typed; handleEvent attaches it to the parsed organization on a
	 * "codeValid" reply.
	 */
	private String mOrganizationCode = "";
	/**
	 * Starts true because the code is optional; it is set to false while a typed code awaits a
	 * "codeValid" reply, and isValid fails until then.
	 */
	private boolean mOrganizationCodeValid = true ;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// A view can have only one parent, so a view kept from an earlier onCreateView is detached
		// before it is returned again.
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null)
				parent.removeView(mView);
		}
		// If inflation fails, the previous view is kept and returned, so all field lookups
		// below run against that older layout.
		try {
			mView = inflater.inflate(R.layout.fragment_reg_provider_3, container, false);
		} catch (InflateException e) {
			/* keep the previously inflated view */
		}
		
		// Every field reference below depends on this lookup, so it must run right after
		// inflation.
		getViewFromLayout();

        mAffiliations = mRegData.getAffiliations(getActivity());
        mBoardCertification = mRegData.getBoardCertifications(getActivity());

        // A null list is replaced by an empty one so that handleEvent can later clear and refill
        // it; the adapter is set only when data exists.
        if (mAffiliations == null) {
            mAffiliations = new ArrayList<>();
        } else {
            fillAffiliationAutoCompleteTextView(mHospitalAffiliationsField);
        }
        
        mLanguages = mRegData.getLanguages(getActivity());
        // As with affiliations, a non-null map lets the "languagesReceived" handler clear and
        // refill it.
        if(mLanguages == null) {
        	mLanguages = new HashMap<>();
        } else {
        	fillLanguageView();
        }
       

        fillProfessionalCertificationSpinner(mProfessionalCertificationSpinner);
        
        // The background is captured before any red border is applied, so clearFieldBackgrounds
        // can restore it.
        mOriginalEditTextBackground = mEducationField.getBackground();
        initButtonListeners();
		
		mOrganizationCodeField = (EditText) mView.findViewById(R.id.organizationCodeField);
		mOrganizationCodeStatusField= (TextView) mView.findViewById(R.id.organizationCodeStatusField);
		
		mOrganizationCodeField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit sends a new check for the full text; for example, typing "AB"
				// requests checks for "A" and then "AB", and the page stays invalid until a
				// "codeValid" reply.
				mOrganizationCode = mOrganizationCodeField.getText().toString();
				if (!mOrganizationCode.isEmpty()) {
					// set false for validations 
					mOrganizationCodeValid = false;
					// check organization code 
					mWebService.checkOrganizationCode(getActivity(), mOrganizationCode);
				} else {
					// code is empty - no validations 
					mOrganizationCodeValid = true;
					// empty organization and hide code status field
					RegistrationProviderVO.last.organization = new OrganizationVO();
					mOrganizationCodeStatusField.setVisibility(View.GONE);
				}
			}
		});
		
		return mView;
	}
	
	@Override
	public void onPause() {
		// Unregistering here and registering in onResume limits web-event handling to the time the
		// page is resumed.
		mWebService.removeObserver(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		mWebService.registerObserver(this);
		super.onResume();
	}

	public boolean isValid() {

		// Red borders from the previous attempt are cleared first, and every check runs without an
		// early return, so all bad fields are marked at once.
		clearFieldBackgrounds();
		boolean isValid = true;
		
		String lang = getResultForLanguages();
		if(lang == null  || lang.equals("")) {
			mLanguagesField.setRedBorder();
			isValid = false;
		}
		
		if (ViewUtils.isEditTextEmpty(mEducationField)) {
			mEducationField.setBackgroundResource(R.drawable.rect_red_border);
			isValid = false;
		}
		
		// With no item selected, for example when the certification map is empty, the spinner
		// reports an invalid id below zero.
		if(mProfessionalCertificationSpinner.getSelectedItemId() < 0) {
			isValid = false;
			ToastUtils.show(getActivity(), getResources().getText(R.string.choose_certification));
		}
		
		// A rejected or pending code blocks the page with no border or toast; only the status
		// label shows the reason.
		if (!mOrganizationCodeValid) {
			isValid = false;
		}
		
		return isValid;
	}
	
	public void saveUserInput() {
		RegistrationProviderVO.last.languages = getResultForLanguages();
		RegistrationProviderVO.last.birthDate = mDateBirthField.getText().toString();
		RegistrationProviderVO.last.education = mEducationField.getText().toString();
		// The spinner shows certification names, so the selected name is mapped back to its id
		// before it is stored.
		RegistrationProviderVO.last.boardCertification = ArrayUtils.getKeyByValue(mBoardCertification, mProfessionalCertificationSpinner.getSelectedItem().toString());
		// A blank affiliation leaves any earlier value in RegistrationProviderVO.last unchanged.
		if(!TextUtils.isEmpty(mHospitalAffiliationsField.getText())){
			RegistrationProviderVO.last.affiliation = mHospitalAffiliationsField.getText().toString();
		}
		
	}

	@Override
	public int getPageNumber() {
		return 3;
	}

	@Override
	public void handleEvent(Event event) {
		if (event instanceof WebEvent) {
			WebEvent webEvent = (WebEvent) event;
			
			if (webEvent.code.equals("affiliationsReceived")) {

                // The list is cleared before parsing so that a new response replaces the entries
                // rather than adding to them.
                mAffiliations.clear();

                JSONParser.parseAffiliations(webEvent.data, mAffiliations);

                fillAffiliationAutoCompleteTextView(mHospitalAffiliationsField);

            } else if (webEvent.code.equals("languagesReceived")) {
            	
            	mLanguages.clear();

                JSONParser.parseLanguages(webEvent.data, mLanguages);

                fillLanguageView();
            } else if (webEvent.code.equals("codeNotValid")) {
            	// A reply that arrives after the field was emptied is treated as "no code", so the
            	// page does not stay blocked by a stale rejection.
            	if (!mOrganizationCodeField.getText().toString().isEmpty()) {
            		mOrganizationCodeStatusField.setVisibility(View.VISIBLE);
            		mOrganizationCodeStatusField.setTextColor(getResources().getColor(R.color.red));
            		mOrganizationCodeStatusField.setText(getResources().getString(R.string.invalid_code));	
            		mOrganizationCodeValid = false;
            	} else {
            		// code field is empty 
            		mOrganizationCodeValid = true;
            		// hide status label and set blank organization object
            		mOrganizationCodeStatusField.setVisibility(View.GONE);
					RegistrationProviderVO.last.organization = new OrganizationVO();
            	}
        	} else if (webEvent.code.equals("codeValid")) {
        		mOrganizationCodeValid = true;
        		// The parsed organization gets the code as last typed; for example, with "X12"
        		// typed, organization.code becomes "X12" and the label shows the valid_group text
        		// followed by the organization name.
        		if (!mOrganizationCode.isEmpty()) {
        			RegistrationProviderVO.last.organization = JSONParser.parseOrganization(webEvent.data);
        			RegistrationProviderVO.last.organization.code = mOrganizationCode;
    				mOrganizationCodeStatusField.setVisibility(View.VISIBLE);
    				mOrganizationCodeStatusField.setTextColor(getResources().getColor(R.color.light_green));
    				String validCodeStatus = getResources().getString(R.string.valid_group) + " " + RegistrationProviderVO.last.organization.name;
    				mOrganizationCodeStatusField.setText(validCodeStatus);
				} else {
					mOrganizationCodeStatusField.setVisibility(View.GONE);
					RegistrationProviderVO.last.organization = new OrganizationVO();
				}
        	}
		}
	}

	private void clearFieldBackgrounds() {
        mLanguagesField.disableRedBorder();
        mEducationField.setBackgroundDrawable(mOriginalEditTextBackground);
    }
	
	/**
	 * Builds a comma-separated list of ids from the typed language names.
	 */
	private String getResultForLanguages() {
		String result = "";
		// The value is split on runs of whitespace. Each name is looked up in mLanguages, and
		// names with no match are dropped.
		String languageNames [] = mLanguagesField.getValue().split("\\s++");
		for(String languageName : languageNames) {
			String id = ArrayUtils.getKeyByValue(mLanguages, languageName);
			if(id != null) {
				result += id + ",";
			}
		}
		// This trims the trailing comma. For example, "English French" with ids 1 and 2 gives
		// "1,2," and then "1,2". An empty result stays empty and fails isValid.
		if(result.length() > 1) {
			result = result.substring(0, result.length()-1); //delete last ","
		}
		return result;
	}
	
	private void fillProfessionalCertificationSpinner(Spinner spinner) {
        // Entries appear in the map's iteration order.
        ArrayList<String> arrayList = new ArrayList<String>(mBoardCertification.values());
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.blue_simple_spinner_item, arrayList);
        spinnerAdapter.setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
    }	
	
	private void fillAffiliationAutoCompleteTextView(AutoCompleteTextView autoCompleteTextView) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, mAffiliations.toArray(new String[0]));
        autoCompleteTextView.setAdapter(adapter);
    }
	
	private void fillLanguageView() {
		// An empty map leaves whatever list the field already shows.
		if(!mLanguages.isEmpty()) {
			mLanguagesField.setList(new ArrayList<String> (mLanguages.values()));
		}
	}
	
	private void getViewFromLayout() {
		mLanguagesField = (LanguageAutoCompleteForm) mView.findViewById(R.id.languageSpokenField);
		mEducationField = (EditText) mView.findViewById(R.id.educationField);
		mHospitalAffiliationsField = (AutoCompleteTextView) mView.findViewById(R.id.hospitalAffiliationsField);
		mDateBirthField = (TextView) mView.findViewById(R.id.dateBirthField);
		mProfessionalCertificationSpinner = (Spinner) mView.findViewById(R.id.professionalCertificationSpinner);
		Button datePickerButton = (Button) mView.findViewById(R.id.datePickerButton);
		datePickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		mDateBirthField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		
		// These assign the navigation views held by the base class.
		mBackButton = (Button) mView.findViewById(R.id.backButton);
		mPageNumField = (TextView) mView.findViewById(R.id.pageNumField);
		mNextButton = (Button) mView.findViewById(R.id.nextButton);
	}

	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year,int  monthOfYear, int dayOfMonth) {
			mDateTimestamp = DateUtils.convertDateToTimestamp(year, monthOfYear, dayOfMonth); 
			
			// monthOfYear is zero-based, so 1 is added for display; for example, year 1990, month
			// 0, day 5 is shown as "1/5/1990".
			mDateBirthField.setText(String.valueOf(monthOfYear + 1) + "/" + String.valueOf(dayOfMonth) + "/"  + String.valueOf(year)  );
			// The raw picker values are kept so the next showDatePicker opens on the chosen date.
			mTmpDay = dayOfMonth;
			mTmpMonth = monthOfYear;
			mTmpYear = year;
			mBirthDateSelected = true;
		}		
	};
	
	private int  mTmpDay;
	private int  mTmpMonth;
	private int  mTmpYear;
	private boolean mBirthDateSelected;
	private void showDatePicker() {
		DatePickerFragment date = new DatePickerFragment();
		/**
		 * Set Up Current Date Into dialog
		 */
		Calendar calender = Calendar.getInstance();
		Bundle args = new Bundle();

		// Before any date is chosen, the dialog opens thirty years before today; Calendar.MONTH is
		// zero-based, matching the stored picker month.
		if(mBirthDateSelected) {
			args.putInt("year", mTmpYear);
			args.putInt("month", mTmpMonth);
			args.putInt("day", mTmpDay);
		} else {
			args.putInt("year", calender.get(Calendar.YEAR) - 30 );
			args.putInt("month", calender.get(Calendar.MONTH ));
			args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
		}
		date.setArguments(args);
		/**
		 * Set Call back to capture selected date
		 */
		date.setMaxDate(calender.getTime().getTime());
		date.setCallBack(onDateSetListener);
		date.show(getFragmentManager(), "Date Picker Tag");
	}
}
