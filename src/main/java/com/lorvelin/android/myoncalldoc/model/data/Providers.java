/*
 * Caches provider records in a static map keyed by provider id, filled from parsed list JSON or
 * detail JSON. When an id is not cached, lookups fall back to the provider record of
 * UserVO.getMe(context). Rates are parsed and attached to the record a lookup finds. Schedule and
 * time-consultation JSON are parsed onto a record the caller supplies.
 */
package com.lorvelin.android.myoncalldoc.model.data;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.lorvelin.android.myoncalldoc.model.vo.ProviderRateVO;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class reflects Providers information
 */
public class Providers {
    /**
     * Keyed by provider id, so a later record with the same id replaces the earlier one.
     */
    private static HashMap<String, ProviderVO> map = new HashMap<String, ProviderVO>();

    public static void addProvidersFromJSON(String webData) {
        List<ProviderVO> listProviders = JSONParser.parseProvidersList(webData);

        if (listProviders != null) {
            for (ProviderVO provider : listProviders) {
                map.put(provider.id, provider);
            }
        }
    }

    /**
     * Parses the list without caching it, unlike addProvidersFromJSON.
     */
    public static List<ProviderVO> getProvidersFromJSON(String webData){
        return JSONParser.parseProvidersList(webData);
    }

    public static ProviderVO[] getArray() {
        // The order follows HashMap iteration, not the order the server sent.
        List<ProviderVO> list = new ArrayList<>(map.values());
        return list.toArray(new ProviderVO[list.size()]);
    }

    @Nullable
    public static ProviderVO getProviderById(String id, Activity context) {
        ProviderVO vo = null;

        if (map.containsKey(id)) {
            vo = map.get(id);
        } else {
            // getMe can be called up to four times here. The user's own provider record is
            // returned but never added to the map.
            if (UserVO.getMe(context) != null && UserVO.getMe(context).provider != null &&
                    UserVO.getMe(context).provider.id.equals(id))
                vo = UserVO.getMe(context).provider;
        }

        return vo;
    }

    public static List<ProviderRateVO> saveProviderRates(String webData, String id, Activity context) {
        List<ProviderRateVO> list = JSONParser.parseProviderRates(webData);
        ProviderVO vo = getProviderById(id, context);

        // Rates for an unknown id are still parsed and returned, but they are stored nowhere.
        if (vo != null)
            vo.providerRates = list;

        return list;
    }

    public static ProviderVO saveProviderInfo(String webData, ProviderVO vo) {

        if (vo == null)
            vo = new ProviderVO();

        // The record is parsed first and then cached under the parsed id. A null vo becomes a new
        // record that is parsed and then cached.
        JSONParser.parseProviderInfo(webData, vo);
        map.put(vo.id, vo);
        return vo;
    }

    /**
     * Saving schedule and time-consultation data passes vo to the parser and does not touch the
     * map.
     */
    public static void saveProviderSchedule(String webData, ProviderVO vo) {
        JSONParser.parseProviderAvailability(webData, vo);
    }

    public static void saveProviderTimeConsultation(String webData, ProviderVO vo) {
        JSONParser.parseProviderTimeConsultation(webData, vo);
    }

    public static List<ProviderRateVO> getProviderRates(String id, Activity context) {

        // Returns null either when the provider is unknown or when it has no rates stored.
        ProviderVO vo = getProviderById(id, context);

        if (vo != null)
            return vo.providerRates;
        else
            return null;
    }
}
