/*
 * Keeps an EditText in the fixed mask +_-(___) ___-____ by rebuilding the text from its digits
 * after every edit and then placing the cursor. afterTextChanged detaches the watcher, gets the
 * new string from formatText, sets it together with a selection from getSelection, and attaches
 * the watcher again. formatText compares the edit with the previous masked string and digit list,
 * and records the kind of edit in mNumberChanged, mBackwards and mIndexBackwards. getSelection
 * reads that state, so formatText must run first. compareStrings identifies a deleted mask
 * character, and fillWithDigits writes up to eleven digits into the mask.
 */
package com.lorvelin.android.myoncalldoc.views.forms;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.LinkedList;
import java.util.List;

public class MobilePhoneTextWatcher implements TextWatcher {
    /**
     * In this mask, index 0 is the plus sign, 2 and 12 are hyphens, 3 and 7 are the brackets and 8
     * is a space; digit slots sit at 1, 4 to 6, 9 to 11 and 13 to 16, giving seventeen characters.
     */
    private static final String patternString = "+_-(___) ___-____";
    private EditText mEditText;
    private String mLastString;
    private boolean mNumberChanged;
    private boolean mBackwards;
    private List<Character> mLastDigits = new LinkedList<>();
    private int mIndexBackwards;

    /**
     * Codes for a deleted mask character; they lie above the digit positions 0 to 11, so
     * getSelection can switch on both kinds of value through the same field.
     */
    private static final int DELETED_PLUS = 37;
    private static final int DELETED_HYPHEN_BEFORE_BRACKET = 38;
    private static final int DELETED_OPEN_BRACKET = 39;
    private static final int DELETED_CLOSE_BRACKET = 40;
    private static final int DELETED_SPACE = 41;
    private static final int DELETED_HYPHEN_LAST = 42;

    public MobilePhoneTextWatcher(EditText editText) {
        mEditText = editText;

        String currentText = mEditText.getText().toString();

        // An empty field is seeded with the bare mask; otherwise the existing text is taken as
        // already masked, and its characters with codes strictly between 47 and 58 are loaded into
        // mLastDigits.
        if (currentText.equals("")) {
            currentText = patternString;
        }

        mLastString = currentText;

        mEditText.setText(mLastString);

        for (int i = 0; i < currentText.length(); i++) {
            if (currentText.charAt(i) > 47 && currentText.charAt(i) < 58) {
                mLastDigits.add(currentText.charAt(i));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The watcher is removed while the text is set, so the setText call does not re-enter
        // afterTextChanged, and it is added back afterwards.
        mEditText.removeTextChangedListener(this);

        String textToSet = formatText(s);

        mEditText.setText(textToSet);
        mEditText.setSelection(getSelection(mLastDigits.size(), mBackwards));
        mEditText.addTextChangedListener(this);
    }

    // Maps the digit count or the changed position to a cursor position in the pattern.
    private int getSelection(int size, boolean backwards) {
        // A forward edit puts the cursor before the next empty slot, so four digits filling 1, 4,
        // 5 and 6 give 9. A backward edit uses mIndexBackwards, and a deletion of only a mask
        // character uses the DELETED codes; for example, DELETED_CLOSE_BRACKET returns the cursor
        // to 7. Unmatched cases leave the cursor at 1, the first slot.
        int index = 1;

        if (mNumberChanged) {
            if (backwards) {
                switch (mIndexBackwards) {
                    case 0: break;
                    case 1: break;
                    case 2: index = 2; break;
                    case 3: index = 5; break;
                    case 4: index = 6; break;
                    case 5: index = 7; break;
                    case 6: index = 10; break;
                    case 7: index = 11; break;
                    case 8: index = 12; break;
                    case 9: index = 14; break;
                    case 10: index = 15; break;
                    case 11: index = 16; break;
                }
            } else {
                switch (size) {
                    case 0: break;
                    case 1: index = 4; break;
                    case 2: index = 5; break;
                    case 3: index = 6; break;
                    case 4: index = 9; break;
                    case 5: index = 10; break;
                    case 6: index = 11; break;
                    case 7: index = 13; break;
                    case 8: index = 14; break;
                    case 9: index = 15; break;
                    case 10: index = 16; break;
                    case 11: index = 17; break;
                }
            }
        } else {
            switch (mIndexBackwards) {
                case DELETED_PLUS: index = 0; break;
                case DELETED_HYPHEN_BEFORE_BRACKET: index = 2; break;
                case DELETED_OPEN_BRACKET: index = 2; break;
                case DELETED_CLOSE_BRACKET: index = 7; break;
                case DELETED_SPACE: index = 7; break;
                case DELETED_HYPHEN_LAST: index = 12; break;
                case 2: index = 5; break;
                case 3: index = 6; break;
                case 4: index = 7; break;
                case 5: index = 10; break;
                case 6: index = 11; break;
                case 7: index = 12; break;
                case 8: index = 14; break;
                case 9: index = 15; break;
                case 10: index = 16; break;
                case 11: index = 17; break;
            }
        }

        return index;
    }

    private String formatText(Editable s) {
        String result = patternString;

        List<Character> digits = new LinkedList<>();

        StringBuilder stringBuilder = new StringBuilder(result);

        // The number is full: ignore further insertions
        if (mLastDigits.size() > 10 && s.length() > mLastString.length()) {
            // When eleven digits are already stored and the text grew, the previous string is
            // restored and the edit-state fields keep their old values.
            return mLastString;
        }

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 47 && s.charAt(i) < 58) {
                digits.add(s.charAt(i));
            }
        }

        mNumberChanged = true;
        mBackwards = mLastString.length() >= s.length();

        fillWithDigits(stringBuilder, digits);

        if (mBackwards) {
            mIndexBackwards = 0;

            // Finds the 1-based position of the first digit that differs from the stored list,
            // scanning only positions both lists have: old 1234 and new 124 differ at position 3.
            for (int i = 0; i < digits.size(); i++) {
                if (i < mLastDigits.size()) {
                    if (!digits.get(i).equals(mLastDigits.get(i))) {
                        mIndexBackwards = i + 1;
                        break;
                    }
                } else {
                    break;
                }
            }

            // With no differing digit and equal digit counts, only a mask character changed, so
            // mNumberChanged is cleared and compareStrings names that character, falling back to
            // the digit count. Otherwise digits were cut from the end and the old count is kept,
            // so deleting the last of five digits gives 5.
            if (mIndexBackwards == 0) {
                if (mLastDigits.size() == digits.size()) {
                    mNumberChanged = false;
                    int i = compareStrings(s.toString(), mLastString);

                    if (i == 0) {
                        i = mLastDigits.size();
                    }

                    mIndexBackwards = i;
                } else {
                    mIndexBackwards = mLastDigits.size();
                }
            }
        }

        mLastString = stringBuilder.toString();
        mLastDigits = digits;

        return mLastString;
    }

    /**
     * Called only with a text no longer than the stored mask, so str2 is indexed within range.
     * Returns the DELETED code when the first differing index holds a mask character, else 0;
     * deleting the closing bracket from +1-(234) 567-8901 moves the space to index 7, which gives
     * DELETED_CLOSE_BRACKET.
     */
    private int compareStrings(String str1, String str2) {
        int index = -1;

        for (int i = 0; i < str1.length(); i++) {
            if (str1.charAt(i) != str2.charAt(i)) {
                index = i;
                break;
            }
        }

        switch (index) {
            case 0: index = DELETED_PLUS; break;
            case 2: index = DELETED_HYPHEN_BEFORE_BRACKET; break;
            case 3: index = DELETED_OPEN_BRACKET; break;
            case 7: index = DELETED_CLOSE_BRACKET; break;
            case 8: index = DELETED_SPACE; break;
            case 12: index = DELETED_HYPHEN_LAST; break;
            default: index = 0; break;
        }

        return index;
    }

    /**
     * Writes digit i into the i-th slot of the mask, in order: 1, 4 to 6, 9 to 11 and 13 to 16.
     * Digits after the eleventh have no case and are not written.
     */
    private void fillWithDigits(StringBuilder mobilePhoneNumber, List<Character> digits) {
        for (int i = 0; i < digits.size(); i++) {
            switch (i) {
                case 0: mobilePhoneNumber.setCharAt(1, digits.get(i)); break;
                case 1: mobilePhoneNumber.setCharAt(4, digits.get(i)); break;
                case 2: mobilePhoneNumber.setCharAt(5, digits.get(i)); break;
                case 3: mobilePhoneNumber.setCharAt(6, digits.get(i)); break;
                case 4: mobilePhoneNumber.setCharAt(9, digits.get(i)); break;
                case 5: mobilePhoneNumber.setCharAt(10, digits.get(i)); break;
                case 6: mobilePhoneNumber.setCharAt(11, digits.get(i)); break;
                case 7: mobilePhoneNumber.setCharAt(13, digits.get(i)); break;
                case 8: mobilePhoneNumber.setCharAt(14, digits.get(i)); break;
                case 9: mobilePhoneNumber.setCharAt(15, digits.get(i)); break;
                case 10: mobilePhoneNumber.setCharAt(16, digits.get(i)); break;
            }
        }
    }
}
