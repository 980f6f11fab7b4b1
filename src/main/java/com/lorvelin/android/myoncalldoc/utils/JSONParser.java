/*
 * Turns JSON text returned by the server into the app's value objects, lists and maps, with one
 * static method per kind of response. Each parser builds an org.json object or array from the
 * string and copies fields into a new or caller-supplied object. JSONException is swallowed by
 * printing its stack trace, and depending on the method the result is then null, partial, or an
 * unchanged container. The lookup-table parsers share parseVectorIndexedArrays, which flattens a
 * JSON object's keys and value text into a Map; the filter and consultation-time parsers combine
 * it with comparators that order keys numerically. Relative photo and audio paths become absolute
 * by prefixing BuildConfig.SERVER_ADDRESS, and no state beyond the log tag is shared, so calls
 * need no particular order.
 */
package com.lorvelin.android.myoncalldoc.utils;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lorvelin.android.myoncalldoc.BuildConfig;
import com.lorvelin.android.myoncalldoc.model.vo.AllergyInfoVO;
import com.lorvelin.android.myoncalldoc.model.vo.CallHistoryVO;
import com.lorvelin.android.myoncalldoc.model.vo.CallVO;
import com.lorvelin.android.myoncalldoc.model.vo.DiscountVO;
import com.lorvelin.android.myoncalldoc.model.vo.DrugInfoVO;
import com.lorvelin.android.myoncalldoc.model.vo.FamilyMemberVO;
import com.lorvelin.android.myoncalldoc.model.vo.HealthHistoryVO;
import com.lorvelin.android.myoncalldoc.model.vo.HospitalizationInfoVO;
import com.lorvelin.android.myoncalldoc.model.vo.MyRequestVO;
import com.lorvelin.android.myoncalldoc.model.vo.OrganizationVO;
import com.lorvelin.android.myoncalldoc.model.vo.PatientVO;
import com.lorvelin.android.myoncalldoc.model.vo.PlanVO;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderRateVO;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.SessionInfoVO;
import com.lorvelin.android.myoncalldoc.model.vo.StateVO;
import com.lorvelin.android.myoncalldoc.model.vo.Timezone;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no per-instance state.
 */
public class JSONParser {
    /**
     * Concatenating a Class with an empty string uses Class.toString, so the tag reads "class "
     * followed by the fully qualified name; only the patient_photo debug log in parseCall uses it.
     */
    private static final String TAG = JSONParser.class + "";

    /* Get provider types list */
    public static void parseProviderTypesList(String result, Map<String, String> map) {
        // Expects a JSON object of keys to scalar values; entries whose value text is empty are
        // dropped, and a payload that is not an object leaves the map unchanged.
        parseVectorIndexedArrays(result, map);
    }

    /* Get provider types price list */
    public static void parseProviderTypesPriceList(String result, Map<String, String> map) {
        // Uses the same flattening as the types list, so entry order depends on the kind of map
        // the caller passes, since only put is called on it.
        parseVectorIndexedArrays(result, map);
    }

    /* Get city list */
    public static void parseCities(String result, Map<String, String> map) {
        // Entries are added to whatever the map already holds, and a key that is already present
        // gets the new value.
        parseVectorIndexedArrays(result, map);
    }

    /* Get languages list */
    public static void parseLanguages(String result, Map<String, String> map) {
        parseVectorIndexedLanguageArrays(result, map);
    }

    /* Get affiliations list */
    public static void parseAffiliations(String result, List<String> list) {
        // Appends each element's text to the caller's list without clearing it first.
        parseSimpleArray(result, list);
    }

    /* Get specialities list */
    public static void parseSpecialities(String result, List<String> list) {
        try {
            JSONArray jArr = new JSONArray(result);
            for (int i = 0, n = jArr.length(); i < n; i++) {
                list.add(jArr.getString(i).replace(" ", "\u205f"));
            }
        } catch (JSONException e) {
            // On a failure, the elements added before the bad one stay in the list.
            e.printStackTrace();
        }
    }

    /* Parse login info */
    public static UserVO parseLoginInfo(String result, Activity context) {
        // The returned object is never null; after a parse failure it carries only what was set
        // before the failing read.
        UserVO loginInfo = new UserVO();
        try {
            JSONObject jObj = new JSONObject(result);
            // userType is optional, and when present it is passed to setUserType together with the
            // activity.
            if (jObj.has("userType")) {
                int userType = jObj.getInt("userType");
                loginInfo.setUserType(context, userType);
            }
            // token is required; if it is missing, getString throws, so setToken is skipped and
            // logoUrl is left unset.
            String token = jObj.getString("token");
            loginInfo.setToken(token, true, context);
            if (jObj.has("logoUrl")) {
                loginInfo.logoUrl = jObj.getString("logoUrl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return loginInfo;
    }

    /* Patient call history list */
    public static List<CallHistoryVO> parseCallHistoryPatientList(String result) {
        // Returns the entries in array order, or null if the text is not a JSON array or any
        // element lacks a required field; one bad element discards the whole list.
        List<CallHistoryVO> callHistoryList = null;
        try {
            callHistoryList = new ArrayList<CallHistoryVO>();
            JSONArray jArr = new JSONArray(result);
            for (int i = 0, n = jArr.length(); i < n; i++) {
                // Each element must be a JSON object; another element type fails the cast with
                // ClassCastException rather than JSONException.
                JSONObject jObj = (JSONObject) jArr.get(i);
                CallHistoryVO info = new CallHistoryVO();
                // id, firstName, lastName, date and time are required; the other fields get
                // defaults or are set only when present.
                info.id = jObj.getString("id");
                info.firstName = jObj.getString("firstName");
                info.lastName = jObj.getString("lastName");
                info.date = jObj.getString("date");
                info.time = jObj.getString("time");
                // A missing rating becomes 0 and a missing ratingText becomes an empty string, so
                // this method never leaves ratingText null.
                if (jObj.has("rating")) {
                    info.rating = jObj.getInt("rating");
                } else {
                    info.rating = 0;
                }
                // This list reads the key photoURL, while the provider-side list and the detail
                // parser read photoUrl; the relative path is appended to
                // BuildConfig.SERVER_ADDRESS.
                if (jObj.has("photoURL")) {
                    info.photoURL = BuildConfig.SERVER_ADDRESS + jObj.getString("photoURL");
                }
                if (jObj.has("ratingText"))
                    info.ratingText = jObj.getString("ratingText");
                else
                    info.ratingText = "";
                if (jObj.has("salutation")) {
                    info.providerSalutation = jObj.getString("salutation");
                }
                if (jObj.has("duration")) {
                    info.duration = jObj.getString("duration");
                }
                if (jObj.has("providerId")) {
                    // providerId arrives as a number and is kept as text by appending an empty
                    // string, so 17 becomes "17"; a non-numeric value makes getInt throw, and the
                    // whole list becomes null.
                    info.providerId = jObj.getInt("providerId") + "";
                }
                callHistoryList.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callHistoryList = null;
        }

        return callHistoryList;
    }

    public static List<CallHistoryVO> parseCallHistoryProviderList(String result) {
        // This is the provider-side history list. salutation and patientId are required here,
        // rating is set only when present and has no default, and any failure returns null.
        List<CallHistoryVO> callHistoryList = null;
        try {
            callHistoryList = new ArrayList<CallHistoryVO>();
            JSONArray jArr = new JSONArray(result);
            for (int i = 0, n = jArr.length(); i < n; i++) {
                JSONObject jObj = (JSONObject) jArr.get(i);
                CallHistoryVO info = new CallHistoryVO();
                info.id = jObj.getString("id");
                info.firstName = jObj.getString("firstName");
                info.lastName = jObj.getString("lastName");
                // Here salutation goes into patientSalutation, whereas the patient list stores it
                // as providerSalutation.
                info.patientSalutation = jObj.getString("salutation");
                if (jObj.has("photoUrl")) {
                    info.photoURL = BuildConfig.SERVER_ADDRESS + jObj.getString("photoUrl");
                }
                info.date = jObj.getString("date");
                info.time = jObj.getString("time");
                info.patientId = jObj.getString("patientId");
                if (jObj.has("rating")) {
                    info.rating = jObj.getInt("rating");
                }
                callHistoryList.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callHistoryList = null;
        }

        return callHistoryList;
    }

    /* Parse call history info */
    public static void parseCallHistoryInfo(String result, CallHistoryVO callHistoryVO) {
        // Fills the caller's object in place; after a failure, the fields read so far stay changed
        // and the rest keep their earlier values.
        try {
            JSONObject jObj = new JSONObject(result);
            callHistoryVO.id = jObj.getString("id");
            callHistoryVO.firstName = jObj.getString("firstName");
            callHistoryVO.lastName = jObj.getString("lastName");
            callHistoryVO.date = jObj.getString("date");
            callHistoryVO.time = jObj.getString("time");
            // patientId is required alongside the name, date and time, and its absence stops every
            // read below it.
            callHistoryVO.patientId = jObj.getString("patientId");
            if (jObj.has("rating")) {
                callHistoryVO.rating = jObj.getInt("rating");
            }
            if (jObj.has("ratingText")) {
                callHistoryVO.ratingText = jObj.getString("ratingText");
            }
            if (jObj.has("recordedAudio")) {
                // The audio value is a name under the server's speech/audio/ path, so a value x
                // yields SERVER_ADDRESS + "speech/audio/" + x.
                callHistoryVO.recordedAudio = BuildConfig.SERVER_ADDRESS + "speech/audio/" + jObj.getString("recordedAudio");
            }
            if (jObj.has("recordedText"))
                callHistoryVO.recordedText = jObj.getString("recordedText");
            if (jObj.has("textNotes"))
                callHistoryVO.textNotes = jObj.getString("textNotes");
            if (jObj.has("hasAudio")) {
                // hasAudio is sent as an integer, and only 1 counts as true; 0, 2 or -1 all give
                // false.
                callHistoryVO.hasAudio = jObj.getInt("hasAudio") == 1;
            }
            if (jObj.has("photoUrl")) {
                callHistoryVO.photoURL = BuildConfig.SERVER_ADDRESS + jObj.getString("photoUrl");
            }
            if (jObj.has("salutation")) {
                callHistoryVO.patientSalutation = jObj.getString("salutation");
            }
            if (jObj.has("providerId")) {
                callHistoryVO.providerId = jObj.getInt("providerId") + "";
            }
            // A missing duration becomes an empty string, so a reused object never keeps an older
            // duration.
            if (jObj.has("duration")) {
                callHistoryVO.duration = jObj.getString("duration");
            } else {
                callHistoryVO.duration = "";
            }
            // withFullInfo is the last statement in the try, so it becomes true only when every
            // required read succeeds.
            callHistoryVO.withFullInfo = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*Parse call*/
    public static CallVO parseCall(String result) {
        // Delegates to the two-argument parseCall with a fresh CallVO, so the result is either
        // that new object or null after a failure.
        CallVO res = new CallVO();
        return parseCall(result, res);
    }

    public static SessionInfoVO parseSessionInfo(String result) {
        // Returns null if the text is not a JSON object or if date, time or doctor_name is
        // missing.
        SessionInfoVO res = null;
        try {
            res = new SessionInfoVO();
            JSONObject jObj = new JSONObject(result);
            res.date = jObj.getString("date");
            res.time = jObj.getString("time");
            res.providerName = jObj.getString("doctor_name");
            // A missing duration is stored as the literal text "0 min" rather than left unset.
            if (jObj.has("duration")) {
                res.duration = jObj.getString("duration");
            } else {
                res.duration = "0 min";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            res = null;
        }

        return res;
    }

    /* Parse incoming calls update */
    public static void parseIncomingCallsUpdate(String result, List<CallVO> incomingCalls) {
        try {
            // The list is cleared before parsing, so even an invalid payload leaves it empty
            // instead of holding the previous calls.
            incomingCalls.clear();
            JSONArray jArr = new JSONArray(result);
            for (int i = 0, n = jArr.length(); i < n; i++) {
                // Each element is turned back into text and reparsed by parseCall; an element that
                // fails there yields null, and that null is still added to the list.
                CallVO cvo = parseCall(jArr.get(i).toString());
                incomingCalls.add(cvo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies call fields into the supplied CallVO and returns it. On a failure it returns null,
     * while the supplied object keeps what was set before the failing read. Several key spellings
     * are accepted for one field: each field tries its aliases in a fixed order, and the first one
     * present wins.
     */
    public static CallVO parseCall(String result, CallVO res) {
        try {
            JSONObject jObj = new JSONObject(result);
            // When the object has an id key, only chatId is taken from it and all other fields are
            // left untouched; the alias lookups below run only for objects without id.
            if (jObj.has("id")) {
                res.chatId = jObj.getString("id");
            } else {
                if (jObj.has("chat_id")) {
                    res.chatId = jObj.getString("chat_id");
                } else if (jObj.has("chat_link")) {
                    // A link such as "/chat/abc123" becomes "abc123"; replace removes every
                    // occurrence of "/chat/", not only a leading one.
                    res.chatId = jObj.getString("chat_link").replace("/chat/", "");
                } else if (jObj.has("chatLink")) {
                    res.chatId = jObj.getString("chatLink").replace("/chat/", "");
                }
                // patient_id is preferred over clientId, which is preferred over patientId; for
                // example, an object with clientId 5 and patientId 6 yields "5".
                if (jObj.has("patient_id")) {
                    res.patientId = jObj.getString("patient_id");
                } else if (jObj.has("clientId")) {
                    res.patientId = jObj.getString("clientId");
                } else if (jObj.has("patientId")) {
                    res.patientId = jObj.getString("patientId");
                }
                if (jObj.has("doctor_id")) {
                    res.providerId = jObj.getString("doctor_id");
                } else if (jObj.has("doctorId")) {
                    res.providerId = jObj.getString("doctorId");
                }
                if (jObj.has("patient_name")) {
                    res.patientName = jObj.getString("patient_name");
                } else if (jObj.has("patientName")) {
                    res.patientName = jObj.getString("patientName");
                }

                // getString on a JSON null gives the text "null", so that text is checked before a
                // URL is built; in that case patientPhoto keeps its previous value.
                if (jObj.has("patient_photo")) {
                    Log.d(TAG, "patient_photo as string: " + jObj.getString("patient_photo"));
                    if (!jObj.getString("patient_photo").equals("null")) {
                        res.patientPhoto = BuildConfig.SERVER_ADDRESS + jObj.getString("patient_photo");
                    }
                } else if (jObj.has("clientAvatar")) {
                    if (!jObj.getString("clientAvatar").equals("null")) {
                        res.patientPhoto = BuildConfig.SERVER_ADDRESS + jObj.getString("clientAvatar");
                    }
                }

                if (jObj.has("doctorAvatar")) {
                    res.providerPhoto = BuildConfig.SERVER_ADDRESS + jObj.getString("doctorAvatar");
                }
                if (jObj.has("appointment_reason")) {
                    res.appointmentReason = jObj.getString("appointment_reason");
                }
                if (jObj.has("method")) {
                    res.method = jObj.getString("method");
                }
                // apiKey, sessionId and token are copied only when present, so a reused CallVO
                // keeps earlier values for any key that is absent.
                if (jObj.has("apiKey")) {
                    res.apiKey = jObj.getString("apiKey");
                }
                if (jObj.has("sessionId")) {
                    res.sessionId = jObj.getString("sessionId");
                }
                if (jObj.has("token")) {
                    res.token = jObj.getString("token");
                }
                // optString returns an empty string when doctorEmail is absent, so this field is
                // always overwritten, unlike the conditional fields above.
                res.providerEmail  = jObj.optString("doctorEmail");

            }
        } catch (JSONException e) {
            e.printStackTrace();
            res = null;
        }

        return res;
    }


    /*Get plans*/
    public static List<PlanVO> parsePlansList(String result) {
        // Never returns null; a payload that is not an array gives an empty list.
        List<PlanVO> plansList = new ArrayList<PlanVO>();

        try {
            JSONArray jArr = new JSONArray(result);
            for (int i = 0, n = jArr.length(); i < n; i++) {
                // The inner try keeps plans independent, so a plan missing id, title, priceText or
                // description is skipped and the others are kept.
                try {
                    JSONObject jObj = (JSONObject) jArr.get(i);
                    PlanVO plan = new PlanVO();

                    plan.id = jObj.getInt("id");
                    plan.title = jObj.getString("title");
                    // price may be absent and then defaults to the text "0", whereas priceText is
                    // required.
                    plan.price = jObj.optString("price", "0");
                    plan.priceText = jObj.getString("priceText");
                    // Runs of whitespace, line breaks included, collapse to single spaces, so
                    // "Basic\r\n   plan" becomes "Basic plan".
                    String description = jObj.getString("description")
                            .replaceAll("\\s+", " ")
                            .replaceAll("\\r\\n", " ");
                    plan.description = description;

                    plansList.add(plan);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return plansList;
    }

    /* Patient request list */
    public static List<MyRequestVO> parsePatientRequestsList(String result) {
        // Follows the same all-or-nothing rule as the history lists: a missing required field or a
        // bad element returns null instead of a partial list.
        List<MyRequestVO> list = null;
        try {
            list = new ArrayList<MyRequestVO>();
            JSONArray jArr = new JSONArray(result);
            for (int i = 0, n = jArr.length(); i < n; i++) {
                JSONObject jObj = (JSONObject) jArr.get(i);
                MyRequestVO info = new MyRequestVO();
                info.id = jObj.getString("id");
                info.firstName = jObj.getString("firstName");
                info.lastName = jObj.getString("lastName");
                info.date = jObj.getString("date");
                info.time = jObj.getString("time");
                // status defaults to 0 and providerSalutation to an empty string when absent.
                if (jObj.has("status")) {
                    info.status = jObj.getInt("status");
                } else {
                    info.status = 0;
                }
                if (jObj.has("photoURL")) {
                    info.photoURL = BuildConfig.SERVER_ADDRESS + jObj.getString("photoURL");
                }
                if (jObj.has("salutation")) {
                    info.providerSalutation = jObj.getString("salutation");
                } else {
                    info.providerSalutation = "";
                }
                if (jObj.has("doctorId")) {
                    info.providerId = jObj.getString("doctorId");
                }
                // The patient view takes its price from doctorTypeRate, while the provider view
                // below uses doctorBillingRate; both are kept as text.
                if (jObj.has("doctorTypeRate")) {
                    info.price = jObj.getString("doctorTypeRate");
                }
                list.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            list = null;
        }

        return list;
    }

    /* Provider request list */
    public static List<MyRequestVO> parseProviderRequestsList(String result) {
        // For the provider view, status has no default, the photo comes from patient_photo,
        // salutation goes to patientSalutation with an empty default, and patientId is required;
        // any failure returns null.
        List<MyRequestVO> callHistoryList = null;
        try {
            callHistoryList = new ArrayList<MyRequestVO>();
            JSONArray jArr = new JSONArray(result);
            for (int i = 0, n = jArr.length(); i < n; i++) {
                JSONObject jObj = (JSONObject) jArr.get(i);
                MyRequestVO info = new MyRequestVO();
                info.id = jObj.getString("id");
                info.firstName = jObj.getString("firstName");
                info.lastName = jObj.getString("lastName");
                info.date = jObj.getString("date");
                info.time = jObj.getString("time");
                if (jObj.has("status")) {
                    info.status = jObj.getInt("status");
                }
                if (jObj.has("reason")) {
                    info.reason = jObj.getString("reason");
                }
                if (jObj.has("doctorId")) {
                    info.providerId = jObj.getString("doctorId");
                }
                if (jObj.has("patient_photo")) {
                    info.photoURL = BuildConfig.SERVER_ADDRESS + jObj.getString("patient_photo");
                }
                if (jObj.has("doctorBillingRate")) {
                    info.price = jObj.getString("doctorBillingRate");
                }
                info.patientId = jObj.getString("patientId");
                if (jObj.has("salutation")) {
                    info.patientSalutation = jObj.getString("salutation");
                } else {
                    info.patientSalutation = "";
                }
                callHistoryList.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callHistoryList = null;
        }

        return callHistoryList;
    }


    /* Parse provider list */

    public static List<ProviderVO> parseProvidersList(String result) {
        // Entries keep the array's order; the method returns null, not an empty list, when any
        // element fails.
        List<ProviderVO> providerList = new LinkedList<ProviderVO>();
        try {
            JSONArray jArr = new JSONArray(result);
            for (int i = 0, n = jArr.length(); i < n; i++) {
                JSONObject jObj = (JSONObject) jArr.get(i);
                ProviderVO info = new ProviderVO();
                info.id = jObj.getString("id");
                // Only id and firstName are required, and every other field is copied only when
                // present.
                info.firstName = jObj.getString("firstName");
                if (jObj.has("lastName")) {
                    info.lastName = jObj.getString("lastName");
                }
                if (jObj.has("salutation")) {
                    info.salutation = StringUtils.capitalize(jObj.getString("salutation"));
                }
                if (jObj.has("rating")) {
                    info.rating = jObj.getInt("rating");
                }
                if (jObj.has("votes")) {
                    info.votes = jObj.getInt("votes");
                }
                if (jObj.has("photoURL")) {
                    info.photoURL = BuildConfig.SERVER_ADDRESS + jObj.getString("photoURL");
                }
                if (jObj.has("speciality")) {
                    // A space is added after each comma, so "Cardiology,Pediatrics" becomes
                    // "Cardiology, Pediatrics"; a value that is already spaced gets two spaces.
                    info.speciality = jObj.getString("speciality").replace(",", ", ");
                }
                if (jObj.has("favorite")) {
                    // favorite and sendNotification must be JSON booleans or the strings
                    // true/false; getBoolean throws on anything else, and the whole list becomes
                    // null.
                    info.favorite = jObj.getBoolean("favorite");
                }
                if (jObj.has("sendNotification")) {
                    info.sendingNotification = jObj.getBoolean("sendNotification");
                }
                if (jObj.has("status")) {
                    info.status = jObj.getString("status");
                }
                if (jObj.has("price")) {
                    // price is read as a double, and getDouble also accepts numeric strings.
                    info.price = jObj.getDouble("price");
                }

                if (jObj.has("state")) {
                    info.state = jObj.getString("state");
                }
                if (jObj.has("country")) {
                    // country is a nested object whose name is stored; a country sent as plain
                    // text makes getJSONObject throw.
                    JSONObject countryJson = jObj.getJSONObject("country");
                    info.country = countryJson.getString("name");
                }

                providerList.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            providerList = null;
        }

        return providerList;
    }

    /* Parse patient info */
    public static PatientVO parsePatientInfo(String result, PatientVO patientVO) {
        // A null target is replaced by a new PatientVO, and a supplied one is filled in place.
        // After a failure the method returns null, while that object keeps the fields set before
        // the error.
        if (patientVO == null) {
            patientVO = new PatientVO();
        }
        try {
            JSONObject jObj = new JSONObject(result);
            // optInt leaves id at 0 when it is absent or not numeric; firstName, lastName and
            // email are required.
            patientVO.id = jObj.optInt("id");
            patientVO.firstName = jObj.getString("firstName");
            patientVO.lastName = jObj.getString("lastName");
            patientVO.email = jObj.getString("email");
            // salutation, photoURL and country fall back to empty strings when absent, so these
            // three are always overwritten.
            if (jObj.has("salutation")) {
                patientVO.salutation = StringUtils.
                        capitalize(jObj.getString("salutation"));
            } else {
                patientVO.salutation = "";
            }
            if (jObj.has("photoURL")) {
                patientVO.photoURL = BuildConfig.SERVER_ADDRESS + jObj.getString("photoURL");
            } else {
                patientVO.photoURL = "";
            }

            if (jObj.has("phone")) {
                patientVO.phone = jObj.getString("phone");
            }

            if (jObj.has("country")) {
                JSONObject countryJson = jObj.getJSONObject("country");
                patientVO.country = countryJson.getString("name");
            } else {
                patientVO.country = "";
            }

            if (jObj.has("state")) {
                patientVO.state = jObj.getString("state");
            }
            if (jObj.has("city")) {
                // city is read as text and reparsed, which works whether it arrives as a nested
                // object (getString returns its JSON text) or as a string holding JSON; a plain
                // name fails, and the whole result becomes null.
                JSONObject jsonObject = new JSONObject(jObj.getString("city"));
                patientVO.city = jsonObject.getString("name");
            }
            if (jObj.has("organizations")) {
                patientVO.organizations = parseOrganizations(jObj.getJSONArray("organizations"));
            }
            if (jObj.has("credits")) {
                // credits is narrowed from double to float.
                patientVO.credits = (float) jObj.getDouble("credits");
            }
            if (jObj.has("type")) {
                // type may arrive as a number or a string and is parsed as an integer, so "2"
                // gives 2; any non-numeric text gives 0 instead of failing the parse.
                String type = jObj.getString("type");
                try {
                    patientVO.type = Integer.parseInt(type);
                } catch (NumberFormatException nfe) {
                    patientVO.type = 0;
                }
            }

            if (jObj.has("streetLineOne")) {
                patientVO.streetLineOne = jObj.getString("streetLineOne");
            }
            if (jObj.has("streetLineTwo")) {
                patientVO.streetLineTwo = jObj.getString("streetLineTwo");
            }
            if (jObj.has("zipCode")) {
                patientVO.zipCode = jObj.getString("zipCode");
            }
            if (jObj.has("birthDate")) {
                patientVO.birthDate = jObj.getString("birthDate");
            }
            // plan is read from plan, or from plane when plan is absent; if neither is present,
            // the field keeps its prior value.
            if (jObj.has("plan")) {
                patientVO.plan = jObj.getInt("plan");
            } else if (jObj.has("plane")) {
                patientVO.plan = jObj.getInt("plane");
            }

            if (jObj.has("hasHealthHistory")) {
                patientVO.hasHealthHistory = jObj.getBoolean("hasHealthHistory");
            }

            // expirationDate is always overwritten, with an empty string when absent.
            patientVO.expirationDate = jObj.optString("expirationDate", "");

            // The timezone's key and name use optString, so missing members become empty strings
            // instead of aborting; the provider parser uses getString here.
            if (jObj.has("timezone")) {
                JSONObject timezoneJson = jObj.getJSONObject("timezone");
                patientVO.timezone = new Timezone(
                        timezoneJson.optString("key"),
                        timezoneJson.optString("name")
                );
            }

            // The return inside the try is the success path; the trailing return yields null after
            // a failure.
            return patientVO;
        } catch (JSONException e) {
            e.printStackTrace();
            patientVO = null;
        }

        return patientVO;
    }

    /**
     * Builds one OrganizationVO per element, with id and name defaulting to empty strings and
     * billable to true. An element that is not a JSON object is skipped and the rest are kept, so
     * the result is never null.
     */
    private static List<OrganizationVO> parseOrganizations(JSONArray jsonArray) {
        List<OrganizationVO> organizationVOs = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                OrganizationVO organizationVO = new OrganizationVO();
                organizationVO.id = jsonObject.optString("id", "");
                organizationVO.name = jsonObject.optString("name", "");
                organizationVO.billable = jsonObject.optBoolean("billable", true);
                organizationVOs.add(organizationVO);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return organizationVOs;
    }

    /* Parse provider info */
    public static ProviderVO parseProviderInfo(String result, ProviderVO providerVO) {
        // A null target is replaced by a new ProviderVO. On success withFullInfo is set as the
        // last step; on failure null is returned, and a supplied object keeps whatever was set
        // before the error.
        if (providerVO == null) {
            providerVO = new ProviderVO();
        }
        try {
            JSONObject jObj = new JSONObject(result);
            providerVO.id = jObj.getString("id");
            providerVO.firstName = jObj.getString("firstName");
            providerVO.lastName = jObj.getString("lastName");
            // salutation is required here, unlike in the list parser, and its absence returns
            // null.
            providerVO.salutation = StringUtils.capitalize(jObj.getString("salutation"));
            if (jObj.has("rating")) {
                providerVO.rating = jObj.getInt("rating");
            }
            if (jObj.has("votes")) {
                providerVO.votes = jObj.getInt("votes");
            }
            if (jObj.has("photoURL")) {
                providerVO.photoURL = BuildConfig.SERVER_ADDRESS + jObj.getString("photoURL");
            }
            if (jObj.has("speciality")) {
                providerVO.speciality = jObj.getString("speciality").replace(",", ", ");
            } else {
                providerVO.speciality = "";
            }
            // status is always overwritten, with an empty string when absent.
            providerVO.status = jObj.optString("status");
            if (jObj.has("price")) {
                providerVO.price = jObj.getDouble("price");
            }
            if (jObj.has("type")) {
                providerVO.type = jObj.getString("type");
            }

            if (jObj.has("country")) {
                JSONObject countryJson = jObj.getJSONObject("country");
                providerVO.country = countryJson.getString("name");
            }

            if (jObj.has("state")) {
                providerVO.state = jObj.getString("state");
            }
            if (jObj.has("city")) {
                JSONObject jsonObject = new JSONObject(jObj.getString("city"));
                providerVO.city = jsonObject.getString("name");
            }

            if (jObj.has("organizations")) {
                providerVO.organizations = parseOrganizations(jObj.getJSONArray("organizations"));
            }

            if (jObj.has("language")) {
                String languages[] = jObj.getString("language").split(",");
                for (int i = 0; i < languages.length; i++) {
                    languages[i] = languages[i].replace(" ", "\u205f");
                }

                // Arrays.asList has a fixed size, so it is copied into a LinkedList that can grow
                // and shrink.
                providerVO.languages = new LinkedList<String>(
                        Arrays.asList(languages)
                );
            }

            if (jObj.has("communication")) {
                providerVO.communication = jObj.getString("communication");
            }
            if (jObj.has("workExperience")) {
                providerVO.workExperience = jObj.getString("workExperience");
            }
            if (jObj.has("education")) {
                providerVO.education = jObj.getString("education");
            }
            if (jObj.has("professionalStatement")) {
                providerVO.professionalStatement = jObj.getString("professionalStatement");
            }
            if (jObj.has("additionalInformation")) {
                providerVO.additionalInformation = jObj.getString("additionalInformation");
            }
            // typeRate is read after price, so when both are present, price ends up holding
            // typeRate: price 40 with typeRate "55" leaves price at 55.0. typeRate must be
            // numeric, or the whole parse fails.
            if (jObj.has("typeRate")) {
                providerVO.typeRate = jObj.getString("typeRate");
                providerVO.price = jObj.getDouble("typeRate");
            }
            // certifiedState is read twice: here its raw text, which is JSON text when the value
            // is an array, goes to certifiedState, and below the same key is parsed as a list of
            // states.
            if (jObj.has("certifiedState")) {
                providerVO.certifiedState = jObj.getString("certifiedState");
            }
            if (jObj.has("age")) {
                providerVO.age = jObj.getString("age");
            }


            if (jObj.has("favorite")) {
                providerVO.favorite = jObj.getBoolean("favorite");
            }
            if (jObj.has("sendNotification")) {
                providerVO.sendingNotification = jObj.getBoolean("sendNotification");
            }
            if (jObj.has("busy")) {
                // busy is an integer flag, and only 1 means busy.
                providerVO.busy = jObj.getInt("busy") == 1;
            }

            if (jObj.has("email")) {
                providerVO.email = jObj.getString("email");
            }
            if (jObj.has("phone")) {
                providerVO.phone = jObj.getString("phone");
            }
            if (jObj.has("streetLineOne")) {
                providerVO.streetLineOne = jObj.getString("streetLineOne");
            }
            if (jObj.has("streetLineTwo")) {
                providerVO.streetLineTwo = jObj.getString("streetLineTwo");
            }
            if (jObj.has("zipCode")) {
                providerVO.zipCode = jObj.getString("zipCode");
            }
            if (jObj.has("birthDate")) {
                providerVO.birthDate = jObj.getString("birthDate");
            }
            if (jObj.has("professionalCertification")) {
                providerVO.professionalCertification = jObj.getString("professionalCertification");
            }
            if (jObj.has("hospitalAffiliation")) {
                providerVO.hospitalAffiliation = jObj.getString("hospitalAffiliation");
            }
            if (jObj.has("licenseNumber")) {
                providerVO.licenseNumber = jObj.getString("licenseNumber");
            }
            if (jObj.has("npiNumber")) {
                providerVO.npiNumber = jObj.getString("npiNumber");
            }
            // Each state entry needs state and detail, while id is optional. certifiedStates gets
            // a new list in both branches, so it is never null after a successful parse.
            if (jObj.has("certifiedState")) {
                providerVO.certifiedStates = new ArrayList<StateVO>();
                JSONArray jArr = jObj.getJSONArray("certifiedState");
                for (int i = 0, n = jArr.length(); i < n; i++) {
                    StateVO state = new StateVO();
                    JSONObject stateJson = (JSONObject) jArr.get(i);
                    state.state = stateJson.getString("state");
                    state.detail = stateJson.getString("detail");
                    if (stateJson.has("id")) {
                        state.id = stateJson.getInt("id");
                    }
                    providerVO.certifiedStates.add(state);
                }
            }  else {
                providerVO.certifiedStates = new ArrayList<StateVO>();
            }

            // Here the timezone's key and name are both required; a timezone without either fails
            // the whole provider parse.
            if (jObj.has("timezone")) {
                JSONObject timezoneJson = jObj.getJSONObject("timezone");
                providerVO.timezone = new Timezone(
                        timezoneJson.getString("key"),
                        timezoneJson.getString("name")
                );
            }

            providerVO.withFullInfo = true;


        } catch (JSONException e) {
            e.printStackTrace();
            providerVO = null;
        }

        return providerVO;
    }

    /* Parse provider time of consultation */
    public static void parseProviderTimeConsultationByDay(String result, ProviderVO providerVO) {
        // Produces a one-element list holding a single map keyed by integer strings in numeric
        // order; withConsultationTime is set only after a successful parse.
        try {
            JSONObject jObj = new JSONObject(result);
            List<TreeMap<String, String>> consArray = new ArrayList<TreeMap<String, String>>();
            TreeMap<String, String> map = new TreeMap<String, String>(new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // Keys are compared as integers, so "10" follows "9", which plain string order
                    // would reverse; a non-numeric key makes Integer.valueOf throw
                    // NumberFormatException, which is not a JSONException.
                    return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
                }
            });
            parseVectorIndexedArrays(jObj, map);
            consArray.add(map);
            providerVO.consultationTime = consArray;
            providerVO.withConsultationTime = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void parseProviderTimeConsultation(String result, ProviderVO providerVO) {
        try {
            JSONArray jArr = new JSONArray(result);
            List<TreeMap<String, String>> consArray = new ArrayList<TreeMap<String, String>>();
            // The array is walked from last to first and the list is reversed afterwards, so the
            // net order matches the input: for A, B, C the loop adds C, B, A and the reverse
            // restores A, B, C.
            for (int i = jArr.length() - 1; i >= 0; i--) {
                // Each element must be a JSON object with numeric keys; one bad element aborts the
                // method and leaves consultationTime untouched.
                JSONObject jObj = jArr.getJSONObject(i);
                TreeMap<String, String> map = new TreeMap<String, String>(new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
                    }
                });
                // Values that are empty strings are skipped by parseVectorIndexedArrays, so a slot
                // with no value has no key in its map.
                parseVectorIndexedArrays(jObj, map);
                consArray.add(map);
            }
            Collections.reverse(consArray);
            providerVO.consultationTime = consArray;
            providerVO.withConsultationTime = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /* Get provider filters */
    public static Map<String, Map<String, String>> parseProviderFilters(String result) {
        // Returns filter groups keyed by group name, each an ordered map of option key to label,
        // or null if the payload is not a JSON object.
        Map<String, Map<String, String>> resultMap = new LinkedHashMap<>();
        // The TreeMap visits group names alphabetically, and each value is the group's raw JSON
        // text, since getString turns nested objects and arrays into text.
        Map<String, String> semiDecodedMap = new TreeMap<String, String>();

        try {
            JSONObject jObj = new JSONObject(result);
            parseVectorIndexedArrays(jObj, semiDecodedMap);

            for (Map.Entry<String, String> entry : semiDecodedMap.entrySet()) {
                Map<String, String> filterInfo;
                // certifiedStates is ordered by natural string order, countries by array order,
                // and every other group by numeric key.
                if (entry.getKey().equals("certifiedStates")) {
                    filterInfo = new TreeMap<String, String>();
                } else if (entry.getKey().equals("countries")) {
                    filterInfo = new LinkedHashMap<String, String>();
                } else {
                    filterInfo = new TreeMap<String, String>(new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
                        }
                    });
                }

                if (entry.getKey().equals("countries")) {
                    // countries arrives as an array of {id, name} objects rather than a keyed
                    // object, so it is flattened with id as key and name as value.
                    parseCountriesReversed(entry.getValue(), filterInfo);
                } else {
                    parseVectorIndexedArrays(entry.getValue(), filterInfo);
                }
                // Copying into a LinkedHashMap fixes the order chosen above and drops the
                // comparator, so later lookups with non-numeric keys go through hashing instead of
                // Integer.valueOf.
                resultMap.put(entry.getKey(), new LinkedHashMap<String, String>(filterInfo));
            }

            // The map built above is replaced by the TreeMap from sortFilters, which decides the
            // final group order.
            resultMap = sortFilters(resultMap);

        } catch (JSONException e) {
            e.printStackTrace();
            resultMap = null;
        }

        return resultMap;
    }

    /**
     * Reorders groups by a fixed rank: countries, specialities, providerTypes, certifiedStates,
     * then languages. Any other group ranks -1 and so comes before all of them; for example,
     * languages, cities and countries come out as cities, countries, languages.
     */
    private static Map<String, Map<String, String>> sortFilters(Map<String, Map<String, String>> resultMap) {
        final Map<String, Integer> filterValues = new HashMap<String, Integer>();
        filterValues.put("countries", 0);
        filterValues.put("specialities", 1);
        filterValues.put("providerTypes", 2);
        filterValues.put("certifiedStates", 3);
        filterValues.put("languages", 4);

        Map<String, Map<String, String>> result = new TreeMap<String, Map<String, String>>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // A name missing from the rank table maps to -1 instead of null, so the arithmetic
                // below never unboxes a null.
                Integer leftValue = filterValues.get(lhs);
                leftValue = leftValue == null ? -1 : leftValue;

                Integer rightValue = filterValues.get(rhs);
                rightValue = rightValue == null ? -1 : rightValue;

                // Groups of one rank (those outside the table) go by name, so that each is kept.
                return leftValue.equals(rightValue) ? lhs.compareTo(rhs) : leftValue - rightValue;
            }
        });

        // putAll inserts through the comparator, so the input map's own order plays no part in the
        // result.
        result.putAll(resultMap);

        return result;
    }

    /* Parse provider time of availability */
    public static void parseProviderAvailability(String result, ProviderVO providerVO) {
        try {
            // A null or empty payload counts as having no schedule rather than as an error.
            if (result == null || result.length() == 0) {
                // No schedule: 7 empty days of 24 hours each
                providerVO.availabilityTime = new ArrayList<int[]>(7);
                for (int i = 0; i < 7; i++) {
                    // New int arrays are zero-filled, so every hour starts at 0.
                    int[] adayInt = new int[24];
                    providerVO.availabilityTime.add(adayInt);
                }
            } else {
                // Otherwise the payload is an array of integer arrays; the row count and each
                // row's length come from the data and are not forced to 7 and 24.
                JSONArray jArr = new JSONArray(result);
                int arrLength = jArr.length();
                providerVO.availabilityTime = new ArrayList<int[]>(arrLength);
                for (int i = 0; i < arrLength; i++) {
                    JSONArray aDayArr;
                    aDayArr = jArr.getJSONArray(i);
                    int daysLength = aDayArr.length();
                    int[] adayInt = new int[daysLength];
                    for (int j = 0; j < daysLength; j++) {
                        adayInt[j] = aDayArr.getInt(j);
                    }
                    providerVO.availabilityTime.add(adayInt);
                }
            }

            // withAvailability is set only when parsing finishes; after a failure,
            // availabilityTime may hold the rows read so far while the flag stays untouched.
            providerVO.withAvailability = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* Get discount info */
    public static DiscountVO parseDiscount(String result) {
        DiscountVO discountVO = new DiscountVO();

        // Returns null for null input or a parse failure; otherwise error is required, while
        // discount and discount_type are optional.
        if (result != null) {
            try {
                JSONObject jObj = new JSONObject(result);
                discountVO.error = jObj.getBoolean("error");
                if (jObj.has("discount")) {
                    discountVO.discount = jObj.getInt("discount");
                }
                if (jObj.has("discount_type")) {
                    discountVO.discountType = jObj.getString("discount_type");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                discountVO = null;
            }
        } else {
            discountVO = null;
        }

        return discountVO;
    }


    public static List<ProviderRateVO> parseProviderRates(String result) {
        // Each rating needs an integer rate, and text defaults to an empty string; any bad element
        // turns the whole result into null.
        List<ProviderRateVO> ratings = new ArrayList<ProviderRateVO>();
        try {
            JSONArray jArr = new JSONArray(result);
            for (int i = 0, n = jArr.length(); i < n; i++) {
                JSONObject jObj = (JSONObject) jArr.get(i);
                ProviderRateVO rate = new ProviderRateVO();
                rate.rate = jObj.getInt("rate");
                if (jObj.has("text")) {
                    rate.text = jObj.getString("text");
                } else {
                    rate.text = "";
                }
                ratings.add(rate);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ratings = null;
        }

        return ratings;
    }

    /**
     * Flattens an organization lookup object into the caller's map through
     * parseVectorIndexedArrays, dropping empty values.
     */
    public static void parseOrganizations(String result, Map<String, String> map) {
        parseVectorIndexedArrays(result, map);
    }


    /*get health history info*/

    public static HealthHistoryVO parseHealthHistory(String result) {

        // Always returns an object: after a failure, the fields read so far are kept and the rest
        // stay at their initial values, so the return value does not show whether parsing
        // finished.
        HealthHistoryVO healthInfo = new HealthHistoryVO();
        try {
            JSONObject job = new JSONObject(result);
            //personal info
            if (job.has("name"))
                healthInfo.name = job.getString("name");
            // mobilePhone is always overwritten, with an empty string when absent.
            healthInfo.mobilePhone = job.optString("mobilePhone");
            if (job.has("gender"))
                healthInfo.gender = job.getString("gender");
            if (job.has("birthDate"))
                healthInfo.dateOfBirth = job.getString("birthDate");
            if (job.has("weight"))
                healthInfo.weight = job.getString("weight");
            if (job.has("height"))
                healthInfo.height = job.getString("height");
            if (job.has("maritalStatus"))
                healthInfo.maritalStatus = job.getString("maritalStatus");

            //doctors information
            if (job.has("doctorNameAndAddress"))
                healthInfo.primaryCareDoctorNameAddress = job.getString("doctorNameAndAddress");
            if (job.has("doctorFax"))
                healthInfo.primaryCareDoctorFax = job.getString("doctorFax");
            if (job.has("doctorPhone"))
                healthInfo.primaryCareDoctorPhone = job.getString("doctorPhone");

            //child hood illnesses
            if (job.has("childhoodIllness")) {
                JSONArray jArr = job.getJSONArray("childhoodIllness");
                for (int i = 0, n = jArr.length(); i < n; i++) {
                    // Items are appended to the collections already held by the HealthHistoryVO,
                    // which must be non-null for these adds to work.
                    healthInfo.childHoodIllness.add(jArr.getString(i));
                }
            }

            //tobacco history
            if (job.has("tobacco"))
                healthInfo.tobaccoUsage = job.getString("tobacco");
            if (job.has("tobaccoMuch"))
                healthInfo.tobaccoQuantity = job.getString("tobaccoMuch");
            if (job.has("tobaccoOften"))
                healthInfo.tobaccoFrequency = job.getString("tobaccoOften");

            //alcohol consumption
            if (job.has("alcohol"))
                healthInfo.alcoholUsage = job.getString("alcohol");
            if (job.has("alcoholMuch"))
                healthInfo.alcoholQuantity = job.getString("alcoholMuch");
            if (job.has("alcoholOften"))
                healthInfo.alcoholFrequency = job.getString("alcoholOften");

            //chronic illnesses
            if (job.has("diagnosis"))
                healthInfo.diagnosis = job.getString("diagnosis");

            //surgeries
            if (job.has("surgeries")) {
                JSONArray jArr = job.getJSONArray("surgeries");
                for (int i = 0, n = jArr.length(); i < n; i++) {
                    HospitalizationInfoVO surgeryInfo;
                    // An element whose text is "[]", an empty array, is skipped; any other element
                    // must be a JSON object, or getJSONObject throws and ends the whole parse.
                    if (jArr.getString(i).equals("[]")) {
                        surgeryInfo = null;
                    } else {
                        // Surgeries and hospitalizations both become HospitalizationInfoVO; for
                        // surgeries, the proced key fills reason.
                        surgeryInfo = parseSurgeryInfo(jArr.getJSONObject(i));
                    }
                    if (surgeryInfo != null)
                        healthInfo.surgeries.add(surgeryInfo);
                }
            }

            //hospitalizations
            if (job.has("hospitalizations")) {
                JSONArray jArr = job.getJSONArray("hospitalizations");
                for (int i = 0, n = jArr.length(); i < n; i++) {
                    HospitalizationInfoVO hospitalizationInfo;
                    if (jArr.getString(i).equals("[]")) {
                        hospitalizationInfo = null;
                    } else {
                        hospitalizationInfo = parseHospitalizationInfo(jArr.getJSONObject(i));
                    }
                    if (hospitalizationInfo != null)
                        healthInfo.hospitalizations.add(hospitalizationInfo);
                }
            }

            //current medications
            if (job.has("drugs")) {
                JSONArray jArr = job.getJSONArray("drugs");
                for (int i = 0, n = jArr.length(); i < n; i++) {
                    DrugInfoVO drugInfo;
                    if (jArr.getString(i).equals("[]")) {
                        drugInfo = null;
                    } else {
                        drugInfo = parseDrugInfo(jArr.getJSONObject(i));
                    }
                    if (drugInfo != null)
                        healthInfo.drugs.add(drugInfo);
                }
            }

            //allergies
            if (job.has("allergiesToMedications")) {
                JSONArray jArr = job.getJSONArray("allergiesToMedications");
                for (int i = 0, n = jArr.length(); i < n; i++) {
                    AllergyInfoVO allergyInfo;
                    if (jArr.getString(i).equals("[]")) {
                        allergyInfo = null;
                    } else {
                        allergyInfo = parseAllergyInfo(jArr.getJSONObject(i));
                    }
                    if (allergyInfo != null)
                        healthInfo.allergies.add(allergyInfo);
                }
            }

            //family members
            if (job.has("familyMembers")) {
                JSONArray jArr = job.getJSONArray("familyMembers");
                for (int i = 0, n = jArr.length(); i < n; i++) {
                    // Family members get no "[]" check, so every element must be a JSON object.
                    FamilyMemberVO familyMemberInfo = parseFamilyMemberInfo(jArr.getJSONObject(i));
                    if (familyMemberInfo != null)
                        healthInfo.familyMembers.add(familyMemberInfo);
                }
            }

            //symptoms
            if (job.has("symptoms")) {
                JSONArray jArr = job.getJSONArray("symptoms");
                for (int i = 0, n = jArr.length(); i < n; i++) {
                    String temp = jArr.getString(i);
                    // The marker values recent_changes and other are left out of the symptom list;
                    // their details come from the recentChanges and otherSymptom keys below.
                    if (!temp.equals("recent_changes") && !temp.equals("other"))
                        healthInfo.symptoms.add(jArr.getString(i));
                }
            }
            if (job.has("recentChanges"))
                healthInfo.recentChanges = job.getString("recentChanges");
            if (job.has("otherSymptom"))
                healthInfo.otherSymptom = job.getString("otherSymptom");

            //preferred pharmacy
            if (job.has("pharmacyName"))
                healthInfo.preferredPharmacyName = job.getString("pharmacyName");
            if (job.has("pharmacyAddress"))
                healthInfo.preferredPharmacyAddress = job.getString("pharmacyAddress");
            if (job.has("pharmacyPhone"))
                healthInfo.preferredPharmacyPhone = job.getString("pharmacyPhone");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return healthInfo;
    }

    /**
     * Copies member (as kin), gender, age and problem when present; null is returned only when one
     * of these reads throws JSONException.
     */
    private static FamilyMemberVO parseFamilyMemberInfo(JSONObject jobj) {
        FamilyMemberVO familyMemberInfo = new FamilyMemberVO();
        try {

            if (jobj.has("member")) {
                familyMemberInfo.kin = jobj.getString("member");
            }
            if (jobj.has("gender")) {
                familyMemberInfo.gender = jobj.getString("gender");
            }

            if (jobj.has("age")) {
                familyMemberInfo.age = jobj.getString("age");
            }

            if (jobj.has("problem")) {
                familyMemberInfo.problem = jobj.getString("problem");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            familyMemberInfo = null;
        }

        return familyMemberInfo;
    }

    /**
     * Copies name and reaction when present, and returns null only if a read throws.
     */
    private static AllergyInfoVO parseAllergyInfo(JSONObject jobj) {
        AllergyInfoVO allergyInfo = new AllergyInfoVO();
        try {

            if (jobj.has("name"))
                allergyInfo.name = jobj.getString("name");
            if (jobj.has("reaction"))
                allergyInfo.reaction = jobj.getString("reaction");

        } catch (JSONException e) {
            e.printStackTrace();
            allergyInfo = null;
        }

        return allergyInfo;
    }

    /**
     * Copies name, strength and frequency when present, and returns null only if a read throws.
     */
    private static DrugInfoVO parseDrugInfo(JSONObject jobj) {
        DrugInfoVO drugInfo = new DrugInfoVO();
        try {
            if (jobj.has("name"))
                drugInfo.name = jobj.getString("name");
            if (jobj.has("strength"))
                drugInfo.strength = jobj.getString("strength");
            if (jobj.has("frequency"))
                drugInfo.frequency = jobj.getString("frequency");
        } catch (JSONException e) {
            e.printStackTrace();
            drugInfo = null;
        }

        return drugInfo;
    }

    /**
     * Copies year, reason and hospital when present, and returns null only if a read throws.
     */
    private static HospitalizationInfoVO parseHospitalizationInfo(JSONObject jobj) {
        HospitalizationInfoVO hospitalizationInfo = new HospitalizationInfoVO();
        try {

            if (jobj.has("year"))
                hospitalizationInfo.year = jobj.getString("year");
            if (jobj.has("reason"))
                hospitalizationInfo.reason = jobj.getString("reason");
            if (jobj.has("hospital"))
                hospitalizationInfo.hospital = jobj.getString("hospital");

        } catch (JSONException e) {
            e.printStackTrace();
            hospitalizationInfo = null;
        }

        return hospitalizationInfo;
    }

    /**
     * Fills the same shape as a hospitalization, but takes reason from the proced key.
     */
    private static HospitalizationInfoVO parseSurgeryInfo(JSONObject jobj) {
        HospitalizationInfoVO hospitalizationInfo = new HospitalizationInfoVO();
        try {

            if (jobj.has("year"))
                hospitalizationInfo.year = jobj.getString("year");
            if (jobj.has("proced"))
                hospitalizationInfo.reason = jobj.getString("proced");
            if (jobj.has("hospital"))
                hospitalizationInfo.hospital = jobj.getString("hospital");

        } catch (JSONException e) {
            e.printStackTrace();
            hospitalizationInfo = null;
        }

        return hospitalizationInfo;
    }

    /**
     * Maps country name to id for each {id, name} element; two countries with one name keep the
     * later id, and a failure keeps the entries added before it.
     */
    public static void parseCountries(String data, Map<String, String> countriesMap) {
        try {
            JSONArray countriesArray = new JSONArray(data);
            for (int i = 0; i < countriesArray.length(); i++) {
                JSONObject countryJson = countriesArray.getJSONObject(i);
                countriesMap.put(countryJson.getString("name"), countryJson.getString("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverse of parseCountries, mapping id to name; parseProviderFilters uses this form for its
     * countries group.
     */
    public static void parseCountriesReversed(String data, Map<String, String> countriesMap) {
        try {
            JSONArray countriesArray = new JSONArray(data);
            for (int i = 0; i < countriesArray.length(); i++) {
                JSONObject countryJson = countriesArray.getJSONObject(i);
                countriesMap.put(countryJson.getString("id"), countryJson.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text entry point for the object flattener below; a payload that is not a JSON object leaves
     * the map unchanged.
     */
    private static void parseVectorIndexedArrays(String result, Map<String, String> map) {
        try {
            JSONObject jObj = new JSONObject(result);
            parseVectorIndexedArrays(jObj, map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text entry point for the value-to-key flattener, so the map receives the JSON values as its
     * keys.
     */
    public static void parseVectorIndexedArraysReversed(String result, Map<String, String> map) {
        try {
            JSONObject jObj = new JSONObject(result);
            parseVectorIndexedArraysReversed(jObj, map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void parseVectorIndexedLanguageArrays(String result,
                                                         Map<String, String> map) {
        try {
            JSONObject jObj = new JSONObject(result);
            for (@SuppressWarnings("rawtypes") Iterator i = jObj.keys(); i.hasNext(); ) {
                String key = (String) i.next();
                // getString turns numbers and nested values into text, so non-string values are
                // stored as that text.
                map.put(key, jObj.getString(key).replace(" ", "\u205f"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each key and its value's text into the map, skipping values that are empty strings.
     * Because getString turns nested objects and arrays into JSON text, parseProviderFilters can
     * flatten the outer object first and reparse each group from its string. A failure stops the
     * loop and keeps the entries already put.
     */
    private static void parseVectorIndexedArrays(JSONObject jObj,
                                                 Map<String, String> map) {
        try {
            for (@SuppressWarnings("rawtypes") Iterator i = jObj.keys(); i.hasNext(); ) {
                String key = (String) i.next();
                // An empty value is dropped, so {"1":"a","2":""} adds only the entry 1 to a.
                if (!jObj.getString(key).equals("")) {
                    map.put(key, jObj.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Walks the keys like the core flattener but stores value to key; when two keys share a value,
     * the key visited later overwrites the earlier one, so {"1":"x","2":"x"} keeps one entry for
     * x.
     */
    private static void parseVectorIndexedArraysReversed(JSONObject jObj,
                                                         Map<String, String> map) {
        try {
            for (@SuppressWarnings("rawtypes") Iterator i = jObj.keys(); i.hasNext(); ) {
                String key = (String) i.next();
                if (!jObj.getString(key).equals("")) {
                    map.put(jObj.getString(key), key);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends each element's text to the list; a payload that is not an array leaves the list
     * unchanged.
     */
    private static void parseSimpleArray(String result, List<String> list) {
        try {
            JSONArray jArr = new JSONArray(result);
            for (int i = 0, n = jArr.length(); i < n; i++) {
                list.add(jArr.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the message field of an error response, or null when that field is absent or the
     * text is not a JSON object.
     */
    public static String parseDiscountError(String to) {
        String msg = null;
        try {
            JSONObject jObj = new JSONObject(to);
            if (jObj.has("message")) {
                msg = jObj.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * Builds one string from the first error of each listed form field under errors.children, in
     * the fixed order below, with one message per line; when there are no errors the result is
     * empty.
     */
    public static String parseProviderRegistrationErrors(String result) {
        String errMsg = "";
        try {
            JSONObject jObj = new JSONObject(result);
            // Both errors and its children object must exist, otherwise the result stays an empty
            // string.
            if (jObj.has("errors") && jObj.getJSONObject("errors").has("children")) {
                jObj = jObj.getJSONObject("errors").getJSONObject("children");
                // Each field name must be present in children: a missing one makes getString
                // throw, which ends the chain but keeps the messages already appended. For
                // example, errors on email and zipCode alone give the email message, a newline,
                // the zip message and a newline.
                errMsg += getErrorFromList("salutation", jObj);
                errMsg += getErrorFromList("firstName", jObj);
                errMsg += getErrorFromList("lastName", jObj);
                errMsg += getErrorFromList("email", jObj);
                errMsg += getErrorFromList("mobilePhone", jObj);
                errMsg += getErrorFromList("streetLineOne", jObj);
                errMsg += getErrorFromList("streetLineTwo", jObj);
                errMsg += getErrorFromList("state", jObj);
                errMsg += getErrorFromList("zipCode", jObj);
                errMsg += getErrorFromList("country", jObj);
                errMsg += getErrorFromList("languages", jObj);
                errMsg += getErrorFromList("languages_all", jObj);
                errMsg += getErrorFromList("birthDate", jObj);
                errMsg += getErrorFromList("education", jObj);
                errMsg += getErrorFromList("licenseNumber", jObj);
                errMsg += getErrorFromList("NPINumber", jObj);
                errMsg += getErrorFromList("experience", jObj);
                errMsg += getErrorFromList("profStatement", jObj);
                errMsg += getErrorFromList("additionalInfo", jObj);
                errMsg += getErrorFromList("providerType", jObj);
                errMsg += getErrorFromList("specialities", jObj);
                errMsg += getErrorFromList("boardCertification", jObj);
                errMsg += getErrorFromList("affiliation", jObj);
                errMsg += getErrorFromList("organization", jObj);
                errMsg += getErrorFromList("city", jObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errMsg;
    }

    /**
     * Returns the first message in children.<key>.error followed by a newline, or an empty string
     * when the field's value is an empty array.
     */
    private static String getErrorFromList(String key, JSONObject jObj) throws JSONException {
        String msg = "";
        // The value is read as text first, so an empty array, whose text is "[]", is recognised
        // before getJSONObject is attempted.
        if (prevalidateRegError(jObj.getString(key))) {
            JSONArray jArr = jObj.getJSONObject(key).getJSONArray("error");
            // Only the first message per field is used, and an empty error array makes
            // getString(0) throw.
            msg += jArr.getString(0) + "\n";
        }

        return msg;
    }

    /**
     * Returns false only for the exact text "[]"; an empty object or any other text counts as
     * carrying an error.
     */
    private static boolean prevalidateRegError(String val) {
        if (val.equals("[]")) {
            return false;
        }

        return true;
    }

    public static int parseMinimalSupportedVersion(String version) {
        // Reads minVersion through parseVersion, which gives 0 when the JSON is invalid or the key
        // is missing.
        return parseVersion(version, "minVersion");
    }

    public static int parseLatestVersion(String version) {
        // Reads lastVersion, with the same failure value as minVersion.
        return parseVersion(version, "lastVersion");
    }

    /**
     * Reads the key as text and converts it to an int, so {"minVersion":"42"} gives 42; invalid
     * JSON or a missing key leaves 0. Text that is not an integer, such as "1.2", makes
     * Integer.valueOf throw NumberFormatException, which is not a JSONException.
     */
    private static int parseVersion(String version, String key) {
        int res = 0;

        try {
            JSONObject jObj = new JSONObject(version);
            res = Integer.valueOf(jObj.getString(key));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Appends one Timezone per element to the caller's list without clearing it; each element
     * needs both key and name, and a bad element stops the loop while keeping those already added.
     */
    public static void parseTimezones(String timezones, List<Timezone> mTimezonesList) {
        try {
            JSONArray timezonesArray = new JSONArray(timezones);
            for (int i = 0; i < timezonesArray.length(); i++) {
                JSONObject timezoneJson = timezonesArray.getJSONObject(i);
                mTimezonesList.add(new Timezone(
                        timezoneJson.getString("key"),
                        timezoneJson.getString("name")
                ));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns callHistoryId as text, or null if the payload is invalid or lacks that key.
     */
    public static String parseCallHistoryId(String result) {
        String callHistoryId = null;

        try {
            JSONObject resultJson = new JSONObject(result);
            callHistoryId = resultJson.getString("callHistoryId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return callHistoryId;
    }

    /**
     * Never returns null: missing fields get defaults (an empty id, a fixed default name, billable
     * true), and a payload that is not a JSON object yields an object with only its constructor
     * values.
     */
    public static OrganizationVO parseOrganization(String response) {
        OrganizationVO organizationVO = new OrganizationVO();

        try {
            JSONObject jsonObject = new JSONObject(response);
            // These keys carry an organization_ prefix, unlike the per-element keys read by the
            // array parser.
            organizationVO.id = jsonObject.optString("organization_id", "");
            organizationVO.name = jsonObject.optString("organization_name", "CareConnect");
            organizationVO.billable = jsonObject.optBoolean("billable", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return organizationVO;
    }

    /**
     * Returns the logo field, or an empty string when it is absent because optString is used; the
     * result is null only when the response is not a JSON object.
     */
    @Nullable
    public static String parseLogoInfo(String response) {
        String logoUrl = null;
        try {
            JSONObject jsObj = new JSONObject(response);
            logoUrl = jsObj.optString("logo");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return logoUrl;
    }
}
