package com.lorvelin.android.myoncalldoc.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks of e-mail addresses and phone numbers typed into forms.
 */
public class ValidatorUtils {

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A phone number is valid when it holds only digits and the separators of the
     * "+_-(___) ___-____" mask of MobilePhoneTextWatcher, and 10 or 11 digits: the full mask
     * (country code plus 10 digits) or the 10 digits without the country code. A mask with
     * unfilled "_" slots is not valid.
     */
    public static boolean isValidPhone(CharSequence phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        int digits = 0;
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
            } else if (c != '+' && c != '-' && c != '(' && c != ')' && c != ' ') {
                return false;
            }
        }
        return digits == 10 || digits == 11;
    }
}
