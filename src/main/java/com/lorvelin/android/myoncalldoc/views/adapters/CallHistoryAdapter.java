/*
 * Binds call history records to rows that show an avatar, the provider's salutation and name, the
 * date and the time, and opens a detail screen when a row is tapped. Each bind reads the item at
 * the given position from the shared list, fills the holder and replaces its click listener, so a
 * recycled row always acts on the record it now shows. The whole record goes to the detail
 * activity as a Parcelable extra.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.patient.CallHistoryInfoActivity;
import com.lorvelin.android.myoncalldoc.fragments.utils.DateConverter;
import com.lorvelin.android.myoncalldoc.model.vo.CallHistoryVO;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;

import java.util.List;

public class CallHistoryAdapter extends AbstractDataAdapter<CallHistoryVO, CallHistoryAdapter.CallHistoryHolder> {

    public CallHistoryAdapter(Context context, List<CallHistoryVO> data) {
        super(context, data);
    }

    static class CallHistoryHolder extends RecyclerView.ViewHolder {

        private final LinearLayout callHistoryLayout;
        private final ImageView avatarView;
        private final TextView fullNameField;
        private final TextView dateField;
        private final TextView timeField;

        public CallHistoryHolder(View itemView) {
            super(itemView);
            callHistoryLayout = (LinearLayout) itemView.findViewById(R.id.callHistoryItem);
            avatarView = (ImageView) itemView.findViewById(R.id.avatarView);
            fullNameField = (TextView) itemView.findViewById(R.id.fullNameField);
            dateField = (TextView) itemView.findViewById(R.id.dateField);
            timeField = (TextView) itemView.findViewById(R.id.timeField);
        }
    }

    /**
     * Passes the full CallHistoryVO under a fixed string key, which the receiving activity must
     * use to read it back.
     */
    private void startFullInfoActivity(CallHistoryVO history) {
        Intent i = new Intent(mContext, CallHistoryInfoActivity.class);
        i.putExtra("com.lorvelin.android.myoncalldoc.activities.info.CallHistoryInfoActivity", history);
        mContext.startActivity(i);
    }

    @Override
    public CallHistoryHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_call_history_list, viewGroup, false);
        return new CallHistoryHolder(v);
    }

    @Override
    public void onBindViewHolder(CallHistoryHolder callHistoryHolder, int i) {
        final CallHistoryVO history = mData.get(i);
        // Both branches set the image, so a recycled row never keeps the previous record's avatar.
        // The cast requires the context to be an Activity whenever a photo URL is present.
        if (history.photoURL != null) {
            mWebService.loadImageToImageView((Activity) mContext, history.photoURL, callHistoryHolder.avatarView);
        } else {
            callHistoryHolder.avatarView.setImageResource(R.drawable.default_doctor_avatar);
        }
        // The salutation is capitalized and given a dot, then the first and last names are
        // appended with single spaces.
        callHistoryHolder.fullNameField.setText(StringUtils.withDot(StringUtils.capitalize(history.providerSalutation)) + " " + history.firstName + " " + history.lastName);
        // The stored date has its month and day swapped by the converter before
        // DateUtils.maybeTomorrowString formats it with the context.
        callHistoryHolder.dateField.setText(DateUtils.maybeTomorrowString(DateConverter.slashSwapMonthDay(history.date), mContext));
        callHistoryHolder.timeField.setText(history.time);
        // A new listener is made on each bind, so it captures this position's record rather than
        // the one the recycled row last held.
        callHistoryHolder.callHistoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFullInfoActivity(history);
            }
        });
    }
}
