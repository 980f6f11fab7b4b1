/*
 * Holds the latest patient and provider request lists parsed from server JSON in two static
 * fields. Each parse replaces its list instead of appending to it. The getters return null until
 * the matching parse method has run.
 */
package com.lorvelin.android.myoncalldoc.model.data;

import com.lorvelin.android.myoncalldoc.model.vo.MyRequestVO;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;

import java.util.List;

/**
 * This class stores lists of patient and provider requests.
 */
public class MyRequestsData {
    private static List<MyRequestVO> mRequestsList;
    private static List<MyRequestVO> mProviderRequestsList;

    public static List<MyRequestVO> addHistoryFromJSON(String webData) {
        // Replaces the list instead of appending, unlike CallHistoryData.addHistoryFromJSON.
        mRequestsList = JSONParser.parsePatientRequestsList(webData);
        return mRequestsList;
    }

    public static List<MyRequestVO> addProviderRequestsFromJSON(String webData) {
        mProviderRequestsList = JSONParser.parseProviderRequestsList(webData);
        return mProviderRequestsList;
    }

    public static List<MyRequestVO> getList() {
        return mRequestsList;
    }

    public static List<MyRequestVO> getProviderList() {
        return mProviderRequestsList;
    }
}
