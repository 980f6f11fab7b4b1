/*
 * Tells a MultiAutoCompleteTextView where the word under the cursor begins and ends, and how to
 * close a chosen completion. A plain space is the only separator.
 */
package com.lorvelin.android.myoncalldoc.views.forms;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * Splits the text of a MultiAutoCompleteTextView into space-separated tokens, as CommaTokenizer
 * does with commas. Language names have their own spaces replaced (U+205F), so each stays one
 * token.
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;

        // Walks back to just after the nearest space, e.g. in "en fr" with the cursor at 5 the
        // token starts at 3.
        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }

        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();

        while (i < len) {
            if (text.charAt(i) == ' ') {
                return i;
            } else {
                i++;
            }
        }

        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        if (i > 0 && text.charAt(i - 1) == ' ') {
            return text;
        } else {
            // The appended space goes into a new SpannableString and the spans are copied over, so
            // styling on the completion survives.
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                return sp;
            } else {
                return text + " ";
            }
        }
    }
}
