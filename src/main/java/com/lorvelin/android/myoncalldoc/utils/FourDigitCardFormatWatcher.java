package com.lorvelin.android.myoncalldoc.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Groups a card number in blocks of four digits separated by spaces ("4242 4242 4242 4242")
 * while it is typed.
 */
public class FourDigitCardFormatWatcher implements TextWatcher {

    // Set while afterTextChanged rewrites the text, so that edit does not re-enter it.
    private boolean mFormatting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mFormatting) {
            return;
        }
        mFormatting = true;

        StringBuilder formatted = new StringBuilder();
        int digits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                if (digits > 0 && digits % 4 == 0) {
                    formatted.append(' ');
                }
                formatted.append(c);
                digits++;
            }
        }

        if (!formatted.toString().equals(s.toString())) {
            s.replace(0, s.length(), formatted.toString());
        }

        mFormatting = false;
    }
}
