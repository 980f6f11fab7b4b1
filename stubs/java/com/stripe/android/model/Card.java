/*
 * Stand-in for the Stripe Android SDK (com.stripe), used because the billing service behind the SDK
 * is not rebuilt here: the card data a card form gives, with the checks a card form can make. Only
 * the members the app calls.
 */
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

    private final String mNumber;
    private final Integer mExpMonth;
    private final Integer mExpYear;
    private final String mCvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        mNumber = number;
        mExpMonth = expMonth;
        mExpYear = expYear;
        mCvc = cvc;
    }

    /**
     * The number passes the Luhn check, the expiry month is not past and the CVC is 3 or 4 digits.
     */
    public boolean validateCard() {
        return isValidNumber() && isValidExpiryDate() && isValidCvc();
    }

    /** 12 to 19 digits (spaces and dashes between them allowed) that pass the Luhn check. */
    private boolean isValidNumber() {
        if (mNumber == null) {
            return false;
        }
        String digits = mNumber.replaceAll("[\\s-]", "");
        if (!digits.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /** A month 1-12 of this month or later; a two-digit year counts from 2000. */
    private boolean isValidExpiryDate() {
        if (mExpMonth == null || mExpYear == null || mExpMonth < 1 || mExpMonth > 12) {
            return false;
        }
        int year = mExpYear < 100 ? 2000 + mExpYear : mExpYear;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        return year > thisYear || (year == thisYear && mExpMonth >= thisMonth);
    }

    private boolean isValidCvc() {
        return mCvc != null && mCvc.trim().matches("[0-9]{3,4}");
    }
}
