/*
 * Displays a provider's profile: name, speciality, photo and, once full details are available, a
 * table of labelled fields. onCreate loads the cached provider by the id passed in EXTRA_MESSAGE,
 * shows what is cached, and asks WebService for fresh data, either anonymously or with the user's
 * token depending on login state. When a "providerInfoReceived" WebEvent arrives while the screen
 * is resumed, Providers.saveProviderInfo merges the data into the provider and the view is filled
 * again. mStatesMap, loaded from RegistrationData, turns certified state keys into display names.
 */
package com.lorvelin.android.myoncalldoc.activities.provider;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.InfoActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.Providers;
import com.lorvelin.android.myoncalldoc.model.data.RegistrationData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.StateVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.AuthService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProviderInfoActivity extends BaseToolbarActivity implements IObserver {

    private TextView mFullNameField;
    private TextView mCategoryField;
    private LinearLayout mFullInfoFields;
    private ImageView mAvatarView;

    /**
     * Intent extra key whose value is the id of the provider to show.
     */
    public final static String EXTRA_MESSAGE =
            "com.lorvelin.android.myoncalldoc.activities.provider.ProviderInfoActivity";

    private ProviderVO mProvider;

    private WebService mWebService = WebService.getInstance();
    private RegistrationData mRegData = RegistrationData.getInstance();

    /**
     * Map from state key to display name, used only for the certified states row.
     */
    private Map<String, String> mStatesMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String id = intent.getStringExtra(EXTRA_MESSAGE);
        // Cached data is shown at once; the request below may supply full info later.
        mProvider = Providers.getProviderById(id, this);
        mStatesMap = mRegData.getStates(this);

        getViewFromLayout();
        fillViewWithData();

        // Logged-out users get the public request; logged-in users send their token along with the
        // provider id.
        if (!AuthService.isLoggedIn(this)) {
            mWebService.requestProviderInfo(this, mProvider.id);
        } else {
            String userToken = UserVO.getMe(this).getToken(this);
            mWebService.requestProviderInfoByToken(this, userToken, mProvider.id);
        }
    }

    @Override
    protected int getContentView(){
        return R.layout.activity_provider_info;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.provider_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result = false;
        switch (id) {
            case R.id.action_settings:
                result = true;
                break;
            case android.R.id.home:
                super.onBackPressed();
                result = true;
                break;
            // Opens InfoActivity with no data passed to it.
            case R.id.actionInfo:
                startInfoActivity();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override public void onPause() {
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume(){
        mWebService.registerObserver(this);
        super.onResume();
    }

    private void startInfoActivity(){
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;
            if (webEvent.code.equals("providerInfoReceived")) {
                // saveProviderInfo returns the provider to use from now on, which replaces the
                // field before the view is refilled.
                mProvider = Providers.saveProviderInfo(webEvent.data, mProvider);
                fillViewWithData();
            }
        }
    }

    private void fillViewWithData() {
        if (mProvider == null) {
            return;
        }

        // Built from the salutation run through StringUtils.capitalize and withDot, then the first
        // and last name, separated by single spaces; the same text becomes the action bar title
        // when one exists.
        String fullName = StringUtils.withDot(StringUtils.capitalize(mProvider.salutation)) + " "
                + mProvider.firstName + " " + mProvider.lastName;
        mFullNameField.setText(fullName);
        // getActionBar returns the platform action bar and can be null, hence the check.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(fullName);
        }

        mCategoryField.setText(mProvider.speciality);

        if (TextUtils.isEmpty(mProvider.photoURL)) {
            mAvatarView.setImageResource(R.drawable.default_doctor_avatar);
        } else {
            mWebService.loadImageToImageView(this, mProvider.photoURL, mAvatarView);
        }

        // The detail table is built only once withFullInfo is set; before that only the header
        // fields show.
        if (mProvider.withFullInfo) {
            fillFullInfoWithData();
        }
    }

    private void getViewFromLayout() {
        mAvatarView = (ImageView) findViewById(R.id.avatarView);
        mFullNameField = (TextView) findViewById(R.id.fullNameField);
        mCategoryField = (TextView) findViewById(R.id.categoryField);
        mFullInfoFields = (LinearLayout) findViewById(R.id.fullInfoFields);
    }

    private void fillFullInfoWithData() {
        String content;
        View row;
        TextView title;
        TextView contentField;
        // Clearing first keeps rows from piling up, since this runs again each time fresh info
        // arrives.
        mFullInfoFields.removeAllViews();

        // LinkedHashMap keeps insertion order, so rows appear exactly in the order they are put
        // below.
        Map<String, String> rows = new LinkedHashMap<>();
        rows.put(getText(R.string.country).toString(), mProvider.country);
        // The state row is left out when the state equals the "NO_STATE" marker, and the city row
        // when the city is null or empty.
        if (!mProvider.state.equals("NO_STATE")) {
            rows.put(getText(R.string.state).toString(), mProvider.state);
        }
        if (mProvider.city != null && !mProvider.city.equals("")) {
            rows.put(getString(R.string.city), mProvider.city);
        }
        rows.put(getText(R.string.organization).toString(), mProvider.organizationsToString());

        String languagesStr = "";
        // Each language is followed by a space, e.g. English and Spanish give "English Spanish "
        // with a trailing space.
        for (String language : mProvider.languages) {
            languagesStr += language + " ";
        }
        rows.put(getText(R.string.languages).toString(), languagesStr);

        rows.put(getText(R.string.education).toString(), mProvider.education);
        rows.put(getText(R.string.work_experience).toString(), mProvider.workExperience);
        rows.put(getText(R.string.professional_statement).toString(), mProvider.professionalStatement);
        rows.put(getText(R.string.additional_information).toString(), mProvider.additionalInformation);
        rows.put(getText(R.string.age).toString(), mProvider.age);
        rows.put(getText(R.string.type).toString(), mProvider.type);

        for (Map.Entry<String, String> row_details : rows.entrySet()) {
            String title_str = row_details.getKey();
            String value = row_details.getValue();
            row = getLayoutInflater().inflate(R.layout.item_info_row, null);
            title = (TextView) row.findViewById(R.id.titleField);
            contentField = (TextView) row.findViewById(R.id.contentField);
            title.setText(title_str);
            // Null or empty values display as "-" rather than a blank cell.
            if(TextUtils.isEmpty(value)) {
                value = "-";
            }
            contentField.setText(value);
            mFullInfoFields.addView(row);
        }
        // Certified states get their own row after all map rows, with one line per state.
        row = getLayoutInflater().inflate(R.layout.item_info_row, null);
        title = (TextView) row.findViewById(R.id.titleField);
        contentField = (TextView) row.findViewById(R.id.contentField);
        title.setText(R.string.certified_states);
        content= "";
        for (StateVO state : mProvider.certifiedStates) {
            // Each state adds "name, detail" plus a newline, with the name looked up in mStatesMap
            // by the state's key.
            content += mStatesMap.get(state.state) + ", " + state.detail + "\n";
        }
        // Drops only the final newline; e.g. two states give "A, x", newline, "B, y", and an empty
        // list gives "-".
        content = content.length() > 0 ? content.substring(0, content.length() - 1) : "-";
        contentField.setText(content);
        mFullInfoFields.addView(row);
    }

}
