/*
 * Shows one past call from a CallHistoryVO passed as a parcelable extra under EXTRA_MESSAGE.
 * onCreate binds the views in getLayout before it reads the extra and fills the views in
 * fillLayoutWithData, which needs both. Tapping the provider's name opens ProviderProfileActivity
 * with the call's provider id.
 */
package com.lorvelin.android.myoncalldoc.activities.patient;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.ProviderProfileActivity;
import com.lorvelin.android.myoncalldoc.fragments.utils.DateConverter;
import com.lorvelin.android.myoncalldoc.model.vo.CallHistoryVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.DateUtils;
import com.lorvelin.android.myoncalldoc.utils.StringUtils;

public class CallHistoryInfoActivity extends BaseToolbarActivity {

    /**
     * Key under which callers put the CallHistoryVO parcelable.
     */
    public final static String EXTRA_MESSAGE = "com.lorvelin.android.myoncalldoc.activities.info.CallHistoryInfoActivity";

    private TextView mFullNameField;
    private TextView mDateField;
    private TextView mTimeField;
    private TextView mDurationField;
    private RatingBar mRatingBar;
    private ImageView mAvatarView;
    private TextView mRatingTextField;
    private CallHistoryVO mCallHistoryVO;
    private WebService mWebService = WebService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayout();
        Intent intent = getIntent();
        // fillLayoutWithData dereferences this record directly.
        mCallHistoryVO = intent.getParcelableExtra(CallHistoryInfoActivity.EXTRA_MESSAGE);

        fillLayoutWithData();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_patient_call_history_info;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The toolbar's home arrow acts as the back button.
            case android.R.id.home:
                super.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void getLayout() {
        mAvatarView = (ImageView) findViewById(R.id.avatarView);

        mFullNameField = (TextView) findViewById(R.id.fullNameField);
        // The name is the link to the provider's profile.
        mFullNameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProviderInfoActivity();
            }
        });

        mDateField = (TextView) findViewById(R.id.dateField);
        mTimeField = (TextView) findViewById(R.id.timeField);
        mDurationField = (TextView) findViewById(R.id.callDurationField);
        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
        mRatingTextField = (TextView) findViewById(R.id.ratingTextField);
    }

    private void startProviderInfoActivity() {
        Intent intent = new Intent(this, ProviderProfileActivity.class);
        // The provider id goes under a literal key built from ProviderProfileActivity's full name.
        intent.putExtra("com.lorvelin.android.myoncalldoc.activities.ProviderProfileActivity",
                mCallHistoryVO.providerId);
        startActivity(intent);
    }

    private void fillLayoutWithData() {
        // The web service loads the image at the record's photo URL into mAvatarView.
        mWebService.loadImageToImageView(this, mCallHistoryVO.photoURL, mAvatarView);
        // StringUtils capitalizes the salutation and adds a dot, and the result is joined with the
        // first and last names by single spaces.
        mFullNameField.setText(StringUtils.withDot(StringUtils.capitalize(mCallHistoryVO.providerSalutation)) +
                " " + mCallHistoryVO.firstName +
                " " +
                mCallHistoryVO.lastName);
        // The stored date goes through DateConverter.slashSwapMonthDay and then
        // DateUtils.maybeTomorrowString before display.
        mDateField.setText(
                DateUtils.maybeTomorrowString(
                        DateConverter.slashSwapMonthDay(mCallHistoryVO.date),
                        this)
        );
        mTimeField.setText(mCallHistoryVO.time);
        mDurationField.setText(mCallHistoryVO.duration);
        // The rating is set on the bar as a number, and ratingText shows beside it as text.
        mRatingBar.setRating(mCallHistoryVO.rating);
        mRatingTextField.setText(mCallHistoryVO.ratingText);
    }
}
