/*
 * Stores call records parsed from server JSON in a lazily created static list, plus a public
 * current call that other code can set.
 */
package com.lorvelin.android.myoncalldoc.model.data;

import android.util.Log;

import com.lorvelin.android.myoncalldoc.model.vo.CallVO;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

public class CallsData {

    private static List<CallVO> mCallsList;
    public static CallVO current;

    private final static String TAG = CallsData.class + "";

    public static CallVO addCallFromJSON(String webData) {
        if (mCallsList == null)
            mCallsList = new ArrayList<>();

        // Whatever parseCall returns, including null, is appended and returned.
        CallVO call = JSONParser.parseCall(webData);

        Log.d(TAG, "JSON result: " + webData);

        mCallsList.add(call);

        return call;
    }

    /**
     * Delegates to the two-argument parser and leaves the list untouched.
     */
    public static CallVO addCallFromJSON(String webData, CallVO vo) {
        return JSONParser.parseCall(webData, vo);
    }

    /**
     * Returns null until addCallFromJSON(String) has run once.
     */
    public static List<CallVO> getList() {
        return mCallsList;
    }
}
