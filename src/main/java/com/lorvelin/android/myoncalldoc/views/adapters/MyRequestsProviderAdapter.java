/*
 * Binds MyRequestVO call requests to rows that show the patient name, date, time and a colored
 * status label, and opens RequestFullInfoActivity for a tapped request. The constructor builds a
 * map from status code to label, onCreateViewHolder inflates a row and caches its views in
 * MyRequestsHolder, and onBindViewHolder fills them from the inherited data list at the given
 * position. The detail screen is launched through the fragment passed to setFragment, so
 * setFragment must be called before any row is clicked. The result then comes back to that
 * fragment's onActivityResult under PROVIDER_REQUEST_CODE.
 */
package com.lorvelin.android.myoncalldoc.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.provider.RequestFullInfoActivity;
import com.lorvelin.android.myoncalldoc.fragments.utils.DateConverter;
import com.lorvelin.android.myoncalldoc.model.vo.MyRequestVO;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RecyclerView adapter for displaying call requests as rows
 */
public class MyRequestsProviderAdapter
        extends AbstractDataAdapter<MyRequestVO, MyRequestsProviderAdapter.MyRequestsHolder> {

    /**
     * Joining a Class with an empty string uses its toString form, so the tag reads "class "
     * followed by the fully qualified name.
     */
    private static final String TAG = MyRequestsProviderAdapter.class + "";
    /**
     * The fragment checks for this request code when the detail screen returns its result.
     */
    public static final int PROVIDER_REQUEST_CODE = 1339;

    /**
     * Keys are the decimal text of MyRequestVO.status, 0 to 4. Binding looks up
     * String.valueOf(status), so status 2 finds key "2" and the confirmed label.
     */
    private Map<String, String> mStatusMap = new HashMap<>();
    private Fragment mFragment;

    public MyRequestsProviderAdapter(final Context context, final List<MyRequestVO> data) {
        super(context, data);
        // Labels are resolved once, from the context given to the constructor, so they follow the
        // locale that was active when the adapter was built.
        mStatusMap.put("0", mContext.getText(R.string.requested).toString());
        mStatusMap.put("1", mContext.getText(R.string.declined).toString());
        mStatusMap.put("2", mContext.getText(R.string.confirmed).toString());
        mStatusMap.put("3", mContext.getText(R.string.completed).toString());
        mStatusMap.put("4", mContext.getText(R.string.cancelled).toString());
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * Puts the whole request under the extra key the detail screen reads. It launches from
     * mFragment rather than from the context so that the result goes to that fragment; mFragment
     * is null until setFragment runs.
     */
    private void startRequestFullInfoActivity(MyRequestVO request) {
        Intent intent = new Intent(mContext, RequestFullInfoActivity.class);
        intent.putExtra("requestFullInfoActivityExtra", request);
        mFragment.startActivityForResult(intent, PROVIDER_REQUEST_CODE);
    }

    // holds the views of one request row
    static class MyRequestsHolder extends RecyclerView.ViewHolder {

        private final View row;
        private final TextView fullNameField;
        private final TextView dateField;
        private final TextView timeField;
        private final TextView statusField;

        public MyRequestsHolder(final View itemView) {
            super(itemView);

            row = itemView;
            fullNameField = (TextView) row.findViewById(R.id.fullNameField);
            dateField = (TextView) row.findViewById(R.id.dateField);
            timeField = (TextView) row.findViewById(R.id.timeField);
            statusField = (TextView) row.findViewById(R.id.statusField);
        }
    }

    @Override
    public MyRequestsHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new MyRequestsHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_requests_provider_list, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyRequestsHolder myRequestsHolder, final int position) {
        final MyRequestVO request = mData.get(position);

        // A new listener is set on every bind, so a recycled row opens the request now at this
        // position and not the one it showed before.
        myRequestsHolder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Starting full info activity with request:\n" + request);
                startRequestFullInfoActivity(request);
            }
        });

        Log.d(TAG, "Binding position " + position + " with request:\n" + request);

        // setting full name of patient
        myRequestsHolder.fullNameField.setText(
                StringUtils.withDot(StringUtils.capitalize(request.patientSalutation)) +
                " " + request.firstName + " " + request.lastName);

        // setting date
        myRequestsHolder.dateField.setText(DateUtils.maybeTomorrowString(
                DateConverter.fromHyphenToSlashMonth(request.date), mContext));

        // setting time
        myRequestsHolder.timeField.setText(request.time);

        // Only status values 0 to 4 have a label; for any other value the status view is not
        // touched at all.
        if (mStatusMap.containsKey(String.valueOf(request.status))) {
            // setting status
            int colorId;
            // Example: status 3 (completed) shares light green with status 2 (confirmed), while 0
            // is light orange, 1 dark orange and 4 light red.
            switch (request.status) {
                case 0:
                    colorId = mContext.getResources().getColor(R.color.light_orange);
                    break;
                case 1:
                    colorId = mContext.getResources().getColor(R.color.dark_orange);
                    break;
                case 2:
                case 3:
                    colorId = mContext.getResources().getColor(R.color.light_green);
                    break;
                case 4:
                    colorId = mContext.getResources().getColor(R.color.red_light);
                    break;
                default:
                    colorId = mContext.getResources().getColor(R.color.gray_menu);
            }
            myRequestsHolder.statusField.setTextColor(colorId);
            myRequestsHolder.statusField.setText(mStatusMap.get(String.valueOf(request.status)));
        }
    }
}
