package com.lorvelin.android.myoncalldoc.utils;

/**
 * Small text helpers for names, salutations and spinner values. All of them accept null and
 * return it unchanged (withDot returns "").
 */
public class StringUtils {

    /** "dr" -> "Dr", "male" -> "Male". */
    public static String capitalize(String string) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    /** The inverse of capitalize for spinner values: "Single" -> "single". */
    public static String decapitalize(String string) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        return string.substring(0, 1).toLowerCase() + string.substring(1);
    }

    /** Ends a salutation with a dot: "Dr" -> "Dr.". Null or empty gives "". */
    public static String withDot(String salutation) {
        if (salutation == null || salutation.isEmpty()) {
            return "";
        }
        return salutation + ".";
    }
}
