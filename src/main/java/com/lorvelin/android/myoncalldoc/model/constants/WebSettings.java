/*
 * Builds each server endpoint URL the app uses from one base address. The v1, v2 and v3 API roots
 * append a version segment to the base, and each endpoint constant appends its route to one of
 * those roots. Changing the base address therefore moves all derived endpoints together. Only the
 * v3 root is private, so outside code reaches v3 routes through the named endpoint constants or
 * the trimmed base form.
 */
package com.lorvelin.android.myoncalldoc.model.constants;

/**
 * Contains server addresses and other WEB settings
 */

public class WebSettings {
    /**
     * Every value below is derived from this base except the socket address, the contact email and
     * the relative provider-types path. The base ends in a slash so suffixes can be appended
     * directly.
     */
    public static final String SERVER_ADDRESS = "https://app-server.example/";

    /**
     * Each of the three versioned roots ends with a slash, and the endpoint constants append their
     * routes with no leading slash.
     */
    public static final String API_V1_ADDRESS = SERVER_ADDRESS + "api/v1/";
    /**
     * Kept private, so outside code gets v3 routes only through the endpoint constants or
     * API_V3_BASE_ADDRESS.
     */
    private static final String API_V3_ADDRESS = SERVER_ADDRESS + "api/v3/";
    public static final String API_V2_ADDRESS = SERVER_ADDRESS + "api/v2/";

    /**
     * Cuts the last character, which is the trailing slash, so a root ending in "api/v3/" becomes
     * one ending in "api/v3".
     */
    public static final String API_V3_BASE_ADDRESS = API_V3_ADDRESS.substring(0, API_V3_ADDRESS.length() - 1);


    /**
     * A separate literal on its own port rather than a value derived from the base address, so it
     * has to be changed on its own when the server moves.
     */
    public static final String SOCKET_ADDRESS = "https://app-server.example:8081";

    /**
     * A folder under the base address, not under any API root; it ends with a slash so a file name
     * can be appended.
     */
    public static final String AUDIO_FOLDER_ADDRESS = SERVER_ADDRESS + "speech/audio/";
    /**
     * An email address, not a URL, although it sits among the endpoints.
     */
    public static final String CONTACT_US_ADDRESS = "admin@app-server.example";

    /**
     * Ending a chat and placing a call use the v2 root; the only other v2 route is the provider
     * filter list at the end of the class.
     */
    public static final String API_END_CHAT = API_V2_ADDRESS + "endChat";
    public static final String API_CALL = API_V2_ADDRESS + "call";

    /**
     * The routes in this group use the v3 root. More v3 routes appear further down, for the
     * organization code check and for reading health history.
     */
    public static final String API_CALL_APPOINTMENT = API_V3_ADDRESS + "callAppointment";
    public static final String API_BUY_PRODUCT = API_V3_ADDRESS + "buy.product";
    public static final String API_GET_PLANS = API_V3_ADDRESS + "get.plans";
    public static final String API_REGISTER_PATIENT = API_V3_ADDRESS + "users/patient/create";
    public static final String API_REGISTER_PROVIDER = API_V3_ADDRESS + "user/provider/create";

    public static final String API_GET_PROVIDERS = API_V3_ADDRESS + "get.providersList";
    public static final String API_GET_PROVIDER_INFO = API_V3_ADDRESS + "get.providerInfo";
    public static final String API_GET_PATIENT_INFO = API_V3_ADDRESS + "get.patientInfo";
    public static final String API_GET_LOGO = API_V3_ADDRESS + "get.userLogo";
    /**
     * The provider and patient profile edits share one identical URL; the two constants only tell
     * the callers apart.
     */
    public static final String API_EDIT_PROFILE_PROVIDER = API_V3_ADDRESS + "user/profile/edit";
    public static final String API_EDIT_PROFILE_PATIENT = API_V3_ADDRESS + "user/profile/edit";


    /**
     * From here on, routes use the v1 root unless their expression names another root.
     */
    public static final String API_LOGIN = API_V1_ADDRESS + "login";
    public static final String API_LOGIN_FACEBOOK = API_V1_ADDRESS + "facebook-login";
    public static final String API_FORGOT_PASSWORD = API_V1_ADDRESS + "forgot.password";
    public static final String API_RESET_PASSWORD = API_V1_ADDRESS + "user/reset-password";
    public static final String API_UPLOAD_AVATAR = API_V1_ADDRESS + "uploadImage";
    public static final String API_CHECK_EMAIL = API_V1_ADDRESS + "user/check-email";
    public static final String API_CHANGE_PASSWORD = API_V1_ADDRESS + "change.password";

    public static final String API_GET_LANGUAGES = API_V1_ADDRESS + "languages/all";

    public static final String API_GET_SPECIALITIES = API_V1_ADDRESS + "get.specialities";
    public static final String API_GET_ORGANIZATIONS = API_V1_ADDRESS + "get.organizations";

    public static final String API_GET_SESSION_INFO = API_V1_ADDRESS + "get.sessionInfo";

    public static final String API_GET_PROVIDER_RATES = API_V1_ADDRESS + "get.providerRates";

    public static final String API_GET_PROVIDER_SCHEDULE = API_V1_ADDRESS + "get.providerSchedule";
    public static final String API_SAVE_PROVIDERS_SCHEDULE = API_V1_ADDRESS + "save.provider.schedule";

    public static final String API_BOOK_CONSULTATION = API_V1_ADDRESS + "book.consultation";
    public static final String API_GET_PROVIDER_TIME_CONSULTATION = API_V1_ADDRESS + "get.providerTimeConsultation";
    public static final String API_GET_PROVIDER_TIME_BY_DAY = API_V1_ADDRESS + "get.providerDayConsultation";
    public static final String API_GET_LAST_VERSION = API_V1_ADDRESS + "get.lastVersion";
    public static final String API_SEND_ME_NOTIFICATIONS = API_V1_ADDRESS + "send.me.notifications";
    public static final String API_STOP_SENDING_NOTIFICATIONS = API_V1_ADDRESS + "not.send.me.notifications";
    public static final String API_GET_TIMEZONES = API_V1_ADDRESS + "get.timezones";

    /**
     * Uses the v3 root even though the routes around it use v1.
     */
    public static final String API_CHECK_ORGANIZATION_CODE = API_V3_ADDRESS + "validateOrganizationCode";

    public static final String API_CHECK_DISCOUNT = API_V1_ADDRESS + "check.discount";

    public static final String API_GET_PROVIDER_CALL_HISTORY = API_V1_ADDRESS + "get.providerCallHistory";
    public static final String API_GET_PROVIDER_REQUESTS = API_V1_ADDRESS + "get.providerRequests";

    public static final String API_CONFIRM_REQUEST = API_V1_ADDRESS + "confirm.request";
    public static final String API_DECLINE_REQUEST = API_V1_ADDRESS + "decline.request";

    public static final String API_GET_PATIENT_REQUESTS = API_V1_ADDRESS + "get.patientRequests";
    public static final String API_CHARGE_CALL = API_V1_ADDRESS + "chargeCall";

    public static final String API_GET_PROVIDER_CALL_HISTORY_FULL_INFO = API_V1_ADDRESS + "get.providerCallHistoryFullInfo";
    public static final String API_SAVE_PROVIDER_CALL_HISTORY_TEXT_NOTES = API_V1_ADDRESS + "save.providerCallHistoryTextNotes";
    public static final String API_UPLOAD_AUDIO_NOTES = API_V1_ADDRESS + "save.providerCallHistoryAudioNotes";

    public static final String API_GET_PROVIDER_TYPES = API_V1_ADDRESS + "providerTypes";

    public static final String API_SAVE_HEALTH_HISTORY = API_V1_ADDRESS + "save.healthHistory";

    /**
     * A relative path with a leading slash that is not attached to any root, so the caller must
     * supply the base. By contrast, API_GET_PROVIDER_TYPES above is a full v1 URL.
     */
    public static final String API_GET_PROVIDER_TYPES_LIST = "/providerTypes";

    public static final String API_GET_PROVIDER_TYPES_PRICES_LIST = API_V1_ADDRESS + "providerTypePrices";

    public static final String API_RATE_SESSION = API_V1_ADDRESS + "rateSession";

    public final static String API_GET_CITIES = API_V1_ADDRESS + "get.cities";
    public final static String API_GET_COUNTRIES = API_V1_ADDRESS + "get.countries";
    public final static String API_GET_CITIES_BY_COUNTRY = API_V1_ADDRESS + "get.cityByCountry";

    public final static String API_GET_PATIENT_CALL_HISTORY = API_V1_ADDRESS + "get.patientCallHistory";

    /**
     * A v3 route, while saving health history above goes to the v1 root.
     */
    public final static String API_GET_HEALTH_HISTORY = API_V3_ADDRESS + "get.healthHistory";

    public final static String API_ADD_PROVIDER_TO_FAVOURITES = API_V1_ADDRESS + "add.providerToFavourite";
    public final static String API_DELETE_PROVIDER_FROM_FAVOURITES = API_V1_ADDRESS + "delete.providerFromFavourite";

    public final static String API_GET_AFFILIATIONS = API_V1_ADDRESS + "get.affiliations";

    public final static String API_SAVE_STATE_PROVIDER = API_V1_ADDRESS + "save.provider.certified.state";
    public final static String API_EDIT_STATE_PROVIDER = API_V1_ADDRESS + "edit.provider.certified.state";
    public final static String API_DELETE_STATE_PROVIDER = API_V1_ADDRESS + "delete.provider.certified.state";

    /**
     * The last of the three v2 routes.
     */
    public final static String API_GET_PROVIDER_FILTERS = API_V2_ADDRESS + "get.providerListFilters";
}
