/*
 * Keeps one static, process-wide list of call history records parsed from server JSON. Parsed
 * provider or patient lists are appended to it. Records are found by id with a linear scan, and
 * full info either fills an existing record or is parsed into a new record that is appended.
 * Nothing here removes records.
 */
package com.lorvelin.android.myoncalldoc.model.data;

import com.lorvelin.android.myoncalldoc.model.vo.CallHistoryVO;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

/**
 * This class stores list of call history rows.
 */
public class CallHistoryData {

    private static List<CallHistoryVO> mCallHistoryList = new ArrayList<>();

    public static List<CallHistoryVO> addHistoryFromJSON(String webData, boolean isProvider) {
        // Recreates the list if it has been set to null.
        if (mCallHistoryList == null)
            mCallHistoryList = new ArrayList<>();

        List<CallHistoryVO> list;

        if (isProvider)
            list = JSONParser.parseCallHistoryProviderList(webData);
        else
            list = JSONParser.parseCallHistoryPatientList(webData);

        // A null parse result adds nothing and is returned as null. Repeated calls append, so the
        // same record can appear more than once.
        if (list != null)
            mCallHistoryList.addAll(list);

        return list;
    }

    public static CallHistoryVO getHistoryById(String id) {
        CallHistoryVO vo = null;

        int listSize = mCallHistoryList.size();

        for (int i = 0; i < listSize; i++) {
            // Returns the first match, or null if there is none. A stored record with a null id
            // throws NullPointerException here.
            if (mCallHistoryList.get(i).id.equals(id)) {
                vo = mCallHistoryList.get(i);
                break;
            }
        }

        return vo;
    }

    public static CallHistoryVO saveCallHistoryFullInfo(String data, String id) {
        CallHistoryVO vo;

        vo = getHistoryById(id);

        // An unknown id gets a fresh record that is appended before parsing. The id passed in is
        // not set on that record here.
        if (vo == null) {
            vo = new CallHistoryVO();
            mCallHistoryList.add(vo);
        }

        JSONParser.parseCallHistoryInfo(data, vo);

        return vo;
    }

    public static List<CallHistoryVO> getList() {
        return mCallHistoryList;
    }
}
