/*
 * Holds provider list filter state in static fields: the filter groups parsed from JSON, the
 * current key-value selection, and flags. setSelectedFilters compares the new selection with the
 * old one before replacing it. addFilter and clearSelectedFilters leave isTheSame unchanged.
 */
package com.lorvelin.android.myoncalldoc.model.data;

import android.util.Log;

import com.lorvelin.android.myoncalldoc.utils.JSONParser;

import java.util.HashMap;
import java.util.Map;

public class ProviderFilters {

    public static Map<String, Map<String, String> > filtersMap = new HashMap<>();
    private static Map<String, String> mSelectedFilters = new HashMap<>();

    public static boolean isFirst = true;
    public static boolean isTheSame = true;

    public static String communicationType = "0";

    private static final String TAG = ProviderFilters.class + "";

    public static Map<String, Map<String, String> > getFiltersFromJSON(String webData) {
        // Replaces the initial empty map with the parser's result.
        filtersMap = JSONParser.parseProviderFilters(webData);
        return filtersMap;
    }

    /**
     * data must be non-null, with non-null values. isTheSame checks only keys from the previous
     * selection: a key missing from data makes it false; keys new in data do not.
     */
    public static void setSelectedFilters(Map<String, String> data) {
        // Reset first so the result depends only on this call.
        isTheSame = true;
        // With no previous selection, the result is true only when the new map is also empty.
        if (mSelectedFilters.isEmpty())
            if (data.isEmpty())
                isTheSame = true;
            else
                isTheSame = false;
        else {
            // Example: a previous {a=1,b=2} with data {a=1,b=3} gives false at b, while data
            // {a=1,b=2,c=9} gives true.
            for(Map.Entry<String, String> entry : mSelectedFilters.entrySet()) {
                if (data != null)
                    isTheSame = isTheSame && entry.getValue().equals(data.get(entry.getKey()));

                if (data != null)
                    Log.d("providers filters", "mSelectedFilterKey: " + entry.getKey() + " mSelectedFilterValue: " + entry.getValue() + " dataValue: " + data.get(entry.getKey()));
            }
        }

        // The selection stores copies of data's entries, so later changes to the caller's map do
        // not reach it.
        mSelectedFilters.clear();
        mSelectedFilters.putAll(data);
    }

    public static void clearSelectedFilters() {
        Log.d(TAG, "clearing selected filters");
        mSelectedFilters.clear();
    }

    public static Map<String, String> getSelectedFilters() {
        return mSelectedFilters;
    }

    /**
     * Changes the selection without updating isTheSame.
     */
    public static void addFilter(String key, String value) {
        mSelectedFilters.put(key, value);
    }
}
