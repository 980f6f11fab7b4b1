package com.lorvelin.android.myoncalldoc.model.data;

import com.lorvelin.android.myoncalldoc.model.vo.PlanVO;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;

import java.util.List;

/**
 * This class stores list of plans and the current selected plan
 */
public class PlanData {
    private static List<PlanVO> mPlansList;
    public static PlanVO selectedPlan;

    /**
     * Replaces the list wholesale. It is null before the first load. selectedPlan is never set
     * here.
     */
    public static List<PlanVO> addPlansFromJSON(String webData) {
        mPlansList = JSONParser.parsePlansList(webData);
        return mPlansList;
    }

    public static List<PlanVO> getList() {
        return mPlansList;
    }
}
