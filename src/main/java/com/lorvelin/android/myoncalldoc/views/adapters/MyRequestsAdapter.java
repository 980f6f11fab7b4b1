/*
 * Lists a patient's consultation requests with the provider's avatar, name, date and time and a
 * coloured status label. A confirmed request that is about to begin can be started from its row.
 * Status codes 0 to 4 are mapped to localized labels once, in the constructor. Binding colours the
 * label by code and swaps it for a start button when isSessionComingSoon reports the session is
 * near. Starting a call goes through onCall, which checks the price, then call, which sets the
 * shared CallsData.current and opens CallActivity with the provider's name as extras. Tapping
 * elsewhere on the row opens the provider's profile.
 */
package com.lorvelin.android.myoncalldoc.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.CallActivity;
import com.lorvelin.android.myoncalldoc.activities.ProviderProfileActivity;
import com.lorvelin.android.myoncalldoc.activities.buying.BuyConsultationCreditsActivity;
import com.lorvelin.android.myoncalldoc.fragments.utils.DateConverter;
import com.lorvelin.android.myoncalldoc.model.data.CallsData;
import com.lorvelin.android.myoncalldoc.model.vo.CallVO;
import com.lorvelin.android.myoncalldoc.model.vo.MyRequestVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.Chronology;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.chrono.GJChronology;

public class MyRequestsAdapter extends AbstractDataAdapter<MyRequestVO, MyRequestsAdapter.MyRequestsHolder> {

    private static final String TAG = "" + MyRequestsAdapter.class;

    /**
     * The keys are status codes stored as strings, so every lookup converts the int status with
     * String.valueOf.
     */
    private HashMap<String, String> mStatusMap = new HashMap<>();

    static class MyRequestsHolder extends RecyclerView.ViewHolder {

        private final View row;
        private final ImageView avatarView;
        private final TextView fullNameField;
        private final TextView dateField;
        private final TextView timeField;
        private final TextView statusField;
        private final Button startButton;

        public MyRequestsHolder(View itemView) {
            super(itemView);
            row = itemView;
            avatarView = (ImageView) row.findViewById(R.id.avatarView);
            fullNameField = (TextView) row.findViewById(R.id.fullNameField);
            dateField = (TextView) row.findViewById(R.id.dateField);
            timeField = (TextView) row.findViewById(R.id.timeField);
            statusField = (TextView) row.findViewById(R.id.statusField);
            startButton = (Button) row.findViewById(R.id.startButton);
        }
    }

    public MyRequestsAdapter(Context context, List<MyRequestVO> data) {
        super(context, data);
        // The labels are read from resources once here, so they follow the locale that is current
        // when the adapter is constructed.
        mStatusMap.put("0", mContext.getText(R.string.pending).toString());
        mStatusMap.put("1", mContext.getText(R.string.declined).toString());
        mStatusMap.put("2", mContext.getText(R.string.confirmed).toString());
        mStatusMap.put("3", mContext.getText(R.string.completed).toString());
        mStatusMap.put("4", mContext.getText(R.string.cancelled).toString());
    }

    @Override
    public MyRequestsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_requests_list, parent, false);
        return new MyRequestsHolder(v);
    }

    @Override
    public void onBindViewHolder(MyRequestsHolder myRequestsHolder, int i) {
        final MyRequestVO request = mData.get(i);
        myRequestsHolder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProviderInfoActivity(request.providerId);
            }
        });
        if (request.photoURL != null) {
            mWebService.loadImageToImageView((Activity) mContext, request.photoURL, myRequestsHolder.avatarView);
        } else {
            myRequestsHolder.avatarView.setImageResource(R.drawable.default_doctor_avatar);
        }
        myRequestsHolder.fullNameField.setText(StringUtils.withDot(StringUtils.capitalize(request.providerSalutation)) + " " + request.firstName + " " + request.lastName);
        myRequestsHolder.dateField.setText(DateUtils.maybeTomorrowString(DateConverter.fromHyphenToSlashMonth(request.date), mContext));
        myRequestsHolder.timeField.setText(request.time);
        // Only codes 0 to 4 have labels. For any other code, this bind leaves the status text, its
        // colour and visibility, and the start button untouched.
        if (mStatusMap.containsKey(String.valueOf(request.status))) {
            int color;
            // 0 pending, 1 declined, 2 confirmed, 3 completed, 4 cancelled
            switch (request.status) {
                case 0:
                    color = mContext.getResources().getColor(R.color.light_orange);
                    break;
                case 1:
                    color = mContext.getResources().getColor(R.color.dark_orange);
                    break;
                case 2:
                    color = mContext.getResources().getColor(R.color.light_green);
                    break;
                case 3:
                    color = mContext.getResources().getColor(R.color.light_green);
                    break;
                case 4:
                    color = mContext.getResources().getColor(R.color.red);
                    break;
                default:
                    color = mContext.getResources().getColor(R.color.gray_menu);
            }
            myRequestsHolder.statusField.setTextColor(color);
            myRequestsHolder.statusField.setText(mStatusMap.get(String.valueOf(request.status)));

            // Example: a confirmed request (status 2) that starts in 10 minutes shows the start
            // button instead of the label. The same request 40 minutes after its start shows the
            // label again.
            if (request.status == 2 && isSessionComingSoon(request)) {
                myRequestsHolder.statusField.setVisibility(View.GONE);
                myRequestsHolder.startButton.setVisibility(View.VISIBLE);
                myRequestsHolder.startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCall(request);
                    }
                });
            } else {
                myRequestsHolder.statusField.setVisibility(View.VISIBLE);
                myRequestsHolder.startButton.setVisibility(View.GONE);
            }
        }
    }

    private void startProviderInfoActivity(String providerId) {
        Intent i = new Intent(mContext, ProviderProfileActivity.class);
        i.putExtra("com.lorvelin.android.myoncalldoc.activities.ProviderProfileActivity", providerId);
        mContext.startActivity(i);
    }

    /**
     * Listener for Call button click. Creates new call and starts call activity.
     */
    public void onCall(MyRequestVO request) {
        // A request without a price is not started; a toast reporting a wrong server response is
        // shown instead.
        if (request.price == null) {
            ToastUtils.show(mContext, mContext.getText(R.string.wrong_server_response));
        } else {
            call(request);
        }
    }

    private void call(MyRequestVO request) {
        // A new CallVO replaces whatever call the shared holder had. Only its chatId is filled,
        // with the request id.
        CallsData.current = new CallVO();
        CallsData.current.chatId = request.id;

        final Intent i = new Intent(mContext, CallActivity.class);
        i.putExtra("fromActivityExtra", "fromMyRequests");
        // The full name is built the same way as in the row, and the salutation and last name are
        // also passed separately.
        i.putExtra("providerFullName",
                StringUtils.withDot(StringUtils.capitalize(request.providerSalutation)) + " " + request.firstName + " " + request.lastName
        );
        i.putExtra("providerSalutation",
                StringUtils.withDot(StringUtils.capitalize(request.providerSalutation))
        );
        i.putExtra("providerLastName",
                request.lastName
        );
        mContext.startActivity(i);
    }

    private void startBuyConsultationActivity() {
        Intent i = new Intent(mContext, BuyConsultationCreditsActivity.class);
        mContext.startActivity(i);
    }

    /**
     * Returns true when the request's start is at most 15 minutes ahead or at most 30 minutes
     * past, measured in the patient's time zone. Any parsing or lookup failure gives false.
     */
    private boolean isSessionComingSoon(MyRequestVO request) {
        boolean result;

        // Keeps the time up to and including the first "M", so a time such as "10:00 AM - 10:30
        // AM" becomes "10:00 AM". With no "M" the slice is empty, parsing fails, and the catch
        // returns false.
        String dateString = request.date + " " + request.time.substring(0, request.time.indexOf("M") + 1);
        Log.d(TAG, "dateString: " + dateString);
        try {
            // Expects year-month-day, then a 12-hour time and an AM/PM marker. The US locale makes
            // the parser expect the English marker text.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.US);


            Date startDate = df.parse(dateString);
            UserVO.getMe(mContext);
            // The zone comes from the patient's stored timezone key. An unrecognized key or a
            // missing patient throws and ends in the catch with false.
            DateTimeZone tz = DateTimeZone.forID(UserVO.patient.timezone.key);
            Chronology iso = GJChronology.getInstance(tz);
            DateTime dt1 = new DateTime(iso);
            // The parsed wall-clock fields are kept but placed in the patient's zone, so 10:00
            // means 10:00 there whatever the device's own zone is.
            DateTime dt2 = new DateTime(startDate).withZoneRetainFields(tz);

            // The duration is start minus now, so it is positive while the session lies ahead.
            // getStandardMinutes truncates toward zero.
            Duration d = new Duration(dt1, dt2);
            Log.d(TAG, "Current date time: " + dt1 + " request date time: " + dt2);

            long diffMinutes = d.getStandardMinutes();
            Log.d(TAG, "Difference in minutes: " + diffMinutes);

            // Start 10:00, now 9:50: the difference is 10, giving true. Now 10:20: -20, giving
            // true. Now 10:40: -40, giving false. Now 9:40: 20, giving false.
            result =
                    ((0 <= diffMinutes) && (diffMinutes <= 15))
                            || ((diffMinutes <= 0) && (-diffMinutes <= 30));
        } catch (Exception e) {
            Log.e(TAG, "Exception while checking if session is coming soon.");
            result = false;
            e.printStackTrace();
        }

        return result;
    }

}
