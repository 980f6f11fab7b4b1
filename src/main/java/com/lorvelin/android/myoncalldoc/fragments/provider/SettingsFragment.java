/*
 * Shows the logged-in provider's own profile summary and account actions: avatar, name, timezone,
 * rating and review count, a jingle sound switch, a build label, and rows for editing the profile,
 * changing the password and logging out. On resume the view is filled at once from the cached
 * UserVO.provider while a provider-info request is sent. When that request's providerInfoReceived
 * event arrives through the web service observer, the cached provider is updated from the JSON and
 * the view is filled again. The observer is registered only between onResume and onPause, so
 * replies arriving while paused are not handled here.
 */
package com.lorvelin.android.myoncalldoc.fragments.provider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.LoginActivity;
import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.info.EditProviderProfileActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.ProviderRatesActivity;
import com.lorvelin.android.myoncalldoc.fragments.utils.ChangeAvatarDialogFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.constants.Preference;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.AuthService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;
import com.lorvelin.android.myoncalldoc.views.DialogManager;

public class SettingsFragment extends Fragment implements IObserver {
    private TextView mTimezoneField;
    private TextView mFullNameField;
    private ImageView mAvatarView;
    private View view;
    private Button mVotesButton;
    private RatingBar mRatingBar;
    private TextView mVersionField;
    private SwitchCompat mJingleSwitch;
    /**
     * Shared web service instance used both to send requests and to register this fragment as an
     * observer of their replies.
     */
    private WebService mWebService = WebService.getInstance();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates and looks up views here; click listeners and values are applied later in
        // fillViewWithData, during onResume.
        view = inflater.inflate(R.layout.fragment_provider_settings, container,
                false);
        getViewFromLayout();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebService.removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebService.registerObserver(this);
        // The view is filled right away from cached data, without waiting for this reply, and then
        // again when providerInfoReceived arrives.
        mWebService.requestProviderInfoByToken(getActivity(), UserVO.getMe(getActivity()).getToken(getActivity()));
        fillViewWithData();
    }

    @Override
    public void handleEvent(Event event) {


        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;

            switch (webEvent.code) {
                case "providerInfoReceived":
                    // UserVO.getMe is called and its result ignored before UserVO.provider is read
                    // and replaced; the parser receives the existing provider along with the new
                    // JSON.
                    UserVO.getMe(getActivity());
                    UserVO.provider = JSONParser.parseProviderInfo(webEvent.data, UserVO.provider);
                    fillViewWithData();
                    break;
            }
        }
    }

    private void startProfileActivity() {
        Intent startEditProfile = new Intent(getActivity(),
                EditProviderProfileActivity.class);
        startActivity(startEditProfile);
    }

    private void showProviderRatesDialog(String providerId) {
        Intent intent = new Intent(getActivity(), ProviderRatesActivity.class);
        // The rates screen receives the provider id under the extra key providerIDExtra.
        intent.putExtra("providerIDExtra", providerId);
        startActivity(intent);
    }

    private void startLoginActivity() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    private void changePassword() {
        DialogManager.showChangePasswordDialog(getActivity());
    }

    //************************
    // * ** View Wrappers *  *
    // ************************

    private void getViewFromLayout() {
        mTimezoneField = view.findViewById(R.id.timezoneField);
        mFullNameField = view.findViewById(R.id.fullNameField);
        mAvatarView = view.findViewById(R.id.avatarView);
        mRatingBar = view.findViewById(R.id.ratingBar);
        mVotesButton = view.findViewById(R.id.votesButton);
        mJingleSwitch = view.findViewById(R.id.jingleSwitch);
        mVersionField = view.findViewById(R.id.buildVersionField);
    }

    private void setLayoutOnClickListeners() {
        LinearLayout profileFieldLayout = view
                .findViewById(R.id.profileFieldLayout);
        profileFieldLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProfileActivity();
            }
        });

        LinearLayout changePasswordLayout = view.findViewById(R.id.changePasswordLayout);
        changePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        LinearLayout logoutLayout = view.findViewById(R.id.logoutLayout);
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs out, finishes the current activity so it is not left on the back stack,
                // then opens the login screen.
                AuthService.logout(getActivity());
                getActivity().finish();
                startLoginActivity();
            }
        });
    }

    private void fillViewWithData() {
        UserVO.getMe(getActivity());
        final ProviderVO provider = UserVO.provider;

        // A locally saved avatar file, when present, takes precedence over loading the provider's
        // photo URL.
        if (ChangeAvatarDialogFragment.savedAvatarPath == null) {
            mWebService.loadImageToImageView(getActivity(),
                    provider.photoURL, mAvatarView);
        } else {
            mAvatarView.setImageBitmap(BitmapFactory
                    .decodeFile(ChangeAvatarDialogFragment.savedAvatarPath));
        }

        mFullNameField.setText(StringUtils.withDot(provider.salutation) + " "
                + provider.firstName + " " + provider.lastName);
        mTimezoneField.setText("Timezone: " + provider.timezone);
        mRatingBar.setRating(provider.rating);
        // Uses the singular string resource only when votes is exactly 1, e.g. "1" plus review
        // versus "3" plus reviews.
        mVotesButton.setText(provider.votes
                + " "
                + ((provider.votes == 1) ? getText(R.string.review)
                : getText(R.string.reviews)));

        // The votes button only gets a click listener when the provider has at least one vote.
        if (provider.votes > 0) {
            mVotesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProviderRatesDialog(provider.id);
                }
            });
        }

        final SharedPreferences preferences = getActivity().getSharedPreferences(
                Preference.AUDIO, Context.MODE_PRIVATE);
        String audioIsEnabledExtra = preferences.getString(
                Preference.AUDIO_OFF, "");

        // "1" means the jingle is turned off
        boolean turnOff = !(audioIsEnabledExtra.equals("1"));

        mJingleSwitch.setChecked(turnOff);

        // The listener is attached after setChecked, so setting the initial state on first fill
        // does not write the preference back. Checked stores "0" (jingle on) and unchecked stores
        // "1" (jingle off).
        mJingleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (mJingleSwitch.isChecked()) {
                    preferences
                            .edit()
                            .putString(
                                    Preference.AUDIO_OFF,
                                    "0")
                            .apply();
                } else {
                    preferences
                            .edit()
                            .putString(
                                    Preference.AUDIO_OFF,
                                    "1").apply();
                }
            }
        });

        mVersionField.setText("Build 3.0.10 (10)");
        // Called on every fill, so the row click listeners are reassigned each time the provider
        // data is refreshed.
        setLayoutOnClickListeners();
    }

}
