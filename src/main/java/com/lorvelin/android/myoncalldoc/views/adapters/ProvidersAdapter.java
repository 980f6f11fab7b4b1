/*
 * Binds ProviderVO doctors to rows showing avatar, name, speciality, review count, rating, status,
 * location and a favourite marker, and wires taps to other screens. onCreateViewHolder inflates
 * item_provider_list and caches its views in ProviderHolder, and onBindViewHolder sets every view
 * from the provider at the position. Tapping the row or the avatar opens ProviderProfileActivity,
 * while the review button opens ProviderRatesActivity only when the provider has votes. Avatar
 * loading casts the adapter's context to Activity, so the adapter must be built with an Activity.
 */
package com.lorvelin.android.myoncalldoc.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.ProviderProfileActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.ProviderRatesActivity;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.services.AuthService;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;

import java.util.List;

/**
 * RecyclerView adapter for displaying doctors as rows
 */
public class ProvidersAdapter extends AbstractDataAdapter<ProviderVO, ProvidersAdapter.ProviderHolder> {

    // holds the views of one provider row
    static class ProviderHolder extends RecyclerView.ViewHolder {

        /**
         * The whole row view is kept so that binding can attach the profile click listener to it.
         */
        private final View row;
        private final ImageView avatarView;
        private final TextView fullNameField;
        private final TextView categoryField;
        private final Button votesButton;
        private final RatingBar ratingBar;
        private final TextView statusField;
        private final TextView countryField;
        private final ImageView favouriteIcon;

        public ProviderHolder(final View itemView) {
            super(itemView);

            row = itemView;
            avatarView = (ImageView) row.findViewById(R.id.avatarView);
            fullNameField = (TextView) row.findViewById(R.id.fullNameField);
            categoryField = (TextView) row.findViewById(R.id.categoryField);
            votesButton = (Button) row.findViewById(R.id.votesButton);
            ratingBar = (RatingBar) row.findViewById(R.id.ratingBar);
            statusField = (TextView) row.findViewById(R.id.statusField);
            countryField = (TextView) row.findViewById(R.id.countryField);
            favouriteIcon = (ImageView) row.findViewById(R.id.favouriteIcon);
        }
    }

    public ProvidersAdapter(final Context context, final List<ProviderVO> data) {
        super(context, data);
    }

    /**
     * Passes the provider id under providerIDExtra and starts the rates screen from the adapter's
     * context, without waiting for a result.
     */
    private void startProviderRatesActivity(String id) {
        Intent intent = new Intent(mContext, ProviderRatesActivity.class);
        intent.putExtra("providerIDExtra", id);
        mContext.startActivity(intent);
    }

    private void startProviderProfileActivity(String providerId) {
        Intent intent = new Intent(mContext, ProviderProfileActivity.class);
        // The extra key is the profile activity's fully qualified class name, so the profile
        // screen must read the id under this exact string.
        intent.putExtra("com.lorvelin.android.myoncalldoc.activities.ProviderProfileActivity", providerId);
        mContext.startActivity(intent);
    }

    @Override
    public ProviderHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ProviderHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_provider_list, parent, false));
    }

    @Override
    public void onBindViewHolder(final ProviderHolder providerHolder, final int position) {
        final ProviderVO provider = mData.get(position);

        // setting full name
        final String fullName = StringUtils.withDot(StringUtils.capitalize(provider.salutation)) +
                " " + provider.firstName + " " + provider.lastName;
        providerHolder.fullNameField.setText(fullName);

        // setting category
        if (provider.speciality == null || provider.speciality.isEmpty()) {
            providerHolder.categoryField.setVisibility(View.GONE);
        } else {
            providerHolder.categoryField.setVisibility(View.VISIBLE);
            providerHolder.categoryField.setText(provider.speciality);
        }

        // setting review count
        providerHolder.votesButton.setText(provider.votes + " " +
                (provider.votes == 1 ? mContext.getText(R.string.review) : mContext.getText(R.string.reviews)));

        // set action
        if (provider.votes > 0) {
            providerHolder.votesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startProviderRatesActivity(provider.id);
                }
            });
        } else {
            // Holders are reused, so without clearing the listener a provider with no votes would
            // keep the click action of a provider shown earlier in this row.
            providerHolder.votesButton.setOnClickListener(null);
        }

        //  setting rating bar
        providerHolder.ratingBar.setRating(provider.rating);

        // setting avatar
        if (provider.photoURL != null) {
            // A non-null photoURL is handed to mWebService with the context cast to Activity. A
            // null URL falls back to the bundled default avatar, so a reused row does not keep the
            // previous doctor's picture.
            mWebService.loadImageToImageView(
                    (Activity) mContext, provider.photoURL, providerHolder.avatarView);
        } else {
            providerHolder.avatarView.setImageResource(R.drawable.default_doctor_avatar);
        }

        // add actions to avatar and row
        providerHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startProviderProfileActivity(provider.id);
            }
        });

        providerHolder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startProviderProfileActivity(provider.id);
            }
        });

        // setting status of provider
        String statusText = provider.status;

        // The status is compared case-sensitively with the lowercased localized online string. A
        // status equal to that lowercase text turns light green; any other value, including a
        // capitalized form, shows dark gray.
        if (statusText.equals(mContext.getText(R.string.online).toString().toLowerCase())) {
            providerHolder.statusField.setTextColor(mContext.getResources().getColor(R.color.light_green));
        } else {
            providerHolder.statusField.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
        }

        providerHolder.statusField.setText(statusText);

        // setting country or state. Country priority is higher than state
        if (provider.country == null || provider.country.equals("") || provider.country.equals("United States")) {
            providerHolder.countryField.setText(mContext.getText(R.string.state) + " : " + provider.state);
        } else {
            providerHolder.countryField.setText(provider.country);
        }

        // if patient is logged in -> show favourites
        if (AuthService.isLoggedIn(mContext)) {
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
            // between favourite and non-favourite doctors.
            providerHolder.favouriteIcon.setVisibility(provider.favorite ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
