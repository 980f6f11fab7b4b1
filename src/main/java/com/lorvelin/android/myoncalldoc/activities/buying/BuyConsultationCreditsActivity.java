/*
 * Lets the user pick a provider type, optionally apply a coupon, and pay for consultation credits.
 * Payment goes through StripeService, or straight to the server when the coupon covers the whole
 * price. Setup is a chain: onCreate asks for the price list, the providerTypesPriceList event
 * stores it and requests the type names, and that callback fills the spinner and enables the buy
 * button. Choosing a type sets mSelectedType and mCredits, and both coupon edits and type choices
 * send checkDiscount. The couponValidated and couponNotValid replies set mDiscount, which
 * getPriceWithDiscount and pay read. A completed charge requests fresh patient info, and when it
 * arrives the payment UI closes and the activity finishes.
 */
package com.lorvelin.android.myoncalldoc.activities.buying;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.RegistrationData;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.DiscountVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.StripeService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ArrayUtils;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.views.DialogManager;
import com.lorvelin.android.myoncalldoc.views.NoDefaultSpinner;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BuyConsultationCreditsActivity extends BaseToolbarActivity implements IObserver {
    private static final String TAG = "" + BuyConsultationCreditsActivity.class;
    private TextView mAmountField;
    private TextView mNoProvidersErrorView;
    private Button mBuyConsultationButton;
    private EditText mCouponField;
    private TextView mCouponCodeStatusField;
    private NoDefaultSpinner mProviderTypeSpinner;
    private LinearLayout mProviderTypeSpinnerLayout;
    private Drawable mProviderOriginalBackground;
    /**
     * Tracks registration so that onResume, which runs right after onCreate has already
     * registered, does not subscribe a second time.
     */
    private boolean mObserverRegistered;

    private ProgressDialog mProgressDialog;

    /**
     * Maps provider type id to display name, ordered by the numeric value of the id, so "2" sorts
     * before "10". A key that is not an integer string makes the comparator throw
     * NumberFormatException on insertion.
     */
    private Map<String, String> mProviderTypesMap = new TreeMap<>(new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            int key1 = Integer.valueOf(lhs);
            int key2 = Integer.valueOf(rhs);
            return Integer.valueOf(key1).compareTo(key2);
        }
    });

    /**
     * Maps provider type id to a price string parsed from the price list; a price of "0" keeps
     * that type out of the spinner.
     */
    private Map<String, String> mProviderTypesPriceMap = new HashMap<>();

    private WebService mWebService = WebService.getInstance();
    private RegistrationData mRegData = RegistrationData.getInstance();
    /**
     * Price of the selected type, parsed from mProviderTypesPriceMap; pay and getPriceWithDiscount
     * work with it multiplied by 100.
     */
    private float mCredits;

    /**
     * -1 means no provider type has been chosen yet; pay and checkCouponValidation both test for
     * it.
     */
    private int mSelectedType = -1;
    /**
     * Null when no coupon is entered; otherwise holds the parsed discount, or the error discount
     * for an invalid code.
     */
    private DiscountVO mDiscount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebService.registerObserver(this);
        mObserverRegistered = true;

        mAmountField = (TextView) findViewById(R.id.amountField);
        fillAmountField();

        mProviderTypeSpinnerLayout =
                (LinearLayout) findViewById(R.id.providerTypesSpinnerRoot);
        mProviderTypeSpinner = (NoDefaultSpinner)
                findViewById(R.id.providerTypesSpinner);
        mProviderTypeSpinner.setOnItemSelectedListener(createSpinnerListener());
        mNoProvidersErrorView = (TextView) findViewById(R.id.noProvidersErrorView);
        // Kept so pay can restore the layout's normal look after it has shown the red error
        // border.
        mProviderOriginalBackground = mProviderTypeSpinnerLayout.getBackground();

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.title_payment_dialog);
        mProgressDialog.setMessage(getResources().getString(R.string.message_payment_dialog));

        mBuyConsultationButton = (Button) findViewById(R.id.buyConsultationButton);
        mBuyConsultationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });

        mRegData.init();
        mCouponField = (EditText) findViewById(R.id.couponCodeField);
        final Activity activity = this;
        // Every edit that leaves a non-empty code sends a new discount check; clearing the field
        // drops the discount and shows the full amount again.
        mCouponField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = mCouponField.getText().toString();
                if (!code.isEmpty()) {
                    mWebService.checkDiscount(activity, mCouponField.getText().toString(),
                            UserVO.getMe(activity).getToken(activity));
                } else {
                    mCouponCodeStatusField.setText("");
                    mDiscount = null;
                    fillAmountField();
                }
            }
        });

        mCouponCodeStatusField = (TextView) findViewById(R.id.couponCodeStatusField);
        // Starts the setup chain that continues in handleEvent under providerTypesPriceList.
        mWebService.requestProviderTypesPriceList(this);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_buy_consultation_credits;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_buy_consultation_credits, menu);
        return true;
    }

    @Override
    public void onPause() {
        mWebService.removeObserver(this);
        mObserverRegistered = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Skips registering again when onCreate already did so just before this first onResume.
        if (!mObserverRegistered) {
            mWebService.registerObserver(this);
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean consumed = true;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof WebEvent) {
            WebEvent e = (WebEvent) event;
            switch (e.code) {
                case "chargeNotCompleted":
                    ToastUtils.show(this, getResources().getText(R.string.wrong_card_data));
                    mProgressDialog.dismiss();
                    break;
                // A successful charge does not close the screen here: patient info is reloaded
                // first, and the patientInfoReceived case finishes the activity.
                case "chargeCompleted":
                    mWebService.requestPatientInfoByToken(
                            this, UserVO.getMe(this).getToken(this));
                    break;
                case "providerTypesPriceList":
                    // Rebuilds the price map from scratch, then fetches the type names; the
                    // spinner is filled only once both maps are known.
                    mProviderTypesPriceMap.clear();
                    JSONParser.parseProviderTypesPriceList(e.data, mProviderTypesPriceMap);
                    mWebService.requestProviderTypesListByToken(
                            UserVO.getMe(this).getToken(this),
                            new Callback<Map<String, String>>() {

                                @Override
                                public void success(Map<String, String> result,
                                                    Response response) {
                                    mProviderTypesMap.clear();
                                    mProviderTypesMap.putAll(result);
                                    setSpinnerContent();
                                    mBuyConsultationButton.setEnabled(true);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // Without type names there is nothing to buy, so the button
                                    // stays disabled and an error view replaces the spinner.
                                    mBuyConsultationButton.setEnabled(false);
                                    mProviderTypeSpinner.setVisibility(View.GONE);
                                    mNoProvidersErrorView.setVisibility(View.VISIBLE);
                                }
                            });
                    break;
                case "couponValidated":
                    mDiscount = JSONParser.parseDiscount(e.data);
                    checkCouponValidation(e.data);
                    break;
                case "couponNotValid":
                    // An invalid code still sets a non-null discount, marked as an error, so
                    // checkCouponValidation can show the server's error text.
                    mDiscount = DiscountVO.getErrorDiscount();
                    checkCouponValidation(e.data);
                    break;
                case "patientInfoReceived":
                    // Last step after a completed charge: updates the patient from the reply,
                    // confirms the purchase, closes the payment dialog and leaves the screen.
                    mProgressDialog.dismiss();
                    UserVO.getMe(this).patient = JSONParser.parsePatientInfo(
                            e.data, UserVO.getMe(this).patient);
                    ToastUtils.show(this, getResources().getText(R.string.charge_completed));
                    DialogManager.closePaymentDialog(this);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Until a type is chosen, this only marks the spinner red. value is the price times 100; for
     * example, credits of 25.0 give 2500, and a price of 0 sends nothing. With a coupon, the
     * discount amount from getAbsoluteAmount decides the path: below 2500, the Stripe payment is
     * shown with that amount; at 2500 or above, the server is charged directly without card entry.
     * Without a coupon, Stripe is shown with a discount of 0.
     */
    private void pay() {
        if (mSelectedType == -1) {
            mProviderTypeSpinnerLayout.setBackgroundResource(R.drawable.rect_red_border);
        } else {
            mProviderTypeSpinnerLayout.setBackground(mProviderOriginalBackground);
            float value = mCredits * 100;
            if (value != 0) {
                if (mDiscount != null) {
                    float price  = mDiscount.getAbsoluteAmount(value);
                    if (price < value) {
                        StripeService.showConsultationPayment(this, value,
                                mCouponField.getText().toString(), price, mProgressDialog);
                    } else {
                        mProgressDialog.show();
                        mWebService.requestCharge(this, (int)value,
                                mCouponField.getText().toString(),
                                UserVO.getMe(this).getToken(this));
                    }
                } else {
                    StripeService.showConsultationPayment(this, value,
                            mCouponField.getText().toString(), 0, mProgressDialog);
                }
            }
        }
    }

    /**
     * Runs on each coupon reply. Status text is set only when a type is selected. If the
     * discounted price is zero or below and the type has a price, the charge is requested at once,
     * so a full-value coupon pays without the buy button being pressed. An empty field at this
     * point resets the discount, covering a reply that arrives after the field was cleared.
     */
    private void checkCouponValidation(String couponData) {
        if (mCouponField.getText().length() > 0) {
            if (mSelectedType != -1) {
                if (mDiscount.error) {
                    mCouponCodeStatusField.setText(JSONParser.parseDiscountError(couponData));
                    mCouponCodeStatusField.setTextColor(getResources().getColor(R.color.red));
                } else {
                    mCouponCodeStatusField.setText(R.string.you_are_good_to_go);
                    mCouponCodeStatusField.setTextColor(getResources().getColor(R.color.light_green));
                }
                if (getPriceWithDiscount() <= 0 && mCredits != 0) {
                    float value = mCredits * 100;
                    mProgressDialog.show();
                    mWebService.requestCharge(this, (int) value,
                            mCouponField.getText().toString(),
                            UserVO.getMe(this).getToken(this));
                }
            }
        } else {
            mDiscount = null;
        }
        fillAmountField();
    }

    /**
     * Maps the chosen name back to its id through the type map. Only if that id has a price does
     * it re-check the coupon for the new type and update mCredits.
     */
    private void setSelectedProviderTypeFromSpinner() {
        String value = mProviderTypeSpinner.getSelectedItem().toString();
        if (mProviderTypesMap.containsValue(value)) {
            String key = ArrayUtils.getKeyByValue(mProviderTypesMap, value);
            mSelectedType = Integer.parseInt(key);
            if (mProviderTypesPriceMap.containsKey(key)) {
                String code = mCouponField.getText().toString();
                if (!code.isEmpty()) {
                    mWebService.checkDiscount(this, mCouponField.getText().toString(),
                            UserVO.getMe(this).getToken(this));
                } else {
                    mCouponCodeStatusField.setText("");
                    mDiscount = null;
                    fillAmountField();
                }
                // Set after checkDiscount is sent; that reply arrives later through handleEvent,
                // so it already sees the new price. The refresh below replaces any amount shown
                // with the old price.
                mCredits = Float.valueOf(mProviderTypesPriceMap.get(key));
                fillAmountField();
            }
        }
    }

    /**
     * Lists the names of types that have a nonzero price and a known name. Entries are visited in
     * the HashMap's iteration order, so the numeric ordering of mProviderTypesMap does not decide
     * the spinner order.
     */
    private void setSpinnerContent() {
        List<String> types = new LinkedList<>();
        for (Map.Entry<String, String> entry : mProviderTypesPriceMap.entrySet()) {
            if (!entry.getValue().equals("0") && mProviderTypesMap.containsKey(entry.getKey())) {
                types.add(mProviderTypesMap.get(entry.getKey()));
            }
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, types);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mProviderTypeSpinner.setAdapter(spinnerAdapter);
    }

    private void fillAmountField() {
        // A discounted price of zero or below is displayed as 0.
        if (getPriceWithDiscount() > 0) {
            mAmountField.setText(
                    String.format(getText(R.string.amount_credits).toString(),
                            getPriceWithDiscount()));
        } else {
            mAmountField.setText(
                    String.format(getText(R.string.amount_credits).toString(), 0));
        }
    }

    /**
     * Returns the price after discount, in the same units as mCredits, computing in hundredths:
     * credits of 25 and a discount amount of 500 give (2500 - 500) / 100 = 20.0. The result goes
     * negative when the discount exceeds the price.
     */
    private float getPriceWithDiscount() {
        if (mDiscount == null) {
            return mCredits;
        } else {
            return (mCredits * 100 - mDiscount.getAbsoluteAmount(mCredits * 100)) / 100f;
        }
    }

    private AdapterView.OnItemSelectedListener createSpinnerListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection goes through setSelectedProviderTypeFromSpinner, which reads the
                // selected item from the spinner rather than using the position.
                setSelectedProviderTypeFromSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        };
    }
}
