/*
 * Compound view that scores a password from 0 to 4 and shows a matching label. setPassword stores
 * the text, recomputes the score with getStrength and refreshes the label through
 * setStrengthField; isValid then reports whether the score is above zero.
 */
package com.lorvelin.android.myoncalldoc.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;

public class PasswordStrengthView extends LinearLayout {

    private static final int TOO_SHORT = 0;
    private static final int WEAK = 1;
    private static final int MEDIUM = 2;
    private static final int GOOD = 3;
    private static final int STRONG = 4;

    private TextView mStrengthField;
    private String mPassword;
    private int mStrength = 0;

    public PasswordStrengthView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this LinearLayout, and
        // the findViewById call below can reach the label.
        inflater.inflate(R.layout.password_strength_view, this, true);

        mStrengthField = (TextView) findViewById(R.id.passwordStrengthField);
        // mStrength starts at 0, so the label reads too short until setPassword is called.
        setStrengthField();
    }

    public boolean isValid() {
        // A score of 1 (weak) or more counts as valid. Null, fewer than 3 characters, or 3 to 5
        // characters with no upper-case letter and no digit/non-digit mix (such as abcd) all score
        // 0.
        return mStrength > 0;
    }

    public void setPassword(String password) {
        this.mPassword = password;
        mStrength = getStrength();
        setStrengthField();
    }

    // One point each for length > 5, length > 8, an upper-case letter and a mix of digits and non-digits.
    private int getStrength() {
        int retval = 0;
        if (mPassword != null) {
            int n = mPassword.length();
            if (n < 3) {
                retval = 0;
            } else {
                if (n > 5) {
                    retval++;
                }
                if (n > 8) {
                    retval++;
                }
                // The text changes under toLowerCase only if it holds a character with a
                // lower-case form, such as an upper-case letter; the default locale is used.
                if (!mPassword.toLowerCase().equals(mPassword)) {
                    retval++;
                }
                int nd = getNumberDigits(mPassword);
                // Example: Abc12345 has 8 characters (one point for more than 5), an upper-case A
                // (two points) and 5 digits among 8 characters (three points), which gives GOOD.
                if (nd > 0 && nd != mPassword.length()) {
                    retval++;
                }
                if (retval > STRONG) {
                    retval = STRONG;
                }
            }
        }
        return retval;
    }

    private void setStrengthField() {
        String str;
        switch (mStrength) {
            case TOO_SHORT:
                str = getResources().getString(R.string.password_too_short);
                break;
            case WEAK:
                str = getResources().getString(R.string.password_weak);
                break;
            case MEDIUM:
                str = getResources().getString(R.string.password_medium);
                break;
            case GOOD:
                str = getResources().getString(R.string.password_good);
                break;
            case STRONG:
                str = getResources().getString(R.string.password_strong);
                break;
            default:
                str = getResources().getString(R.string.password_too_short);
        }
        mStrengthField.setText(str);
    }

    private int getNumberDigits(String s) {
        int digits = 0;
        if (s != null && s.length() != 0) {
            int tokens = s.length();
            for (int i = 0; i < tokens; ++i) {
                // Character.isDigit counts any Unicode decimal digit, not only 0 to 9.
                if (Character.isDigit(s.charAt(i))) {
                    ++digits;
                }
            }
        }
        return digits;
    }
}
