/*
 * Collects card details and starts a payment through StripeService. The factories set the amounts,
 * the coupon code and a caller-owned progress dialog on fields; the longer factory also sets a
 * provider price. onCreateView shows the total on the pay button and attaches formatting watchers
 * to the card number and expiry fields. buy splits the expiry into month and year, shows the
 * progress dialog and hands the card data and amounts to StripeService.buy.
 */
package com.lorvelin.android.myoncalldoc.fragments.patient;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.services.StripeService;
import com.lorvelin.android.myoncalldoc.utils.FourDigitCardFormatWatcher;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;

public class PaymentDialogFragment extends DialogFragment
{
    private float mCredits;
    private String mCouponCode;
    private float mDiscount;
    /**
     * Stays 0 when the four-argument newInstance is used, so it then adds nothing to the total.
     */
    private int mProviderPrice;

    private EditText mCardNumberField;
    private EditText mExpirationDateField;
    private EditText mCvcField;

    private ProgressDialog mProgressDialog;

    /**
     * Concatenating the Class object gives "class " followed by the fully qualified class name.
     */
    private static final String TAG = "" + PaymentDialogFragment.class ;

    public static PaymentDialogFragment newInstance(float credits, String couponCode, float discount,  ProgressDialog progressDialog)
    {
        PaymentDialogFragment paymentDF = new PaymentDialogFragment();
        paymentDF.setCredits(credits);
        paymentDF.setCouponCode(couponCode);
        paymentDF.setDiscount(discount);
        paymentDF.setProgressDialog(progressDialog);
        return paymentDF;
    }

    public static PaymentDialogFragment newInstance(float credits, String couponCode, float discount,  ProgressDialog progressDialog, int providerPrice)
    {
        PaymentDialogFragment paymentDF = new PaymentDialogFragment();
        paymentDF.setCredits(credits);
        paymentDF.setCouponCode(couponCode);
        paymentDF.setDiscount(discount);
        paymentDF.setProgressDialog(progressDialog);
        paymentDF.setProviderPrice(providerPrice);
        return paymentDF;
    }

    public void setProgressDialog(ProgressDialog progressDialog)
    {
        mProgressDialog = progressDialog;
    }

    public void setCredits(float credits)
    {
        mCredits = credits;
    }

    public void setCouponCode(String couponCode) {mCouponCode = couponCode;}

    public void setDiscount(float discount)
    {
        mDiscount = discount;
    }

    public void setProviderPrice(int providerPrice) {mProviderPrice = providerPrice;}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = inflater.inflate(R.layout.fragment_dialog_payment, container, false);

        Button buyButton = (Button) view.findViewById(R.id.buyButton);

        // The amounts are treated as hundredths. Credits 2000, price 500 and discount 300 give
        // 2200 / 100, which is shown as "22.0", because String.valueOf on a float keeps one
        // decimal, not two.
        String priceInDollars = String.valueOf((mCredits + mProviderPrice - mDiscount)/100.0f);
        // The resource string is used as a format pattern, with the dollar text as its argument.
        buyButton.setText(String.format(getText(R.string.pay_$).toString(), priceInDollars));
         buyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                buy();
            }
        });

        mCardNumberField = (EditText) view.findViewById(R.id.cardNumberField);
        mCardNumberField.addTextChangedListener(new FourDigitCardFormatWatcher());

        mExpirationDateField = (EditText) view.findViewById(R.id.expirationDateField);

        // This watcher keeps a reference to the same field, because it rewrites that field's text.
        mExpirationDateField.addTextChangedListener(new ExpirationDateWatcher(mExpirationDateField));

        mCvcField = (EditText) view.findViewById(R.id.cvcField);

        return view;
    }

    /**
     * Keeps the expiry field in the form MM/YY, filling positions that have no digit yet with
     * letters from the MMYY mask and placing the cursor after the last real digit.
     */
    private class ExpirationDateWatcher implements TextWatcher
    {
        private final EditText mEditText;
        /**
         * The text this watcher last wrote; an incoming text equal to it is ignored.
         */
        private String current = "";
        private static final String maskString = "MMYY";

        public ExpirationDateWatcher(
                                        EditText editText)
        {
            super();
            mEditText = editText;
        }

        @Override
        public void afterTextChanged(Editable s)
        {


        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after)
        {
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count)
        {

            Log.d(TAG, "onTextChanged s: "+s + " start: " + start + " before: "+ before + " count: "+ count);
            // Removing the listener before setText stops the watcher from re-entering itself on
            // its own change; it is added back at the end.
            mEditText.removeTextChangedListener(this);

            if (!s.toString().equals(current))
            {
                // Keeps digits and dots only, which also strips the slash and any mask letters.
                String unformattedString = s.toString().replaceAll("[^\\d.]", "");
                String cleanC = current.replaceAll("[^\\d.]", "");
                int cl = unformattedString.length();

                // Cursor position, shifted past the inserted separator
                int sel = cl;
                // Adds one position for each full pair of digits, up to two pairs. Two digits give
                // a cursor of 3, just after "12/"; four digits give 6, which is later clamped to
                // 5.
                for (int i = 2; i <= cl && i < 6; i += 2) {
                    sel++;
                }

                // If only a separator or mask letter was deleted, the digits are unchanged and the
                // cursor moves back one. Deleting the slash from "12/YY" puts the cursor at 2.
                if (unformattedString.equals(cleanC))
                    sel--;

                // Pad missing digits with the MMYY mask
                if (unformattedString.length() < 4) {
                    // Pads with the mask's remaining letters: "1" becomes "1MYY", and that is
                    // shown as "1M/YY".
                    unformattedString = unformattedString + maskString.substring(unformattedString.length());
                }

                // Digits beyond the fourth are dropped: "12345" becomes "12/34".
                unformattedString = String.format("%s/%s", unformattedString.substring(0, 2),
                        unformattedString.substring(2, 4));

                // An empty field with unchanged digits gives -1, which is raised to 0 here.
                if (sel < 0)
                    sel = 0;
                current = unformattedString;
                mEditText.setText(current);
                // The cursor is capped at the text length, which is 5 after formatting.
                mEditText.setSelection(sel < current.length() ? sel : current.length());
            }

            mEditText.addTextChangedListener(this);
        }
    }

    private void buy()
    {
        String cardNumber = mCardNumberField.getText().toString();
        // An empty or slash-less field gives one part and fails the length check. Leftover mask
        // letters such as "1M/YY" fail later, in Integer.valueOf.
        String[] date = mExpirationDateField.getText().toString().split("/");

        if (date.length != 2)
        {
            ToastUtils.show(getActivity(), getText(R.string.wrong_card_data));
        } else {
            int month;
            int year;
            try {
                month = Integer.valueOf(date[0]);
                year = Integer.valueOf(date[1]);
            } catch (NumberFormatException e) {
                ToastUtils.show(getActivity(), getText(R.string.wrong_card_data));
                return;
            }

            String cvc = mCvcField.getText().toString();

            // The progress dialog comes from the caller and is not dismissed anywhere in this
            // class.
            mProgressDialog.show();

            Log.d(TAG, "Calling method buy on stripe service, credits: "+mCredits + " providerPrice: "+mProviderPrice);

            // The cast drops any fraction of the credits, so 1999.9 becomes 1999. The discount is
            // not passed here; the coupon code is passed instead.
            StripeService.buy(getActivity(), cardNumber, month, year, cvc, (int)mCredits, mCouponCode, mProviderPrice);
        }
    }
}
