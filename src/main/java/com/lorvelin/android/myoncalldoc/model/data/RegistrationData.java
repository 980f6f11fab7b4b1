/*
 * Caches the option lists used for registration forms in one shared instance. States and board
 * certifications are read from string-array resources on first request. Affiliations,
 * specialities, languages, organizations and countries come from the web service. For those, a
 * getter with an empty cache starts a request and returns null, and handleEvent fills the cache
 * when the matching WebEvent code arrives. Callers must therefore call init (or initProvider) so
 * this instance is registered with the web service, then call the getter again after the response.
 */
package com.lorvelin.android.myoncalldoc.model.data;

import android.app.Activity;
import android.content.Context;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationProviderVO;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.ArrayUtils;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RegistrationData implements IObserver {

    /**
     * Marked volatile so the double-checked locking in getInstance never hands another thread a
     * reference to an instance that is not yet fully constructed.
     */
    private static volatile RegistrationData sInstance;
    private WebService mWebService = WebService.getInstance();

    private Map<String, String> mStatesMap = new LinkedHashMap<>();
    private Map<String, String> mBoardCertificationMap = new LinkedHashMap<>();
    /**
     * Filled only by the PROVIDER_TYPES_PRICE_LIST branch of handleEvent.
     */
    private Map<String, String> mProviderTypesPriceMap = new HashMap<>();
    private Map<String, String> mLanguages = new HashMap<>();
    /**
     * Keys are compared as integers, so "2" sorts before "10" rather than after it as plain string
     * order would put it. Any key that is not a decimal integer makes Integer.valueOf throw
     * NumberFormatException during put.
     */
    private Map<String, String> mOrganizationsMap = new TreeMap<>(new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
        }
    });
    private Map<String, String> mCountriesMap = new LinkedHashMap<>();
    private List<String> mAffiliations = new LinkedList<>();
    private List<String> mSpecialities = new LinkedList<>();

    public static RegistrationData getInstance() {
        if (sInstance == null) {
            synchronized (RegistrationData.class) {
                if (sInstance == null) {
                    sInstance = new RegistrationData();
                }
            }
        }
        return sInstance;
    }

    /**
     * Reads the resource only while the map is empty, so repeated calls reuse the same map
     * instance.
     */
    public Map<String, String> getStates(Activity activity) {
        if (mStatesMap.isEmpty()) parseStatesData(activity);
        return mStatesMap;
    }

    public Map<String, String> getBoardCertifications(Activity activity) {
        if (mBoardCertificationMap.isEmpty()) parseBoardCertificationData(activity);
        return mBoardCertificationMap;
    }

    /**
     * Reverse lookup from a display value to its key, delegated to ArrayUtils. It only finds
     * entries once getStates has filled the map.
     */
    public String getStatesKey(String state) {
        return ArrayUtils.getKeyByValue(mStatesMap, state);
    }

    /**
     * A null return means the request has just been sent, not that there are no languages. If a
     * response parses to nothing, the map stays empty and the next call requests again.
     */
    public Map<String, String> getLanguages(Activity activity) {
        if (mLanguages.isEmpty()) {
            mWebService.requestLanguages(activity);
            return null;
        }
        return mLanguages;
    }

    public List<String> getAffiliations(Activity activity) {
        if (mAffiliations.isEmpty()) {
            mWebService.requestAffiliations(activity);
            return null;
        }
        return mAffiliations;
    }

    public List<String> getSpecialities(Activity activity) {
        if (mSpecialities.isEmpty()) {
            mWebService.requestSpecialities(activity);
            return null;
        }
        return mSpecialities;
    }

    public Map<String, String> getOrganizations(Activity activity) {
        if (mOrganizationsMap.isEmpty()) {
            mWebService.requestOrganizations(activity);
            return null;
        }
        return mOrganizationsMap;
    }

    public Map<String, String> getCountries(Context context) {
        if (mCountriesMap.isEmpty()) {
            mWebService.requestCountries(context);
            return null;
        }
        return mCountriesMap;
    }

    /**
     * Calls init first so this instance is registered as an observer before any request is sent.
     * Countries are not requested here, and the empty-checks repeat the ones the getters already
     * make.
     */
    public void initProvider(Activity activity) {
        init();
        RegistrationProviderVO.init();
        if (mAffiliations.isEmpty()) getAffiliations(activity);
        if (mStatesMap.isEmpty()) getStates(activity);
        if (mBoardCertificationMap.isEmpty()) getBoardCertifications(activity);
        if (mSpecialities.isEmpty()) getSpecialities(activity);
        if (mLanguages.isEmpty()) getLanguages(activity);
        if (mOrganizationsMap.isEmpty()) getOrganizations(activity);
    }

    public void init() {
        mWebService.registerObserver(this);
    }

    private void parseStatesData(Activity activity) {
        String[] statesArray = activity.getResources().getStringArray(R.array.states);
        for (String item : statesArray) {
            // A limit of 2 splits only at the first pipe, so "A|B|C" gives key "A" and value
            // "B|C". An item with no pipe yields a one-element array, and params[1] throws.
            String[] params = item.split("\\|", 2);
            mStatesMap.put(params[0], params[1]);
        }
    }

    private void parseBoardCertificationData(Activity activity) {
        String[] certArray = activity.getResources().getStringArray(R.array.professional_certification);
        for (String item : certArray) {
            String[] params = item.split("\\|", 2);
            mBoardCertificationMap.put(params[0], params[1]);
        }
    }

    @Override
    public void handleEvent(Event event) {
        // Events that are not WebEvents, and codes with no case here, are ignored. Each case
        // clears its cache before parsing, so a repeated response replaces the earlier entries
        // instead of adding to them.
        if (event instanceof WebEvent) {
            WebEvent e = ((WebEvent) event);
            switch (e.code) {
                case WebEvent.AFFILIATIONS_RECEIVED:
                    mAffiliations.clear();
                    JSONParser.parseAffiliations(e.data, mAffiliations);
                    break;
                case WebEvent.SPECIALITIES_RECEIVED:
                    mSpecialities.clear();
                    JSONParser.parseSpecialities(e.data, mSpecialities);
                    break;
                case WebEvent.LANGUAGES_RECEIVED:
                    mLanguages.clear();
                    JSONParser.parseLanguages(e.data, mLanguages);
                    break;
                case WebEvent.PROVIDER_TYPES_PRICE_LIST:
                    mProviderTypesPriceMap.clear();
                    JSONParser.parseProviderTypesPriceList(e.data, mProviderTypesPriceMap);
                    break;
                case WebEvent.ORGANIZATIONS_RECEIVED:
                    mOrganizationsMap.clear();
                    JSONParser.parseOrganizations(e.data, mOrganizationsMap);
                    break;
                case WebEvent.COUNTRIES_RECEIVED:
                    mCountriesMap.clear();
                    JSONParser.parseCountries(e.data, mCountriesMap);
                    break;
            }
        }
    }
}
