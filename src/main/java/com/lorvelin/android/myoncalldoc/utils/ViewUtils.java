package com.lorvelin.android.myoncalldoc.utils;

import android.widget.EditText;

/**
 * Helpers for checking form views.
 */
public class ViewUtils {

    /** True when the field holds nothing but whitespace. */
    public static boolean isEditTextEmpty(EditText editText) {
        return editText.getText().toString().trim().isEmpty();
    }
}
