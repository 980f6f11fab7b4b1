/*
 * Binds call history records, as seen by a provider, to rows showing the patient's salutation and
 * name, the date, the time, a rating and an avatar. Each bind takes the item at the given position
 * from the shared list and sets every view, so recycled rows carry nothing over. Tapping a row
 * opens the full info screen and passes only the record's id, not the whole record.
 */
package com.lorvelin.android.myoncalldoc.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.provider.CallHistoryFullInfoActivity;
import com.lorvelin.android.myoncalldoc.fragments.utils.DateConverter;
import com.lorvelin.android.myoncalldoc.model.vo.CallHistoryVO;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;

import java.util.List;

public class CallHistoryProviderAdapter extends AbstractDataAdapter<CallHistoryVO, CallHistoryProviderAdapter.CallHistoryHolder> {

    public CallHistoryProviderAdapter(Context context, List<CallHistoryVO> data) {
        super(context, data);
    }

    static class CallHistoryHolder extends RecyclerView.ViewHolder {
        private final View row;
        private final ImageView avatarView;
        private final TextView fullNameField;
        private final TextView dateField;
        private final TextView timeField;
        private final RatingBar ratingBar;

        public CallHistoryHolder(View itemView) {
            super(itemView);
            // The root view is kept as the click target for the whole row.
            row = itemView;
            avatarView = (ImageView) row.findViewById(R.id.avatarView);
            fullNameField = (TextView) row.findViewById(R.id.fullNameField);
            dateField = (TextView) row.findViewById(R.id.dateField);
            timeField = (TextView) row.findViewById(R.id.timeField);
            ratingBar = (RatingBar) row.findViewById(R.id.ratingBar);
        }
    }

    /**
     * Only the id string is sent, under a fixed key that the receiver must read it with.
     */
    private void startFullInfoActivity(final String historyId) {
        Intent i = new Intent(mContext, CallHistoryFullInfoActivity.class);
        i.putExtra("com.lorvelin.android.myoncalldoc.activities.provider.CallHistoryFullInfoActivity", historyId);
        mContext.startActivity(i);
    }

    @Override
    public CallHistoryHolder onCreateViewHolder(ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_call_history_provider_list, parent, false);
        return new CallHistoryHolder(v);
    }

    @Override
    public void onBindViewHolder(CallHistoryHolder callHistoryHolder, int i) {
        final CallHistoryVO history = mData.get(i);
        // Uses the patient salutation, while the patient-side list uses the provider salutation.
        // The text is the dotted, capitalized salutation, a space, the first name, a space and the
        // last name.
        callHistoryHolder.fullNameField.setText(StringUtils.withDot(StringUtils.capitalize(history.patientSalutation)) + " " + history.firstName + " " + history.lastName);
        callHistoryHolder.dateField.setText(DateUtils.maybeTomorrowString(DateConverter.slashSwapMonthDay(history.date), mContext));
        callHistoryHolder.timeField.setText(history.time);
        callHistoryHolder.ratingBar.setRating(history.rating);
        // Without a photo URL the default user avatar is shown. With one, the context is cast to
        // Activity, so this adapter needs an Activity context.
        if (history.photoURL != null) {
            mWebService.loadImageToImageView((Activity) mContext, history.photoURL, callHistoryHolder.avatarView);
        } else {
            callHistoryHolder.avatarView.setImageResource(R.drawable.default_user_avatar);
        }
        // A fresh listener on each bind captures the current record, so the id it passes matches
        // what the row now shows.
        callHistoryHolder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFullInfoActivity(history.id);
            }
        });
    }

}
