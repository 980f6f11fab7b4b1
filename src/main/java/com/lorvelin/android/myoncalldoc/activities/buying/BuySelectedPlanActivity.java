/*
 * Lets the user pay for the plan held in PlanData.selectedPlan, optionally adding a provider fee
 * passed in by the registration flow and optionally applying a coupon. The total is kept in cents
 * in mCredits. Each coupon edit asks WebService to check the code, and the reply comes back
 * through handleEvent, which stores mDiscount and refreshes the amount shown. buy then either
 * opens the Stripe card form with the discount or, when the discount covers the whole total, asks
 * WebService to charge directly. A completed charge records the new plan locally, refreshes
 * patient data and opens the main patient screen.
 */
package com.lorvelin.android.myoncalldoc.activities.buying;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.LoginActivity;
import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.PlanData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.DiscountVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.StripeService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.views.DialogManager;

public class BuySelectedPlanActivity extends BaseToolbarActivity implements IObserver {

    private static final String TAG = "" + BuySelectedPlanActivity.class;

    /**
     * Intent keys are built from the class name, so callers must use these constants rather than
     * literal strings.
     */
    public static final String EXTRA_FROM_REGISTRATION = BuySelectedPlanActivity.class + "fromRegistration";
    public static final String EXTRA_PROVIDER_PRICE = BuySelectedPlanActivity.class + "providerPrice";

    private EditText mCouponField;
    private TextView mCouponCodeStatusField;
    private TextView mAmountField;

    private WebService mWebService = WebService.getInstance();

    private DiscountVO mDiscount;

    private ProgressDialog mProgressDialog;

    private boolean mFromRegistration;
    /**
     * Provider fee in cents. It stays 0 when the screen is not opened from registration or when
     * the extra is missing or unparsable, and buy checks for 0 to choose the plan-only payment
     * calls.
     */
    private int mProviderPriceCredits;
    /**
     * Total due in cents before any discount: the plan price plus the provider fee.
     */
    private int mCredits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFromRegistration = getIntent().getBooleanExtra(EXTRA_FROM_REGISTRATION, false);
        if (mFromRegistration) {
            String providerPrice = getIntent().getStringExtra(EXTRA_PROVIDER_PRICE);
            if (!TextUtils.isEmpty(providerPrice)) {
                try {
                    // The extra holds whole units, so "25" becomes 2500 cents; a value that does
                    // not parse leaves the fee at 0.
                    mProviderPriceCredits = Integer.parseInt(providerPrice) * 100;
                    Log.d(TAG, "mProviderPriceCredits: " + mProviderPriceCredits);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setTitle(R.string.cancel);
        }
        // Runs after the provider fee is known; for example, a plan price of 3500 plus a fee of
        // 2500 gives 6000.
        mCredits = Integer.valueOf(PlanData.selectedPlan.price) + mProviderPriceCredits;

        mCouponField = (EditText) findViewById(R.id.couponCodeField);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.title_payment_dialog);
        mProgressDialog.setMessage(getResources().getString(R.string.message_payment_dialog));

        mCouponCodeStatusField = (TextView) findViewById(R.id.couponCodeStatusField);

        final Activity activity=this;
        mCouponField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Each edit that leaves a non-empty code sends a fresh check request, and the answer
            // arrives later as a couponValidated or couponNotValid event. Clearing the field needs
            // no request, so the discount is dropped and the amount is reset at once.
            @Override
            public void afterTextChanged(Editable s) {
                String coupon = mCouponField.getText().toString();
                if (!coupon.isEmpty()) {
                    mWebService.checkDiscount(activity, mCouponField.getText().toString(),
                            UserVO.getMe(activity).getToken(activity));
                } else {
                    mCouponCodeStatusField.setText("");
                    mDiscount = null;
                    fillAmountField();
                }
            }
        });

        mAmountField = (TextView) findViewById(R.id.amountField);

        // Shows the undiscounted total until a coupon reply arrives.
        fillAmountField();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_buy_selected_plan;
    }

    /**
     * When coming from registration, back leads to the login screen and closes this one instead of
     * returning to the previous screen; the toolbar up button below does the same.
     */
    @Override
    public void onBackPressed() {
        if (mFromRegistration) {
            startLoginActivity();
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        // Listening for web replies is limited to the time between resume and pause, matching
        // removeObserver in onPause.
        mWebService.registerObserver(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        mWebService.removeObserver(this);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.buy_selected_plan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                if (mFromRegistration) {
                    startLoginActivity();
                    finish();
                } else {
                    super.onBackPressed();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent webEvent = (WebEvent) event;
            // A failed charge only hides the progress dialog and tells the user, leaving the
            // screen open for another try.
            if (webEvent.code.equals("chargeNotCompleted")) {
                mProgressDialog.dismiss();
                ToastUtils.show(this, getText(R.string.wrong_card_data));
            } else if (webEvent.code.equals("chargeCompleted")) {
                mProgressDialog.dismiss();
                ToastUtils.show(this, getText(R.string.charge_completed));
                DialogManager.closePaymentDialog(this);

                // Updates the cached user's plan id locally, then asks the server for fresh
                // patient info.
                if (UserVO.getMe(this) != null && UserVO.getMe(this).patient != null) {
                    UserVO.getMe(this).patient.plan = PlanData.selectedPlan.id;
                }
                mWebService.requestPatientInfoByToken(this, UserVO.getMe(this).getToken(this));
                goToMainActivity();
            } else if (webEvent.code.equals("couponValidated")) {
                // Both coupon replies set mDiscount before checkCouponValidation runs, and that
                // method may clear it again if the field has since been emptied.
                mDiscount = JSONParser.parseDiscount(webEvent.data);
                checkCouponValidation(webEvent.data);
            } else if (webEvent.code.equals("couponNotValid")) {
                mDiscount = DiscountVO.getErrorDiscount();
                checkCouponValidation(webEvent.data);
            }
        }
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    public void goToMainActivity() {
        Intent intent = new Intent(this, MainPatientActivity.class);
        // Outside registration, the main screen is asked to open its settings fragment.
        if (!mFromRegistration) {
            intent.putExtra("openSettingsFragmentExtra", true);
        }
        startActivity(intent);
    }


    private void startHomeActivity() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * There are three cases. With a discount smaller than the total, the Stripe card form opens
     * with that discount. With a discount covering the whole total, no card is needed and the
     * charge is requested directly. With no discount, the card form opens with a discount of 0. A
     * nonzero provider fee switches each call to the variant that carries the fee.
     */
    public void buy(View view) {
        if (mDiscount != null) {
            Log.d(TAG, "Discount is not null");
            float discountCent = mDiscount.getAbsoluteAmount(mCredits);
            Log.d(TAG, "discountCent: " + discountCent + " credits: " + mCredits);

            // For example, a total of 6000 with a discount of 6000 is not less, so the
            // direct-charge branch runs.
            if (discountCent < mCredits) {
                if (mProviderPriceCredits == 0) {
                    StripeService.showPlanPayment(this, PlanData.selectedPlan, mCouponField.getText().toString(), discountCent, mProgressDialog);
                } else {
                    StripeService.showPlanPayment(this, PlanData.selectedPlan, mCouponField.getText().toString(), discountCent, mProgressDialog, mProviderPriceCredits);
                }
            } else {
                // Only this branch shows the progress dialog here; the Stripe calls receive it
                // instead, and handleEvent dismisses it on either charge reply.
                mProgressDialog.show();
                if (mProviderPriceCredits == 0) {
                    mWebService.requestChargePlan(this, mCredits, mCouponField.getText().toString(),
                            UserVO.getMe(this).getToken(this), "plan");
                } else {
                    // Plan id 3 is charged as type credit, and any other plan with a fee as
                    // registration.
                    String type = PlanData.selectedPlan.id == 3 ? "credit" : "registration";
                    mWebService.requestChargePlanAndCredits(this, mCredits, mCouponField.getText().toString(),
                            UserVO.getMe(this).getToken(this), type);
                }
            }
        } else {
            Log.d(TAG, "Discount is null");
            if (mProviderPriceCredits == 0) {
                StripeService.showPlanPayment(this, PlanData.selectedPlan, mCouponField.getText().toString(), 0, mProgressDialog);
            } else {
                StripeService.showPlanPayment(this, PlanData.selectedPlan, mCouponField.getText().toString(), 0, mProgressDialog, mProviderPriceCredits);
            }
        }
    }

    /**
     * Status text is set only while the field has text, so a reply arriving after the field is
     * cleared leaves it blank and drops its discount again, as clearing did. The amount is
     * refreshed either way.
     */
    private void checkCouponValidation(String data) {
        if (!TextUtils.isEmpty(mCouponField.getText())) {
            if (mDiscount.error) {
                mCouponCodeStatusField.setText(JSONParser.parseDiscountError(data));
                mCouponCodeStatusField.setTextColor(getResources().getColor(R.color.red));
            } else {
                mCouponCodeStatusField.setText(R.string.you_are_good_to_go);
                mCouponCodeStatusField.setTextColor(getResources().getColor(R.color.light_green));
            }
        } else {
            mDiscount = null;
        }
        fillAmountField();
    }

    private void fillAmountField() {
        // Shows the plan and provider price less the discount, in whole units, e.g. 6000 cents with
        // half off shows 30.0.
        mAmountField.setText(String.format(getText(R.string.amount_credits).toString(), getPriceWithDiscount()));
    }

    /**
     * Returns whole units as a float; for example, 6000 cents with a 1500 discount gives 45.0.
     */
    private float getPriceWithDiscount() {
        float price;
        if (mDiscount == null) {
            price = mCredits / 100.0f;
        } else {
            float discountCent = mDiscount.getAbsoluteAmount(mCredits);
            price = (mCredits - discountCent) / 100.0f;
        }
        return price;
    }

}
