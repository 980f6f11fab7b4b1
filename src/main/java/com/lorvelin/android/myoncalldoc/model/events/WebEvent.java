/*
 * Carries the outcome of a web request as a string code, an optional string payload and, when
 * given, a token. The constants name the codes, and observers such as RegistrationData switch on
 * code to pick a handler and pass data to a parser. The code and payload are final and set once in
 * the constructors, which chain so that every path assigns both. The three-argument form also
 * stores a token on the inherited field.
 */
package com.lorvelin.android.myoncalldoc.model.events;

import com.lorvelin.android.myoncalldoc.interfaces.Event;

public class WebEvent extends Event {

    /**
     * Handlers match on these values, not on the names, and some differ from their names:
     * PROVIDER_STATE_DELETED is "certifiedStateDeleted" and ORGANIZATION_CODE_VALID is
     * "codeValid". Because they are compile-time constants they can be switch case labels. Two
     * constants with the same value would be indistinguishable, and using both in one switch would
     * fail to compile as a duplicate label.
     */
    public static final String
            COUNTRIES_RECEIVED = "countriesReceived",
            CHECK_EMAIL_CORRECT = "checkEmailCorrect",
            CHECK_EMAIL_INCORRECT = "checkEmailIncorrect",
            EMAIL_UNIQUE_RECEIVED = "emailUniqueReceived",
            PROVIDER_TYPES_PRICE_LIST = "providerTypesPriceList",
            TIMEZONES_RECEIVED = "timezonesReceived",
            AFFILIATIONS_RECEIVED = "affiliationsReceived",
            ORGANIZATIONS_RECEIVED = "organizationsReceived",
            LANGUAGES_RECEIVED = "languagesReceived",
            SPECIALITIES_RECEIVED = "specialitiesReceived",
            PATIENT_SUCCESSFULLY_REGISTERED = "patientSuccessfullyRegistered",
            PATIENT_REGISTRATION_FAILED = "patientRegistrationFailed",
            PATIENT_INFO_RECEIVED = "patientInfoReceived",
            CHARGE_COMPLETED = "chargeCompleted",
            CHARGE_NOT_COMPLETED = "chargeNotCompleted",
            CALL_APPOINTMENT_SUCCEED = "callAppointmentSucceed",
            CALL_APPOINTMENT_FAILED = "callAppointmentFailed",
            PROVIDER_SUCCESSFULLY_REGISTERED = "providerSuccessfullyRegistered",
            PROVIDER_REGISTRATION_FAILED = "providerRegistrationFailed",
            PROVIDER_INFO_RECEIVED = "providerInfoReceived",
            PATIENT_EDIT_PROFILE_SUCCESSFULLY = "patientEditProfileSuccessfully",
            PATIENT_EDIT_PROFILE_FAIL = "patientEditProfileFail",
            PROVIDER_EDIT_PROFILE_SUCCESSFULLY = "providerEditProfileSuccessfully",
            PROVIDER_EDIT_PROFILE_FAIL = "providerEditProfileFail",
            CHANGE_COMPLETED = "changeCompleted",
            CHANGE_NOT_COMPLETED = "changeNotCompleted",
            AUDIO_NOTES_RECEIVED = "audioNotesReceived",
            AUDIO_NOTES_NOT_RECEIVED = "audioNotesNotReceived",
            PROVIDER_CALL_HISTORY_RECEIVED = "providerCallHistoryReceived",
            PROVIDER_CALL_HISTORY_FULL_INFO_RECEIVED = "providerCallHistoryFullInfoReceived",
            PROVIDER_SCHEDULE_RECEIVED = "providerScheduleReceived",
            PROVIDER_SCHEDULE_NOT_SAVED = "providerScheduleNotSaved",
            PROVIDER_SCHEDULE_SAVED = "providerScheduleSaved",
            PROVIDER_TIME_BY_DAY_RECEIVED = "providerTimeByDayReceived",
            PROVIDER_TIME_CONSULTATION_RECEIVED = "providerTimeConsultationReceived",
            PROVIDER_TYPES_LIST_RECEIVED = "providerTypesList",
            PROVIDER_STATES_SAVED = "providerStatesSaved",
            PROVIDER_STATE_EDITED = "providerStateEdited",
            PROVIDER_STATE_DELETED = "certifiedStateDeleted",
            PATIENT_CALL_HISTORY_RECEIVED = "patientCallHistoryReceived",
            PROVIDER_CALL_HISTORY_TEXT_NOTES_SAVED = "providerCallHistoryTextNotesSaved",
            DRAWABLE_LOGO_RESOURCE_RECEIVED = "drawableLogoResourceReceived",
            DRAWABLE_LOGO_RESOURCE_NOT_RECEIVED = "drawableLogoResourceNotReceived",
            AVATAR_RECEIVED = "avatarReceived",
            AVATAR_NOT_RECEIVED = "avatarNotReceived",
            LOGO_URL_RECEIVED = "logoUrlAvailable",
            LOGO_URL_UNAVAILABLE = "logoUrlUnavailable",
            LOGIN_CORRECT = "loginCorrect",
            LOGIN_INCORRECT = "loginIncorrect",
            CITIES_RECEIVED = "citiesReceived",
            HEALTH_HISTORY_SAVED = "healthHistorySaved",
            HEALTH_HISTORY_RECEIVED = "healthHistoryReceived",
            PROVIDER_FILTERS_RECEIVED = "providerFiltersReceived",
            SEARCH_PROVIDER_RESULT_RECEIVED = "searchProviderResultReceived",
            PATIENT_REQUESTS_RECEIVED = "patientRequestsReceived",
            PROVIDER_REQUESTS_RECEIVED = "providerRequestsReceived",
            PROVIDER_REQUEST_ACCEPTED = "providerRequestAccepted",
            PROVIDER_REQUEST_DECLINED = "providerRequestDeclined",
            ORGANIZATION_CODE_VALID = "codeValid",
            ORGANIZATION_CODE_INVALID = "codeNotValid",
            RESET_PASSWORD_CORRECT = "resetPasswordCorrect",
            RESET_PASSWORD_INCORRECT = "resetPasswordIncorrect",
            CONFIRM_EMAIL_CORRECT = "confirmEmailCorrect",
            CONFIRM_EMAIL_INCORRECT = "confirmEmailIncorrect",
            CHANGE_PASSWORD_CORRECT = "changePasswordCorrect",
            CHANGE_PASSWORD_INCORRECT = "changePasswordIncorrect",
            LATEST_VERSION_RECEIVED = "latestVersionReceived",
            COUPON_VALIDATED = "couponValidated",
            COUPON_NOT_VALID = "couponNotValid",
            STOP_SENDING_NOTIFICATIONS = "stopSendingNotifications",
            START_SENDING_NOTIFICATIONS = "startSendingNotifications",
            DELETED_FROM_PROVIDER_FAVOURITE = "providerDeletedFromFavourite",
            PROVIDER_ADDED_TO_FAVOURITES = "providerAddedToFavourites",
            PROVIDER_RATES_RECEIVED = "providerRatesReceived",
            PLANS_RECEIVED = "plansReceived",
            PLANS_NOT_RECEIVED = "plansNotReceived",
            CITIES_BY_COUNTRY_RECEIVED = "citiesByCountryReceived",
            SESSION_INFO_RECEIVED = "sessionInfoReceived",
            SESSION_INFO_NOT_RECEIVED = "sessionInfoNotReceived",
            CHAT_ENDED = "chatEnded",
            CALL_INFO_RECEIVED = "callInfoReceived",
            CALL_INFO_NOT_RECEIVED = "callInfoNotReceived",
            SESSION_RATED = "sessionRated",
            SESSION_NOT_RATED = "sessionNotRated";

    /**
     * Final, so it cannot be changed after construction.
     */
    public final String code;
    /**
     * Raw payload handed on to parsers. It is null for events built with the one-argument
     * constructor.
     */
    public final String data;

    /**
     * Delegates to the two-argument constructor because the final fields must be assigned on
     * exactly one path, then sets the token field that Event declares.
     */
    public WebEvent(String code, String data, int token) {
        this(code, data);
        this.token = token;
    }

    public WebEvent(String code, String data) {
        this.code = code;
        this.data = data;
    }

    /**
     * Sets data to null explicitly because Java requires a final field to be definitely assigned
     * in every constructor.
     */
    public WebEvent(String code) {
        this.code = code;
        this.data = null;
    }
}
