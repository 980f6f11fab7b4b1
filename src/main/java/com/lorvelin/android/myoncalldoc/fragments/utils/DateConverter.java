package com.lorvelin.android.myoncalldoc.fragments.utils;

/**
 * Rewrites date strings between the server's forms and the "MM/dd/yyyy" form the app shows.
 * Input that does not have the expected shape (or null) is returned unchanged.
 */
public class DateConverter {

    /** "5" -> "05"; two or more characters stay as they are. */
    public static String addLeadingZero(String number) {
        if (number != null && number.length() == 1) {
            return "0" + number;
        }
        return number;
    }

    /** "yyyy-MM-dd" -> "MM/dd/yyyy". */
    public static String fromHyphenToSlashMonth(String date) {
        if (date == null) {
            return null;
        }
        String[] parts = date.split("-");
        if (parts.length != 3) {
            return date;
        }
        return parts[1] + "/" + parts[2] + "/" + parts[0];
    }

    /** Swaps the first two parts: "dd/MM/yyyy" -> "MM/dd/yyyy". */
    public static String slashSwapMonthDay(String date) {
        if (date == null) {
            return null;
        }
        String[] parts = date.split("/");
        if (parts.length != 3) {
            return date;
        }
        return parts[1] + "/" + parts[0] + "/" + parts[2];
    }
}
