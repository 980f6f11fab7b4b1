/*
 * Fifth page of provider registration: it collects a password with confirmation, a provider type
 * chosen from a server-supplied list, specialities, and acceptance of the terms. onCreateView
 * binds the views, asks WebService for provider types and loads cached specialities from
 * RegistrationData. Server results arrive through handleEvent, but only while the fragment is
 * resumed and registered as an observer. The spinner stays hidden until the type list arrives, and
 * a chosen name is mapped back to its numeric key in mSelectedType. isValid highlights failing
 * fields and returns the result; saveUserInput copies the page's values into
 * RegistrationProviderVO.last.
 */
package com.lorvelin.android.myoncalldoc.fragments.registration.provider;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.info.TermsActivity;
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
import com.lorvelin.android.myoncalldoc.views.PasswordStrengthView;
import com.lorvelin.android.myoncalldoc.views.forms.LanguageAutoCompleteForm;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RegProviderFragmentPage5 extends BaseRegFragmentPage implements IObserver {

    /**
     * Concatenating the Class object yields its toString, so the tag reads "class " followed by
     * the fully qualified name.
     */
    private static final String TAG = "" + RegProviderFragmentPage5.class;

    /**
     * The inflated view of this instance; it is reused when a new inflation fails.
     */
    private View mView = null;

    private Spinner mSpinner;
    private EditText mPasswordField;
    private EditText mConfirmPasswordField;
    private LanguageAutoCompleteForm mProviderCategoriesField;
    private PasswordStrengthView mPasswordStrengthView;
    private CheckBox mTermsCheckbox;
    private TextView mTermsAndConditionsView;
    private LinearLayout mTermsLayout;

    private Drawable mOriginalEditTextBackground;
    private Drawable mOriginalTermsBackground;

    private WebService mWebService = WebService.getInstance();

    /**
     * Keys are numeric type ids kept as strings and ordered by integer value, so "10" sorts after
     * "9" rather than before "2"; any non-numeric key makes Integer.valueOf throw
     * NumberFormatException during insertion.
     */
    private Map<String, String> mProviderTypesMap = new TreeMap<>(new Comparator<String>() {

        @Override
        public int compare(String lhs, String rhs) {
            return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
        }
    });

    private List<String> mSpecialities;

    private RegistrationData mRegData = RegistrationData.getInstance();

    /**
     * Holds the key of the chosen provider type; it starts at 0, which isValid treats as nothing
     * chosen.
     */
    private int mSelectedType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A reused fragment may still hold a view attached to an old container, and it must be
        // detached before it is returned again or adding it to the new parent fails.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }

        try {
            mView = inflater.inflate(R.layout.fragment_reg_provider_5, container, false);
        } catch (InflateException e) {
        }
        // Binding must run first because every following step and listener dereferences the fields
        // it assigns.
        getViewFromLayout();
        setTermsAndConditionsView();
        requestProviderTypes();

        mSpecialities = mRegData.getSpecialities(getActivity());
        // A null cache is replaced by an empty list so that handleEvent can clear and refill it
        // without a null check.
        if (mSpecialities == null) {
            mSpecialities = new LinkedList<>();
        } else {
            fillSpecialitiesAutoCompleteTextView(mProviderCategoriesField);
        }

        mPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each edit feeds the strength view, whose isValid result later decides whether
                // the password field is marked.
                mPasswordStrengthView.setPassword(mPasswordField.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Captured before any red border is applied, so clearFieldBackgrounds can restore the
        // untouched look.
        mOriginalEditTextBackground = mPasswordField.getBackground();

        initButtonListeners();
        return mView;
    }

    private void requestProviderTypes() {
        mWebService.requestProviderTypesList(getActivity());
    }

    @Override
    public void onPause() {
        // Unregistering here means web results delivered while paused never reach handleEvent, so
        // views are not touched while the page is off screen.
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        mWebService.registerObserver(this);
        super.onResume();
    }

    @Override
    public boolean isValid() {
        // Highlights from an earlier attempt are removed first, so only the current failures are
        // marked.
        clearFieldBackgrounds();
        boolean isValid = true;
        // Every check runs without returning early, so all invalid fields are highlighted in one
        // pass.
        if (!mPasswordStrengthView.isValid()) {
            mPasswordField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }
        if (ViewUtils.isEditTextEmpty(mConfirmPasswordField)) {
            mConfirmPasswordField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }
        // Runs even when the confirmation is empty; a non-empty password then fails this check as
        // well, which marks the same field twice with no extra effect.
        if (!mPasswordField.getText().toString().equals(mConfirmPasswordField.getText().toString())) {
            mConfirmPasswordField.setBackgroundResource(R.drawable.rect_red_border);
            isValid = false;
        }
        // Stays 0 until a spinner item matching a name in the map is selected, so submitting
        // before the type list loads always fails here.
        if (mSelectedType <= 0) {
            isValid = false;
			ToastUtils.show(getActivity(), getResources()
                    .getText(R.string.type));
        }
        if (!mTermsCheckbox.isChecked()) {
            isValid = false;
            mTermsLayout.setBackground(getResources().getDrawable(R.drawable.rect_red_border));
        }
        return isValid;
    }

    @Override
    public void saveUserInput() {
        RegistrationProviderVO.last.providerType = mSelectedType;
        RegistrationProviderVO.last.password = mPasswordField.getText().toString();
        String specialities = mProviderCategoriesField.getValue();
        Log.d(TAG, "Provider specialities from form: " + specialities);
        // Example: "Cardiology, Dermatology, " loses its trailing separator, then becomes
        // "Cardiology,Dermatology" after the replacements below.
        if (specialities.endsWith(", ")) {
            //  разрезаем хвост с запятой и пробелом
            specialities = specialities.substring(0, specialities.length() - 2);
        }
        //  заменяем средние математические пробелы (U+205F) на обычные и пробелы после запятой на просто запятые
        specialities = specialities.replace("\u205F", " ").replace(", ", ",");
        Log.d(TAG, "Provider specialities formatted: " + specialities);
        RegistrationProviderVO.last.specialities = specialities;
    }

    @Override
    public int getPageNumber() {
        return 5;
    }

    private void getViewFromLayout() {
        mSpinner = (Spinner) mView.findViewById(R.id.providerTypesSpinner);
        // Hidden until handleEvent receives the provider types and sets the adapter, so the user
        // cannot pick from an empty list.
        mSpinner.setVisibility(View.GONE);
        mSpinner.setOnItemSelectedListener(createSpinnerListener());
        mPasswordField = (EditText) mView.findViewById(R.id.passwordField);
        mConfirmPasswordField = (EditText) mView.findViewById(R.id.confirmPasswordField);
        mProviderCategoriesField = (LanguageAutoCompleteForm) mView
                .findViewById(R.id.providerCategoriesField);
        mPasswordStrengthView = (PasswordStrengthView) mView.findViewById(R.id.passwordStrengthView);

        mTermsLayout = (LinearLayout) mView.findViewById(R.id.termsLayout);
        // Read before any highlighting so the terms row can be reset to this exact drawable.
        mOriginalTermsBackground = mTermsLayout.getBackground();
        mTermsAndConditionsView = (TextView) mView.findViewById(R.id.termsField);
        mTermsCheckbox = (CheckBox) mView.findViewById(R.id.termsCheckBox);

        // These three fields are declared in the base page and are assigned here from this layout.
        mBackButton = (Button) mView.findViewById(R.id.backButton);
        mPageNumField = (TextView) mView.findViewById(R.id.pageNumField);
        mNextButton = (Button) mView.findViewById(R.id.nextButton);
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;
            // The list is cleared before parsing so a repeated response replaces the entries
            // instead of appending duplicates.
            if (webEvent.code.equals("specialitiesReceived")) {
                mSpecialities.clear();
                JSONParser.parseSpecialities(webEvent.data, mSpecialities);
                fillSpecialitiesAutoCompleteTextView(mProviderCategoriesField);
            } else if (webEvent.code.equals("providerTypesList")) {
                mProviderTypesMap.clear();
                JSONParser.parseProviderTypesList(webEvent.data, mProviderTypesMap);
                setSpinnerContent();
                // Shown only after setSpinnerContent has installed the adapter, so the first
                // visible state already holds the names.
                mSpinner.setVisibility(View.VISIBLE);
            }
        }
    }

    private void clearFieldBackgrounds() {
        mPasswordField.setBackgroundDrawable(mOriginalEditTextBackground);
        // The confirm field gets its own copy built from the shared constant state, so the two
        // fields do not share a single Drawable instance.
        mConfirmPasswordField.setBackgroundDrawable(mOriginalEditTextBackground.getConstantState().newDrawable());
        mTermsLayout.setBackground(mOriginalTermsBackground);
    }

    private void setSpinnerContent() {
        // Names are sorted alphabetically, so spinner positions do not follow the numeric key
        // order; setSelectedProviderTypeFromSpinner therefore resolves the selection by name.
        // Example: {1:"Nurse", 2:"Doctor"} shows Doctor then Nurse, and picking Doctor yields 2.
        List<String> providerTypeNames = new LinkedList<>(mProviderTypesMap.values());
        Collections.sort(providerTypeNames);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
				R.layout.blue_simple_spinner_item, providerTypeNames);
        spinnerAdapter
                .setDropDownViewResource(R.layout.blue_simple_spinner_dropdown_item);
        mSpinner.setAdapter(spinnerAdapter);
    }

    private void fillSpecialitiesAutoCompleteTextView(LanguageAutoCompleteForm textView) {
        // An empty list leaves whatever list the form already holds unchanged.
        if (!mSpecialities.isEmpty()) {
            textView.setList(mSpecialities);
        }
    }

    private void setSelectedProviderTypeFromSpinner() {
        String providerTypeName = mSpinner.getSelectedItem().toString();
        // If the name is absent from the map, mSelectedType keeps its previous value; otherwise
        // the key string is parsed, so a non-numeric key throws NumberFormatException.
        if (mProviderTypesMap.containsValue(providerTypeName)) {
            mSelectedType = Integer.parseInt(ArrayUtils.getKeyByValue(mProviderTypesMap,
                    providerTypeName));
        }
    }

    private void setTermsAndConditionsView() {
        mTermsAndConditionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsActivity();
            }
        });
    }

    private void showTermsActivity() {
        Intent intent = new Intent(getActivity(), TermsActivity.class);
        startActivity(intent);
    }

    //  открываем ссылку в браузере по умолчанию, при неудаче пробуем Chrome
    private void openLink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo resolveInfo = getActivity().getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null) {
            String defaultBrowserPackageName = resolveInfo.activityInfo.packageName;
            Log.d(TAG, "default user browser: " + defaultBrowserPackageName);
            if (getActivity().getPackageManager().getLaunchIntentForPackage(
                    defaultBrowserPackageName) == null) {
                Log.d(TAG, "launch intent for default user browser is null");
                openChrome(url);
            } else {
                try {
                    Intent defaultBrowserIntent = getActivity().getPackageManager().
                            getLaunchIntentForPackage(defaultBrowserPackageName);
                    defaultBrowserIntent.setData(Uri.parse(url));
                    startActivity(defaultBrowserIntent);
                } catch (Exception e) {
                    Log.d(TAG, "Exception while starting default user browser activity: " +
                        e.getMessage());
                    openChrome(url);
                }
            }
        } else {
            openChrome(url);
        }
    }

    //  пробуем Chrome, затем стандартный браузер Android, затем системный выбор
    private void openChrome(String url) {
        try {
            Log.d(TAG, "Trying to open chrome");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Log.d(TAG, "No chrome found, trying default android browser");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                String packageName = "com.android.browser";
                String className = "com.android.browser.BrowserActivity";
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClassName(packageName, className);
                startActivity(intent);
            } catch (Exception e1) {
                Log.d(TAG, "No default android browser found, providing user a choice");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
    }

    /**
     * Only selection events update the type; clearing the selection leaves the last chosen id in
     * place.
     */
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
}
