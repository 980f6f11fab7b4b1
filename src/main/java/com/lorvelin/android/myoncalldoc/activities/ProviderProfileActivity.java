/*
 * Shows one provider's profile screen, looked up by the id passed in the launching intent. It
 * first draws whatever provider record Providers already holds. It then asks WebService for fresh
 * provider info and, when a provider object exists, for the weekly schedule, choosing token-based
 * calls when the user is logged in. Replies come back as WebEvent codes through handleEvent, which
 * stores the data and redraws the matching views. The activity registers as an observer in
 * onResume and removes itself in onPause. Taps on call, book, votes, favourite and the
 * notification switch either open other activities or send web requests, depending on login state
 * and credits.
 */
package com.lorvelin.android.myoncalldoc.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.buying.BuyConsultationCreditsActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.AppointmentRequestActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.BookConsultationActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.ProviderRatesActivity;
import com.lorvelin.android.myoncalldoc.activities.provider.ProviderInfoActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.Providers;
import com.lorvelin.android.myoncalldoc.model.data.RegistrationData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.AuthService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;
import com.lorvelin.android.myoncalldoc.views.DialogManager;

import java.util.Map;

public class ProviderProfileActivity extends BaseToolbarActivity implements IObserver {
    /**
     * Intent extra key under which callers pass the provider id; when it is absent, mProviderId is
     * null.
     */
    public final static String EXTRA_MESSAGE = "com.lorvelin.android.myoncalldoc.activities.ProviderProfileActivity";
    /**
     * Class plus "" uses Class.toString(), giving "class
     * com.lorvelin.android.myoncalldoc.activities.ProviderProfileActivity".
     */
    private static final String TAG = ProviderProfileActivity.class + "";
    // UI references
    private ImageView mAvatarView;
    private TextView mFullNameField;
    private TextView mCategoryField;
    private Button mVotesButton;
    private TextView mPriceField;
    private TextView mCountryField;
    private TextView mStatusField;
    /**
     * Notification panel, border and switch are shown only for a logged-in user viewing a provider
     * already flagged as favourite.
     */
    private LinearLayout mNotificationPanelLayout;
    private SwitchCompat mNotificationSwitch;
    private View mNotificationPanelBorder;
    /**
     * Container that fillAvailabilityWithData empties and refills with one two-column row per
     * weekday.
     */
    private LinearLayout mAvailabilityFields;
    private Button mCallButton;
    private RatingBar mRatingBar;
    private TextView mCommunicationTypeField;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mFlagFavouriteTextView;
    private ImageView mFavouriteIcon;
    private View mFlagFavouriteBorder;
    // DataBase fields
    private ProviderVO mProvider;
    /**
     * Id from the intent; unlike mProvider, it is set before any reply arrives, so info requests
     * and clickInfo can use it right away.
     */
    private String mProviderId;
    /**
     * Maps a US provider's state value to the text shown in the country field.
     */
    private Map<String, String> mProviderStatesMap;
    private WebService mWebService = WebService.getInstance();
    /**
     * Same activity, kept so the inner SwitchListener can pass a Context to WebService.
     */
    private Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mProviderId = intent.getStringExtra(EXTRA_MESSAGE);
        mProvider = Providers.getProviderById(mProviderId, this);
        mProviderStatesMap = RegistrationData.getInstance().getStates(this);
        mWebService.requestPatientInfoByToken(this, UserVO.getMe(this).getToken(this));
        mContext = this;
        // View lookups must come before setRefreshLayout and the fill methods, which dereference
        // these fields without null checks.
        getViewFromLayout();
        setRefreshLayout();
        fillViewWithData();
        fillAvailabilityWithData();
        // onResume also calls requestProviderInfo, so on first start the info is requested twice:
        // once here and once on resume.
        getProviderInfo();
    }

    private void setRefreshLayout() {
        mRefreshLayout.setColorSchemeResources(R.color.primary);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getProviderInfo();
            }
        });
    }

    /**
     * Used at start and on swipe-to-refresh. When no provider is cached, only the info is
     * requested. The schedule request goes out on a later refresh, once a reply has set mProvider.
     */
    private void getProviderInfo() {
        if (mProvider == null && mProviderId != null) {
            requestProviderInfo(mProviderId);

        } else {
            requestProviderInfo(mProviderId);
            if(AuthService.isLoggedIn(this)){
                // A logged-in user's schedule request carries the patient token; anonymous users
                // get the plain request.
                mWebService.requestProviderScheduleByPatientToken(
                        this, UserVO.getMe(this).getToken(this), mProviderId);
            }else{
                mWebService.requestProviderSchedule(this, mProviderId);
            }

        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_provider_profile;
    }

    /**
     * Either branch's reply arrives as a "providerInfoReceived" WebEvent handled in handleEvent.
     */
    private void requestProviderInfo(String providerId) {
        if(!AuthService.isLoggedIn(this)){
            mWebService.requestProviderInfo(this, providerId);
        }else{
            mWebService.requestProviderInfoByToken(
                    this, UserVO.getMe(this).getToken(this), providerId);
        }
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

        // actionInfo opens the general InfoActivity, home behaves like the back key, and settings
        // is consumed with no action.
        switch (id) {
            case R.id.actionInfo: {
                startInfoActivity();
                return true;
            }

            case android.R.id.home: {
                super.onBackPressed();
                return true;
            }

            case R.id.action_settings: {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Stops WebService events reaching handleEvent while the screen is in the background.
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Registering before the request lets the reply to the info request issued next reach
        // handleEvent.
        mWebService.registerObserver(this);
        requestProviderInfo(mProviderId);
        super.onResume();
    }

    /**
     * The toggle direction follows the favourite flag from the last info reply. The icon and label
     * change only after the server confirms and a fresh info reply is drawn.
     */
    public void onFlagFavouriteClick(View v) {
        // Until the provider info arrives there is nothing to flag or unflag.
        if (mProvider == null) {
            return;
        }
        // The flag control is hidden for logged-out users in fillViewWithData, so a token is
        // expected to exist here.
        if (mProvider.favorite) {
            mWebService.deleteProviderFromFavourites(this, mProvider.id,
                    UserVO.getMe(this).getToken(this));
        }else {
            mWebService.addProviderToFavourites(this, mProvider.id,
                    UserVO.getMe(this).getToken(this));
        }
    }

    public void clickCall(View view) {
        // A logged-out user is shown the login dialog whatever the credit balance.
        if (!AuthService.isLoggedIn(this)) {
            showNeedLoginDialog();
        } else if (mProvider != null) {
            // Credits equal to the price are enough. For example, 20 credits with a price of 20
            // goes straight to the call. Before the provider info arrives the price is unknown,
            // so the tap does nothing.
            if (UserVO.getMe(this).patient.credits >= mProvider.price) {
                call();
            } else {
                startBuyConsultationActivity();
            }
        }
    }

    /**
     * Uses the same credit rule as clickCall: 20 credits against a price of 20 opens booking,
     * while 19 sends the user to buy credits.
     */
    public void clickBook(View view) {
        if (!AuthService.isLoggedIn(this)) {
            showNeedLoginDialog();
        } else if (mProvider != null) {
            if (UserVO.getMe(this).patient.credits >= mProvider.price) {
                startBookConsultationActivity();
            } else {
                startBuyConsultationActivity();
            }
        }
    }

    public void clickVotes(View view) {
        // With zero votes, or before the provider info arrives, there is nothing to list, so the
        // tap does nothing.
        if (mProvider != null && mProvider.votes > 0) {
            showProviderRatesDialog(mProvider.id);
        }
    }

    /**
     * Passes mProviderId rather than mProvider.id, so this works before the provider info has
     * arrived.
     */
    public void clickInfo(View view) {
        startProviderInfoActivity(mProviderId);
    }

    @Override
    public void handleEvent(Event event) {
        // Events are told apart only by their string code; codes not checked here are ignored.
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;

            if (webEvent.code.equals("providerInfoReceived")){
                // The reply is merged with the current record, which may still be null, and the
                // returned object replaces mProvider before the views are redrawn.
                mProvider = Providers.saveProviderInfo(webEvent.data, mProvider);
                fillViewWithData();
                // Ends the spinner started by a swipe refresh; calling it when no refresh is
                // running leaves the layout as it is.
                mRefreshLayout.setRefreshing(false);
                Log.d(TAG, "Provider fav: " + mProvider.favorite);
            } else if (webEvent.code.equals("providerScheduleReceived")) {
                // The schedule is written into the existing mProvider, and the return value is not
                // used.
                Providers.saveProviderSchedule(webEvent.data, mProvider);
                fillAvailabilityWithData();
                mRefreshLayout.setRefreshing(false);
            } else if (webEvent.code.equals("providerDeletedFromFavourite") ||
                    webEvent.code.equals("providerAddedToFavourites")) {
                // Either favourite change triggers a fresh info request, so the favourite flag,
                // icon, label and notification panel are redrawn from server data.
                requestProviderInfo(mProviderId);
            }
        }
    }

    private void call() {
        Intent intent = new Intent(this, AppointmentRequestActivity.class);
        // The key is AppointmentRequestActivity's full extra name written as a literal, so it must
        // match the key that activity reads.
        intent.putExtra("com.lorvelin.android.myoncalldoc.activities.patient.AppointmentRequestActivity.EXTRA_MESSAGE",
                mProvider.id);
        startActivity(intent);
    }

    private void startProviderInfoActivity(String id) {
        Intent intent = new Intent(this, ProviderInfoActivity.class);
        // The provider id goes under ProviderInfoActivity's class-name key.
        intent.putExtra("com.lorvelin.android.myoncalldoc.activities.provider.ProviderInfoActivity", id);
        startActivity(intent);
    }

    private void startBuyConsultationActivity() {
        Intent intent = new Intent(this, BuyConsultationCreditsActivity.class);
        startActivity(intent);
    }

    private void startBookConsultationActivity() {
        Intent intent = new Intent(this, BookConsultationActivity.class);
        // mProvider is non-null here because clickBook only reaches this call after its null
        // check.
        intent.putExtra("com.lorvelin.android.myoncalldoc.activities.patient.BookConsultationActivity", mProvider.id);
        startActivity(intent);
    }

    private void startInfoActivity() {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    private void getViewFromLayout() {
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        mAvatarView = (ImageView) findViewById(R.id.avatarView);
        mFullNameField = (TextView) findViewById(R.id.fullNameField);
        mCategoryField = (TextView) findViewById(R.id.categoryField);
        mVotesButton = (Button) findViewById(R.id.votesButton);
        mPriceField = (TextView) findViewById(R.id.priceField);
        mCountryField = (TextView) findViewById(R.id.countryField);
        mStatusField = (TextView) findViewById(R.id.statusField);
        mNotificationPanelLayout = (LinearLayout) findViewById(R.id.notificationPanel);
        mNotificationSwitch = (SwitchCompat) findViewById(R.id.notificationSwitch);
        mNotificationPanelBorder = findViewById(R.id.notificationPanelBorder);
        mAvailabilityFields = (LinearLayout) findViewById(R.id.availabilityFields);
        mCallButton = (Button) findViewById(R.id.callButton);
        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
        mCommunicationTypeField = (TextView) findViewById(R.id.communicationTypeField);
        mFlagFavouriteTextView = (TextView) findViewById(R.id.favouriteProviderFlag);
        mFlagFavouriteBorder = findViewById(R.id.favouriteProviderFlagBorder);
        mFavouriteIcon = (ImageView) findViewById(R.id.favouriteIcon);
    }

    /**
     * Called at start and after each info reply. Every field is set from mProvider, so a redraw
     * overwrites the previous values. Nothing is drawn while mProvider is null.
     */
    private void fillViewWithData() {
        if (mProvider != null) {
            // Builds the name from the salutation (capitalized, then passed through withDot), a
            // space, the first name, a space and the last name. The result also becomes the
            // toolbar title.
            String fullName = StringUtils.withDot(
                    StringUtils.capitalize(mProvider.salutation)) +
                    " " + mProvider.firstName + " " + mProvider.lastName;
            mFullNameField.setText(fullName);
            setTitle(fullName);

            if (TextUtils.isEmpty(mProvider.speciality)) {
                mCategoryField.setVisibility(View.GONE);
            } else {
                mCategoryField.setText(mProvider.speciality);
            }

            // The singular label is used only for exactly one vote: 1 gives the review string,
            // while 0 or 5 give the plural reviews string.
            mVotesButton.setText(String.valueOf(mProvider.votes) + " " +
                    (mProvider.votes == 1 ? getText(R.string.review) : getText(R.string.reviews)));
            mRatingBar.setRating(mProvider.rating);

            // For a US provider, the state value is looked up in the states map, and the text
            // shown is the state label, a colon and the mapped name. Any other country is shown as
            // its name.
            if (mProvider.country.equals("United States")) {
                mCountryField.setText(getText(R.string.state) + ": " + mProviderStatesMap.get(mProvider.state));
            } else {
                mCountryField.setText(mProvider.country);
            }

            // Status values are the server's lowercase English words, as in the checks below. Any
            // other status is drawn in gray.
            if (mProvider.status.equals("online")) {
                mStatusField.setTextColor(getResources().getColor(R.color.light_green));
            } else {
                mStatusField.setTextColor(getResources().getColor(R.color.dark_gray));
            }
            mStatusField.setText(mProvider.status);

            // "offline" hides the call button, "busy" shows it labelled wait, and any other status
            // shows it labelled call.
            if (mProvider.status.equals("offline")) {
                mCallButton.setVisibility(View.GONE);
            } else if (mProvider.status.equals("busy")) {
                mCallButton.setVisibility(View.VISIBLE);
                mCallButton.setText(getText(R.string.wait));
            } else {
                mCallButton.setVisibility(View.VISIBLE);
                mCallButton.setText(getText(R.string.call));
            }

            // Logged-out users never see the flag control or its border. The notification panel
            // keeps its layout visibility in that case.
            if (AuthService.isLoggedIn(this)) {
                if (mProvider.favorite) {
                    mFavouriteIcon.setVisibility(View.VISIBLE);
                    mFlagFavouriteTextView.setText(getText(R.string.unflag_as_favourite));
                    mFlagFavouriteTextView.setTextColor(getResources().getColor(R.color.dark_orange));
                    mNotificationPanelBorder.setVisibility(View.VISIBLE);
                    mNotificationPanelLayout.setVisibility(View.VISIBLE);
                    mNotificationSwitch.setVisibility(View.VISIBLE);
                } else {
                    mFavouriteIcon.setVisibility(View.INVISIBLE);
                    mFlagFavouriteTextView.setText(getText(R.string.flag_as_favourite));
                    mFlagFavouriteTextView.setTextColor(getResources().getColor(R.color.light_orange));
                    mNotificationPanelBorder.setVisibility(View.GONE);
                    mNotificationPanelLayout.setVisibility(View.GONE);
                    mNotificationSwitch.setVisibility(View.GONE);
                }
            } else {
                mFlagFavouriteTextView.setVisibility(View.GONE);
                mFlagFavouriteBorder.setVisibility(View.GONE);
            }

            // The switch is set from the stored preference, then a fresh listener replaces the one
            // attached on the previous redraw.
            mNotificationSwitch.setChecked(mProvider.sendingNotification);
            mNotificationSwitch.setOnCheckedChangeListener(new SwitchListener());

            // The avatar is fetched from the provider's photo URL into the image view on each
            // redraw.
            mWebService.loadImageToImageView(this, mProvider.photoURL, mAvatarView);

            // Communication type and price are filled only for a record flagged with full info;
            // otherwise these fields keep their earlier text.
            if (mProvider.withFullInfo) {
                // Only the value "video" gives the audio-and-video label; any other value shows
                // audio only.
                if (mProvider.communication.equals("video")) {
                    mCommunicationTypeField.setText(getText(R.string.audio_video));
                } else {
                    mCommunicationTypeField.setText(getText(R.string.only_audio));
                }

                // Price is shown with a dollar sign, so a price of 20 shows as "$20".
                mPriceField.setText("$" + String.valueOf(mProvider.price));
            }
        }
    }

    private void fillAvailabilityWithData() {
        // Nothing is redrawn until a full week of availability is stored, so an earlier table
        // stays on screen.
        if (!isScheduleIncomplete()) {
            String[] schedule = DateUtils.getSchedule(mProvider.availabilityTime);
            // Clearing first keeps repeated schedule replies from stacking duplicate rows.
            mAvailabilityFields.removeAllViews();

            // schedule is read with the same index as daysInWeek, so the string at position i is
            // the text for day i.
            for (int i = 0, size = DateUtils.daysInWeek.length; i < size; i++) {
                String day = DateUtils.daysInWeek[i];
                String value = schedule[i];
                // The row is inflated with no parent and then added to the container, so addView
                // gives it the container's layout params.
                View view = getLayoutInflater().inflate(R.layout.item_table_two_column, null);
                view.setClickable(false);
                TextView leftField = (TextView) view.findViewById(R.id.leftField);
                TextView rightField = (TextView) view.findViewById(R.id.rightField);
                leftField.setText(day);
                rightField.setText(value);
                mAvailabilityFields.addView(view);
            }
        }
    }

    // True when there is no complete weekly schedule to show
    private boolean isScheduleIncomplete() {
        // A list whose size differs from the number of weekdays, for example six entries, counts
        // as incomplete, and so does a missing list or a missing provider.
        return mProvider == null || mProvider.availabilityTime == null ||
                mProvider.availabilityTime.size() != DateUtils.daysInWeek.length;
    }

    private void showNeedLoginDialog() {
        DialogManager.showNeedLoginDialog(this);
    }

    /**
     * Opens the list of ratings for the provider, passing its id under the "providerIDExtra" key.
     */
    private void showProviderRatesDialog(String providerId) {
        Intent intent = new Intent(this, ProviderRatesActivity.class);
        intent.putExtra("providerIDExtra", providerId);
        startActivity(intent);
    }

    /**
     * Attached only inside fillViewWithData's non-null check, so mProvider is set when a change
     * fires. Turning the switch on asks the server to start notifications about this provider, and
     * turning it off asks it to stop.
     */
    private class SwitchListener implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                mWebService.requestSendingNotifications(mContext, UserVO.getMe(mContext).getToken(mContext), mProvider.id);
            }else{
                mWebService.stopSendingNotifications(mContext, UserVO.getMe(mContext).getToken(mContext), mProvider.id);
            }
        }
    }

}
