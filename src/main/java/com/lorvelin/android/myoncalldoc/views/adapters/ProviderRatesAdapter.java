/*
 * Binds ProviderRateVO ratings to rows, each with a feedback text and a RatingBar.
 * onCreateViewHolder inflates item_provider_rates and caches its two views in ProviderRatesHolder.
 * onBindViewHolder then fills those views from the rate at the given position in the inherited
 * data list.
 */
package com.lorvelin.android.myoncalldoc.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderRateVO;

import java.util.List;

/**
 * RecyclerView adapter for displaying provider rates as rows
 */
public class ProviderRatesAdapter extends AbstractDataAdapter<ProviderRateVO, ProviderRatesAdapter.ProviderRatesHolder> {

    public ProviderRatesAdapter(final Context context, final List<ProviderRateVO> data) {
        super(context, data);
    }

    // holds the views of one rate row
    static class ProviderRatesHolder extends RecyclerView.ViewHolder {

        private final TextView feedbackField;
        private final RatingBar ratingBar;

        public ProviderRatesHolder(final View itemView) {
            super(itemView);

            feedbackField = (TextView) itemView.findViewById(R.id.feedbackField);
            ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
        }
    }

    @Override
    public ProviderRatesAdapter.ProviderRatesHolder onCreateViewHolder(
            final ViewGroup parent, final int viewType) {
        return new ProviderRatesAdapter.ProviderRatesHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_provider_rates, parent, false));
    }

    @Override
    public void onBindViewHolder(
            final ProviderRatesAdapter.ProviderRatesHolder providerRatesHolder, final int position) {
        ProviderRateVO providerRate = mData.get(position);

        providerRatesHolder.feedbackField.setText(providerRate.text);

        // Null or empty feedback hides the text with GONE so it takes no space. The else branch
        // must set VISIBLE again because a recycled holder may have been hidden for an earlier
        // rate.
        if (providerRate.text == null || providerRate.text.equals("")) {
            providerRatesHolder.feedbackField.setVisibility(View.GONE);
        } else {
            providerRatesHolder.feedbackField.setVisibility(View.VISIBLE);
        }

        // The rate value goes to setRating unchanged, with no rounding or scaling done here.
        providerRatesHolder.ratingBar.setRating(providerRate.rate);
    }
}
