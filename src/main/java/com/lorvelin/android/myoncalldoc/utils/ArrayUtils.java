package com.lorvelin.android.myoncalldoc.utils;

import java.util.Map;

/**
 * Lookups in the id-to-name maps the server lists are kept in.
 */
public class ArrayUtils {

    /**
     * Returns the first key mapped to value, or null if no entry has it.
     */
    public static <K, V> K getKeyByValue(Map<K, V> map, V value) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            V entryValue = entry.getValue();
            if (entryValue == null ? value == null : entryValue.equals(value)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
