/*
 * Wraps the app's HTTP API in one shared object: each public method builds a form or multipart
 * request with Ion, logs it, and in the completion callback turns the outcome into a named
 * WebEvent that is broadcast to every registered IObserver, so screens get results only through
 * events and never as return values. Responses are judged by checkResponseCode, which accepts 2xx
 * codes and sends 402, 428 and 403 through handleWrongCode to open the plan, rating, login or
 * email-confirmation screens. Sequence counters drop stale replies for searches and live
 * validation checks, and static attempt counters drive short retry loops for timeouts and for
 * session info that reports zero minutes. Nothing is buffered, so an observer must be registered
 * before a request completes to see its event; provider types can also be fetched through a
 * Retrofit interface whose results go straight to the caller's Callback instead.
 */
package com.lorvelin.android.myoncalldoc.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.lorvelin.android.myoncalldoc.LoginActivity;
import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.patient.ChangePlanActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.EmailIsNotConfirmedActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.RateProviderActivity;
import com.lorvelin.android.myoncalldoc.fragments.utils.KostylPHPMap;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObservable;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.BookConsultationVO;
import com.lorvelin.android.myoncalldoc.model.vo.CallAppointmentVO;
import com.lorvelin.android.myoncalldoc.model.vo.HealthHistoryVO;
import com.lorvelin.android.myoncalldoc.model.vo.PatientVO;
import com.lorvelin.android.myoncalldoc.model.vo.ProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationPatientVO;
import com.lorvelin.android.myoncalldoc.model.vo.RegistrationProviderVO;
import com.lorvelin.android.myoncalldoc.model.vo.SearchParametersVO;
import com.lorvelin.android.myoncalldoc.model.vo.SessionInfoVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Only getInstance creates this class, because the constructor is private, so all screens share
 * the single observer list and the counters below; the observer list is a plain ArrayList with no
 * locking, so registration and notification are not guarded against running on different threads
 * at once.
 */
public class WebService implements IObservable {

    /**
     * Built from Class.toString plus an empty string, so the tag reads "class
     * com.lorvelin.android.myoncalldoc.services.WebService", including the "class " prefix, rather
     * than the simple class name.
     */
    private final static String TAG = WebService.class + "";

    /**
     * HTTP status codes that handleWrongCode turns into navigation; any other non-2xx code only
     * makes checkResponseCode return false, with no screen change.
     */
    private final static int CODE_PLAN_EXPIRED = 402;
    private final static int CODE_RATE_SESSION = 428;
    private final static int CODE_UNAUTHORIZED = 403;

    /**
     * Volatile is what makes the double-checked locking in getInstance work: a thread that reads a
     * non-null value also sees the fully built instance, not one whose constructor writes are
     * still pending.
     */
    private static volatile WebService sInstance = null;
    /**
     * Events go to observers in registration order; ArrayList.add accepts duplicates, so an
     * observer registered twice receives every event twice, and removeObserver removes only one of
     * those entries per call.
     */
    private List<IObserver> observers = new ArrayList<>();
    /**
     * Holds, per search observer, the raw JSON of the last search reply that was accepted as the
     * latest; entries are written only in the searchProviders callbacks and dropped through
     * removeLostProvidersObserver.
     */
    private Map<IObserver, String> searchProviderObservers = new HashMap<>();
    /**
     * Sequence numbers for the three validation checks: each call increments its field and keeps a
     * copy, and the callback acts only when the copy still equals the field, so typing "ab" then
     * "abc" quickly leaves only the "abc" reply in effect.
     */
    private int lastCheckEmailRequestNumber;
    private int lastCheckDiscountRequestNumber;
    private int lastCheckOrganizationCodeRequestNumber;
    /**
     * Built once in the constructor and final, so every Retrofit call in this object reuses the
     * same RestAdapter configuration and logger.
     */
    private final ProvidersDataService mProvidersDataService;

    /**
     * Static and shared by both searchProviders overloads, so a newer search from either overload
     * makes any older pending search reply stale, whichever overload sent it.
     */
    private static int lastRequestNumber = 0;

    /**
     * Attempt counters start at 1 and a retry is made only while the counter is below 3, so one
     * cycle sends at most three requests: 1 to 2 retry, 2 to 3 retry, then give up; they are
     * static, so concurrent calls of the same method share one count.
     */
    private static int searchProvidersRequestAttemptNumber = 1;
    private static int confirmProviderRequestAttemptNumber = 1;
    private static int declineProviderRequestAttemptNumber = 1;
    private static int requestCityByStateAttemptNumber = 1;
    private static int requestProviderPriceAttemptNumber = 1;
    private static int requestSessionInfoAttemptNumber = 1;

    /**
     * Runs once, inside getInstance, and only prepares the Retrofit service; the Ion-based methods
     * build their requests independently on each call.
     */
    private WebService() {

        // The endpoint is the v3 base, so the relative "/providerTypes" paths declared in
        // ProvidersDataService are appended to it; at HEADERS level Retrofit logs request and
        // response lines with their headers, but not bodies, through the logger below.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("http://telemed-api.example/api/v3")
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String message) {
                        Log.d(WebService.TAG, message);
                    }
                })
                .setLogLevel(RestAdapter.LogLevel.HEADERS)
                .build();

        mProvidersDataService = restAdapter.create(ProvidersDataService.class);

    }

    /**
     * The outer null check skips locking once the instance exists; the inner check, made while
     * holding the class lock, stops two threads that both saw null from each building their own
     * instance and observer list.
     */
    public static WebService getInstance() {
        if (sInstance == null) {
            synchronized (WebService.class) {
                if (sInstance == null) {
                    sInstance = new WebService();
                }
            }
        }
        return sInstance;
    }

    /**
     * Tests the 2xx range itself instead of calling checkResponseCode, so a 402, 428 or 403 reply
     * to login opens no screen and yields only loginIncorrect carrying the server body; a
     * transport failure yields loginIncorrect with an empty string.
     */
    public void login(final Activity activity, String email, String password) {

        Log.d(TAG, "Invoking method login on server with email: " + email);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/login")
                .setBodyParameter("email", email)
                .setBodyParameter("password", password)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Ion reports either an exception or a response, so the empty payload here
                        // lets observers tell a network failure apart from a rejection, which
                        // carries the server's text.
                        if (e != null) {
                            handleLoadingError(e);
                            notifyObservers(new WebEvent("loginIncorrect", ""));
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "login server result code: " + code + " response: " + result.getResult());
                            if (code >= 200 && code < 300) {
                                notifyObservers(new WebEvent("loginCorrect", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("loginIncorrect", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Unlike login, this passes the code through checkResponseCode, so a 403 can log the user out
     * and open the login or email-confirmation screen before loginIncorrect is sent; a transport
     * failure only logs the exception and sends no event.
     */
    public void loginFacebook(final Activity activity, String fbData) {

        Log.d(TAG, "Invoking method loginFacebook on server with fbData: " + fbData);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/facebook-login")
                .setBodyParameter("fbData", fbData)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "loginFacebook server result code: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("loginCorrect", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("loginIncorrect", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Starts a call for the given chat id with the user's token; a 2xx reply yields
     * callInfoReceived with the raw body, while a non-2xx code or transport failure yields
     * callInfoNotReceived, with an empty payload in the failure case.
     */
    public void call(final Activity activity, String chatId, String token) {

        Log.d(TAG, "Invoking method call on server with chatId: " + chatId + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v2/call")
                .setBodyParameter("id", chatId)
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                            notifyObservers(new WebEvent("callInfoNotReceived", ""));
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "call result:\ncode: " + code + "\nresponse: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("callInfoReceived", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("callInfoNotReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Sends the provider id, communication type and reason from the CallAppointmentVO together
     * with the token; callData must be non-null because its fields are read for logging before the
     * request is built.
     */
    public void callAppointment(final Activity activity, CallAppointmentVO callData, String token) {

        Log.d(TAG, "Invoking method callAppointment on server with\n" +
                "provider id: " + callData.providerId + "\n" +
                "communication: " + callData.communication + "\n" +
                "reason: " + callData.reason + "\n" +
                "token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v3/callAppointment")
                .setBodyParameter("id", callData.providerId)
                .setBodyParameter("communication", callData.communication)
                .setBodyParameter("reason", callData.reason)
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                            notifyObservers(new WebEvent("callAppointmentFailed", ""));
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "callAppointment server result:\ncode: " + code + "\nresponse: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("callAppointmentSucceed", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("callAppointmentFailed", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Fetches session details for a chat and retries when the server reports a zero duration, then
     * sends sessionInfoReceived or sessionInfoNotReceived; chatId and token are final because the
     * delayed retry re-calls this method with the same arguments.
     */
    public void requestSessionInfo(final Activity activity, final String chatId, final String token) {

        Log.d(TAG, "Invoking method requestSessionInfo on server with chatId: " + chatId + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.sessionInfo")
                .setBodyParameter("chatId", chatId)
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                            notifyObservers(new WebEvent("sessionInfoNotReceived", ""));
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestSessionInfo server result:\ncode: " + code + " response: " + result.getResult());
                            // з сервера іноді приходить інфо з нульовою тривалістю, пробуємо ще раз
                            try {
                                // The body is parsed here only to inspect the duration; observers
                                // still receive the raw string, not this parsed object.
                                SessionInfoVO sessionInfoVO = JSONParser.parseSessionInfo(result.getResult());
                                // Trace: the counter starts at 1; a "0 min" reply raises it to 2
                                // and retries, a second raises it to 3 and retries, and on the
                                // third the test 3 < 3 fails, so the else branch resets the
                                // counter to 1 and the zero duration is passed on.
                                if (sessionInfoVO.duration.equals("0 min") && requestSessionInfoAttemptNumber < 3) {
                                    Log.d(TAG, "requestSessionInfo: session info duration still 0 min, trying another request number :" + (++requestSessionInfoAttemptNumber));
                                    // The Handler is bound to the main looper and waits 1000 ms
                                    // before asking again, giving the server time to finish
                                    // computing the duration.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            requestSessionInfo(activity, chatId, token);
                                        }
                                    }, 1000);
                                    // Returning here means the zero-duration reply never reaches
                                    // observers; only the final attempt's reply does, so listeners
                                    // see exactly one event per completed cycle.
                                    return;
                                } else {
                                    Log.d(TAG, "requestSessionInfo: Everything has failed, probably 0 min indeed, proceeding as it is");
                                    // This branch runs both when the duration is non-zero and when
                                    // the attempts are used up; in both cases the reset lets the
                                    // next session start counting from 1 again.
                                    requestSessionInfoAttemptNumber = 1;
                                }
                            } catch (Exception e1) {
                                Log.d(TAG, "requestSessionInfo: exception while trying to parse session info");
                                // Any parse exception, for example a body that is not the expected
                                // JSON, also resets the counter and falls through, so the raw body
                                // is still judged by its HTTP code below.
                                requestSessionInfoAttemptNumber = 1;
                            }

                            // Reached only when no retry was scheduled, so handleWrongCode
                            // navigation runs at most once per cycle, on the reply that is finally
                            // delivered.
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("sessionInfoReceived", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("sessionInfoNotReceived", result.getResult()));
                            }

                        }
                    }
                }
        );

    }

    /**
     * Submits a rating and its text for a chat; sessionRated is sent on 2xx and sessionNotRated
     * otherwise, and the rating travels as a string exactly as the caller formatted it.
     */
    public void rateSession(final Activity activity, String chatId, String rating, String ratingText, String token) {

        Log.d(TAG, "Invoking method rateSession on server with chatId: " + chatId + " rating: " + rating + " ratingText: " + ratingText + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/rateSession")
                .setBodyParameter("chatId", chatId)
                .setBodyParameter("token", token)
                .setBodyParameter("rating", rating)
                .setBodyParameter("ratingText", ratingText)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        }
                        // Instead of an else after the exception branch, a null result is tested,
                        // so a failed request also produces sessionNotRated with an empty payload.
                        if (result == null) {
                            notifyObservers(new WebEvent("sessionNotRated", ""));
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "rateSession server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("sessionRated", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("sessionNotRated", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Sends no event on any outcome; checkResponseCode is called only for its side effects, so a
     * non-2xx reply can still open the plan, rating or login screen.
     */
    public void chargeCall(final Activity activity, String chatId, String token) {

        Log.d(TAG, "Invoking method chargeCall on server with chatId: " + chatId + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/chargeCall")
                .setBodyParameter("token", token)
                .setBodyParameter("id", chatId)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "chargeCode server result:\ncode: " + code + " response: " + result.getResult());
                            checkResponseCode(code, activity, result.getResult());
                        }
                    }
                }
        );

    }

    /**
     * Sends chatEnded only for a 2xx reply; a non-2xx reply goes through handleWrongCode and a
     * transport failure is only logged, so in both cases no event follows.
     */
    public void endChat(final Activity activity, String chatId, String token) {

        Log.d(TAG, "Invoking method endChat on server with chatId: " + chatId + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v2/endChat")
                .setBodyParameter("token", token)
                .setBodyParameter("id", chatId)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "endChat server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("chatEnded", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Uploads the image as a multipart "image" part with the token as a text part; the timeout of
     * 60 * 60 * 1000 ms equals 3,600,000 ms, one hour, so slow uploads of large photos are not cut
     * off early.
     */
    public void uploadAvatar(final Activity activity, File avatar, String token) {

        Log.d(TAG, "Invoking method uploadAvatar on server with file: " + avatar + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/uploadImage")
                .setTimeout(60 * 60 * 1000)
                .setMultipartParameter("token", token)
                .setMultipartFile("image", avatar)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                            notifyObservers(new WebEvent("avatarNotReceived", ""));
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "uploadAvatar server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("avatarReceived", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("avatarNotReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Posts the recording as the multipart "audio" part together with the call id and token,
     * always declaring the format as "mp4" whatever file is passed; it uses the same one-hour
     * timeout as uploadAvatar.
     */
    public void uploadAudioNotes(final Activity activity, File audio, String callId, String token) {

        Log.d(TAG, "Invoking method uploadAudioNotes on server with file: " + audio + " callId: " + callId + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/save.providerCallHistoryAudioNotes")
                .setTimeout(60 * 60 * 1000)
                .setMultipartParameter("token", token)
                .setMultipartParameter("id", callId)
                .setMultipartParameter("format", "mp4")
                .setMultipartFile("audio", audio)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                            notifyObservers(new WebEvent("audioNotesNotReceived", ""));
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "uploadAudioNotes server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("audioNotesReceived", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("audioNotesNotReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Shows the image at url in imageView, first initialising the shared ImageLoader if needed;
     * empty URLs and URLs ending in "null" are skipped entirely, so the view keeps whatever it
     * showed before.
     */
    public void loadImageToImageView(Activity activity, String url, ImageView imageView) {

        // Rejects null or empty URLs and any URL whose last four characters are "null": the text
        // "null" itself (length 4, above 3) and a path ending in "/avatar/null" are both skipped,
        // while "abc" passes because it is too short for the suffix test.
        if (!TextUtils.isEmpty(url) && !(url.length() > 3 && url.substring(url.length() - 4).equals("null"))) {

            // Lazy setup lets this be called from any screen without the app having initialised
            // the loader at start-up.
            if (!ImageLoader.getInstance().isInited()) {
                initImageLoader(activity);
            }

            ImageLoader.getInstance().displayImage(url, imageView);

        }

    }

    /**
     * Sets the shared ImageLoader's defaults: the default doctor avatar shows while loading and on
     * failure, the view is reset before each load, and bitmaps are cached in memory only, so
     * images are downloaded again after the process restarts.
     */
    public void initImageLoader(Context context) {

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_doctor_avatar)
                .showImageOnFail(R.drawable.default_doctor_avatar)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .build();

        ImageLoader.getInstance().init(config);

    }

    /**
     * Searches providers without a token, sending each filter as a doctor_filter field along with
     * page and limit; the reply is delivered only if it belongs to the newest search, is stored
     * for the observer, and the requestToken is handed back unchanged in the event.
     */
    public void searchProviders(final Context context, final SearchParametersVO searchParameters, final IObserver observer, final int requestToken) {

        // The number is taken before the request is sent, so a search started later always holds a
        // higher number than any that is still pending.
        final int currentRequestNumber = ++lastRequestNumber;

        Log.d(TAG, "Invoking method searchProviders on server with searchParameters: " + searchParameters);

        Ion.with(context)
                .load("http://telemed-api.example/api/v3/get.providersList")
                .setBodyParameter("name", searchParameters.name)
                .setBodyParameter("doctor_filter[specialities]", searchParameters.filters.get("specialities"))
                .setBodyParameter("submit-filter", "1")
                .setBodyParameter("doctor_filter[providerType]", searchParameters.filters.get("providerTypes"))
                .setBodyParameter("doctor_filter[languages]", searchParameters.filters.get("languages"))
                .setBodyParameter("doctor_filter[communication]", searchParameters.communication)
                .setBodyParameter("doctor_filter[certifiedStates]", searchParameters.filters.get("certifiedStates"))
                .setBodyParameter("doctor_filter[username]", searchParameters.filters.get("providerName"))
                .setBodyParameter("doctor_filter[country]", searchParameters.filters.get("countries"))
                .setBodyParameter("page", String.valueOf(searchParameters.pageNumber))
                .setBodyParameter("limit", String.valueOf(searchParameters.limit))
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "searchProviders server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, context, result.getResult())) {
                                // Example: searches 5 and 6 are in flight and 6 answers first and
                                // is delivered; when 5 arrives, lastRequestNumber is 6, so the
                                // stale page is dropped instead of replacing newer results.
                                if (currentRequestNumber == lastRequestNumber) {
                                    searchProviderObservers.put(observer, result.getResult());
                                    notifyObservers(new WebEvent("searchProviderResultReceived", result.getResult(), requestToken));
                                }
                            }
                        }
                    }
                }
        );

    }

    /**
     * Same search as the overload above plus the user's token, with retries on timeout; both
     * overloads share lastRequestNumber, so whichever was called last wins.
     */
    public void searchProviders(final Context context, final SearchParametersVO searchParameters, final String token, final IObserver observer, final int requestToken) {

        final int currentRequestNumber = ++lastRequestNumber;

        Log.d(TAG, "Invoking method searchProviders with searchParameters: " + searchParameters + " token: " + token);

        Ion.with(context)
                .load("http://telemed-api.example/api/v3/get.providersList")
                .setBodyParameter("name", searchParameters.name)
                .setBodyParameter("doctor_filter[specialities]", searchParameters.filters.get("specialities"))
                .setBodyParameter("submit-filter", "1")
                .setBodyParameter("doctor_filter[providerType]", searchParameters.filters.get("providerTypes"))
                .setBodyParameter("doctor_filter[languages]", searchParameters.filters.get("languages"))
                .setBodyParameter("doctor_filter[communication]", searchParameters.communication)
                .setBodyParameter("doctor_filter[certifiedStates]", searchParameters.filters.get("certifiedStates"))
                .setBodyParameter("doctor_filter[username]", searchParameters.filters.get("providerName"))
                .setBodyParameter("doctor_filter[country]", searchParameters.filters.get("countries"))
                .setBodyParameter("page", String.valueOf(searchParameters.pageNumber))
                .setBodyParameter("limit", String.valueOf(searchParameters.limit))
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {

                            // Only a TimeoutException triggers a retry, at most until the shared
                            // counter reaches 3; the retry calls this method again, which takes a
                            // fresh request number, so the new reply counts as the newest search.
                            if (e instanceof TimeoutException && searchProvidersRequestAttemptNumber < 3) {
                                Log.d(TAG, "searchProviders method timeout exception, trying " + (++searchProvidersRequestAttemptNumber) + "th time");
                                WebService.this.searchProviders(context, searchParameters, token, observer, requestToken);
                            } else {
                                searchProvidersRequestAttemptNumber = 1;
                                handleLoadingError(e);
                            }
                        } else {
                            // Any reply that arrives, whatever its code, ends the retry cycle, so
                            // the next timeout starts counting from 1.
                            searchProvidersRequestAttemptNumber = 1;
                            int code = result.getHeaders().code();
                            Log.d(TAG, "searchProviders server result:\ncode: " + code + "\nresponse: " + result.getResult());
                            if (checkResponseCode(code, context, result.getResult())) {
                                if (currentRequestNumber == lastRequestNumber) {
                                    searchProviderObservers.put(observer, result.getResult());
                                    notifyObservers(new WebEvent("searchProviderResultReceived", result.getResult(), requestToken));
                                }
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads the filter options for the provider search; providerFiltersReceived is sent only on
     * 2xx, and failures send no event.
     */
    public void requestProviderFilters(final Activity activity) {

        Log.d(TAG, "Invoking method requestProviderFilters on server");

        Ion.with(activity)
                .load("http://telemed-api.example/api/v2/get.providerListFilters")
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestProviderFilters server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerFiltersReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Fetches the plans; failures of both kinds send plansNotReceived, with an empty payload for a
     * transport error and the server body for a non-2xx reply.
     */
    public void getPlans(final Activity activity) {

        Log.d(TAG, "Invoking method getPlans on server");

        Ion.with(activity)
                .load("http://telemed-api.example/api/v3/get.plans")
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            Log.d(TAG, "getPlans method exception: " + e.getMessage());
                            handleLoadingError(e);
                            notifyObservers(new WebEvent("plansNotReceived", ""));
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "getPlans server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("plansReceived", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("plansNotReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Adds the provider to the user's favourites; only a 2xx reply produces
     * providerAddedToFavourites, so a caller waiting on it gets no signal of failure.
     */
    public void addProviderToFavourites(final Activity activity, String providerId, String token) {

        Log.d(TAG, "Invoking method addProviderToFavourites on server with providerId: " + providerId + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/add.providerToFavourite")
                .setBodyParameter("id", providerId)
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "addProviderToFavourites server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerAddedToFavourites", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Books a slot using the date, time key, communication type and reason from
     * bookConsultationVO; no event is sent for any outcome.
     */
    public void bookConsultation(final Activity activity, BookConsultationVO bookConsultationVO, String token) {

        Log.d(TAG, "Invoking method bookConsultation on server with bookConsultation: " + bookConsultationVO + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/book.consultation")
                .setBodyParameter("id", bookConsultationVO.providerId)
                .setBodyParameter("date", bookConsultationVO.date)
                .setBodyParameter("time", bookConsultationVO.timeKey)
                .setBodyParameter("communication", bookConsultationVO.communication)
                .setBodyParameter("reason", bookConsultationVO.reason)
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "bookConsultation server result:\ncode: " + code + " response: " + result.getResult());
                            // handleWrongCode is called without a 2xx test; a 2xx code matches
                            // none of its cases and does nothing, while 402, 428 and 403 still
                            // open their screens.
                            handleWrongCode(code, activity, result.getResult());
                        }
                    }
                }
        );

    }

    /**
     * Removes the provider from favourites; providerDeletedFromFavourite follows only a 2xx reply.
     */
    public void deleteProviderFromFavourites(final Activity activity, String providerId, String token) {

        Log.d(TAG, "Invoking method deleteProviderFromFavourites on server with providerId: " + providerId + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/delete.providerFromFavourite")
                .setBodyParameter("id", providerId)
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "deleteProviderFromFavourites server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerDeletedFromFavourite", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Requests the complete URL given by the caller, with no added parameters or token, and sends
     * confirmEmailCorrect on 2xx or confirmEmailIncorrect otherwise.
     */
    public void confirmEmail(String url, final Activity activity) {

        Log.d(TAG, "Invoking method confirmEmail on server with url: " + url);

        Ion.with(activity)
                .load(url)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "confirmEmail server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("confirmEmailCorrect", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("confirmEmailIncorrect", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Saves the provider's schedule, with schedule and days passed as strings already formatted by
     * the caller; the outcome is providerScheduleSaved or providerScheduleNotSaved, the latter
     * with an empty payload on a transport error.
     */
    public void saveProviderSchedule(final Activity activity, String schedule, String days, String token) {

        Log.d(TAG, "Invoking method saveProviderSchedule on server with\n" +
                "schedule:" + schedule + "\n" +
                "days:" + days + "\n" +
                "token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/save.provider.schedule")
                .setBodyParameter("schedule", schedule)
                .setBodyParameter("days", days)
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                            notifyObservers(new WebEvent("providerScheduleNotSaved", ""));
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "saveProviderSchedule server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerScheduleSaved", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("providerScheduleNotSaved", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Deletes one certified state record by its numeric id, sent as text; certifiedStateDeleted
     * follows only a 2xx reply.
     */
    public void deleteProviderState(final Context context, int id, String token) {

        Log.d(TAG, "Invoking method deleteProviderState on server with id: " + id + " token: " + token);

        Ion.with(context)
                .load("http://telemed-api.example/api/v1/delete.provider.certified.state")
                .setBodyParameter("id", String.valueOf(id))
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = stringResponse.getHeaders().code();
                            Log.d(TAG, "deleteProviderState server result:\ncode: " + code + "\nresponse: " + stringResponse.getResult());
                            if (checkResponseCode(code, context, stringResponse.getResult())) {
                                notifyObservers(
                                        new WebEvent(
                                                "certifiedStateDeleted",
                                                stringResponse.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Updates the certified state record stateId, sending stateKey as "state" and stateDetail as
     * "certificate"; providerStateEdited follows only a 2xx reply.
     */
    public void editProviderState(final Context context, String stateKey, String stateDetail, int stateId, String token) {

        Log.d(TAG, "Invoking method editProviderState on server with " +
                "state: " + stateKey + " " +
                "stateDetail: " + stateDetail + " " +
                "stateId: " + stateId + " " +
                "token: " + token);

        Ion.with(context)
                .load("http://telemed-api.example/api/v1/edit.provider.certified.state")
                .setBodyParameter("token", token)
                .setBodyParameter("id", String.valueOf(stateId))
                .setBodyParameter("state", stateKey)
                .setBodyParameter("certificate", stateDetail)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = stringResponse.getHeaders().code();
                            Log.d(TAG, "editProviderState server result:\ncode: " + code + "\nresponse: " + stringResponse.getResult());
                            if (checkResponseCode(code, context, stringResponse.getResult())) {
                                notifyObservers(
                                        new WebEvent(
                                                "providerStateEdited",
                                                stringResponse.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Adds a certified state with its certificate text for the provider identified by the token;
     * providerStatesSaved follows only a 2xx reply.
     */
    public void saveProviderStates(final Activity activity, String state, String certificate, String token) {

        Log.d(TAG, "Invoking method saveProviderStates on server with state: " + state + "\n" +
                "certificate: " + certificate + "\n" +
                "token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/save.provider.certified.state")
                .setBodyParameter("state", state)
                .setBodyParameter("certificate", certificate)
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "saveProviderStates server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerStatesSaved", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Stores text notes for the call history record callHistoryId; only a 2xx reply produces
     * providerCallHistoryTextNotesSaved.
     */
    public void saveProviderCallHistoryTextNotes(final Activity activity, String callHistoryId, String textNotes, String token) {

        Log.d(TAG, "Invoking method saveProviderCallHistoryTextNotes on server with callHistoryId: " + callHistoryId + " textNotes: " + textNotes + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/save.providerCallHistoryTextNotes")
                .setBodyParameter("textNotes", textNotes)
                .setBodyParameter("id", callHistoryId)
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "saveProviderCallHistoryTextNotes server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerCallHistoryTextNotesSaved", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Flattens the questionnaire into indexed form fields and posts them with a 30-second timeout;
     * a null maritalStatus is sent as "single", and healthHistorySaved follows only a 2xx reply.
     * All seven list fields must be non-null because their size is read.
     */
    public void saveHealthHistory(final Context context, HealthHistoryVO healthHistory, String token) {

        // Each list item becomes one field per attribute, each value wrapped in a one-element list
        // because setBodyParameters takes a map of lists; two surgeries give six keys, from
        // "questionnaire[surgeries][0][year]" to "questionnaire[surgeries][1][hospital]".
        Map<String, List<String>> surgeriesParams = new HashMap<>();
        for (int i = 0; i < healthHistory.surgeries.size(); i++) {
            List<String> year = new ArrayList<>();
            year.add(healthHistory.surgeries.get(i).year);
            surgeriesParams.put("questionnaire[surgeries][" + i + "][year]", year);
            List<String> reason = new ArrayList<>();
            reason.add(healthHistory.surgeries.get(i).reason);
            // A surgery's reason goes under the key "proced", while hospitalizations below use
            // "reason" for the same attribute.
            surgeriesParams.put("questionnaire[surgeries][" + i + "][proced]", reason);
            List<String> hospital = new ArrayList<>();
            hospital.add(healthHistory.surgeries.get(i).hospital);
            surgeriesParams.put("questionnaire[surgeries][" + i + "][hospital]", hospital);
        }

        Map<String, List<String>> hospitalParams = new HashMap<>();
        for (int i = 0; i < healthHistory.hospitalizations.size(); i++) {
            List<String> year = new ArrayList<>();
            year.add(healthHistory.hospitalizations.get(i).year);
            hospitalParams.put("questionnaire[hospitalizations][" + i + "][year]", year);
            List<String> reason = new ArrayList<>();
            reason.add(healthHistory.hospitalizations.get(i).reason);
            hospitalParams.put("questionnaire[hospitalizations][" + i + "][reason]", reason);
            List<String> hospital = new ArrayList<>();
            hospital.add(healthHistory.hospitalizations.get(i).hospital);
            hospitalParams.put("questionnaire[hospitalizations][" + i + "][hospital]", hospital);
        }

        Map<String, List<String>> drugParams = new HashMap<>();
        for (int i = 0; i < healthHistory.drugs.size(); i++) {
            List<String> name = new ArrayList<>();
            name.add(healthHistory.drugs.get(i).name);
            drugParams.put("questionnaire[drugs][" + i + "][name]", name);
            List<String> strength = new ArrayList<>();
            strength.add(healthHistory.drugs.get(i).strength);
            drugParams.put("questionnaire[drugs][" + i + "][strength]", strength);
            List<String> frequency = new ArrayList<>();
            frequency.add(healthHistory.drugs.get(i).frequency);
            drugParams.put("questionnaire[drugs][" + i + "][frequency]", frequency);
        }

        // Allergy entries carry two attributes, so n allergies yield 2n keys under
        // "allergies_to_medications".
        Map<String, List<String>> allergyParams = new HashMap<>();
        for (int i = 0; i < healthHistory.allergies.size(); i++) {
            List<String> name = new ArrayList<>();
            name.add(healthHistory.allergies.get(i).name);
            allergyParams.put("questionnaire[allergies_to_medications][" + i + "][name]", name);
            List<String> reaction = new ArrayList<>();
            reaction.add(healthHistory.allergies.get(i).reaction);
            allergyParams.put("questionnaire[allergies_to_medications][" + i + "][reaction]", reaction);
        }

        // Each family member adds four keys, and the kin field is sent under the name "member".
        Map<String, List<String>> familyParams = new HashMap<>();
        for (int i = 0; i < healthHistory.familyMembers.size(); i++) {
            List<String> member = new ArrayList<>();
            member.add(healthHistory.familyMembers.get(i).kin);
            familyParams.put("questionnaire[family_members][" + i + "][member]", member);
            List<String> age = new ArrayList<>();
            age.add(healthHistory.familyMembers.get(i).age);
            familyParams.put("questionnaire[family_members][" + i + "][age]", age);
            List<String> gender = new ArrayList<>();
            gender.add(healthHistory.familyMembers.get(i).gender);
            familyParams.put("questionnaire[family_members][" + i + "][gender]", gender);
            List<String> problem = new ArrayList<>();
            problem.add(healthHistory.familyMembers.get(i).problem);
            familyParams.put("questionnaire[family_members][" + i + "][problem]", problem);
        }

        // Symptoms and childhood illnesses are plain strings, so each index carries its value
        // directly, as in "questionnaire[symptoms][0]", with no attribute part; these maps are
        // built as KostylPHPMap instead of HashMap.
        Map<String, List<String>> symptomsParams = new KostylPHPMap<>();
        for (int i = 0; i < healthHistory.symptoms.size(); i++) {
            List<String> symptom = new ArrayList<>();
            symptom.add(healthHistory.symptoms.get(i));
            symptomsParams.put("questionnaire[symptoms][" + i + "]", symptom);
        }

        Map<String, List<String>> childhoodParams = new KostylPHPMap<>();
        for (int i = 0; i < healthHistory.childHoodIllness.size(); i++) {
            List<String> illness = new ArrayList<>();
            illness.add(healthHistory.childHoodIllness.get(i));
            childhoodParams.put("questionnaire[childhoodIllness][" + i + "]", illness);
        }

        Log.d(TAG, "Invoking method saveHealthHistory with healthHistory: " + healthHistory + " token: " + token);

        // The 30 * 1000 ms timeout (30 seconds) applies to this request only; the per-section maps
        // built above are merged into the form after the scalar fields.
        Ion.with(context)
                .load("http://telemed-api.example/api/v1/save.healthHistory")
                .setTimeout(30 * 1000)
                .setBodyParameter("token", token)
                .setBodyParameter("questionnaire[name]", healthHistory.name)
                .setBodyParameter("questionnaire[gender]", healthHistory.gender)
                .setBodyParameter("questionnaire[birthDate]", healthHistory.dateOfBirth)
                .setBodyParameter("questionnaire[weight]", healthHistory.weight)
                .setBodyParameter("questionnaire[height]", healthHistory.height)
                .setBodyParameter("questionnaire[maritalStatus]", healthHistory.maritalStatus == null ? "single" : healthHistory.maritalStatus)
                .setBodyParameter("questionnaire[doctorNameAndAddress]", healthHistory.primaryCareDoctorNameAddress)
                .setBodyParameter("questionnaire[doctorFax]", healthHistory.primaryCareDoctorFax)
                .setBodyParameter("questionnaire[doctorPhone]", healthHistory.primaryCareDoctorPhone)
                .setBodyParameter("questionnaire[diagnosis]", healthHistory.diagnosis)
                .setBodyParameters(childhoodParams)
                .setBodyParameter("questionnaire[tobacco]", healthHistory.tobaccoUsage)
                .setBodyParameter("questionnaire[tobaccoMuch]", healthHistory.tobaccoQuantity)
                .setBodyParameter("questionnaire[tobaccoOften]", healthHistory.tobaccoFrequency)
                .setBodyParameter("questionnaire[alcohol]", healthHistory.alcoholUsage)
                .setBodyParameter("questionnaire[alcoholMuch]", healthHistory.alcoholQuantity)
                .setBodyParameter("questionnaire[alcoholOften]", healthHistory.alcoholFrequency)
                .setBodyParameter("questionnaire[diagnosis]", healthHistory.diagnosis)
                .setBodyParameters(surgeriesParams)
                .setBodyParameters(hospitalParams)
                .setBodyParameters(drugParams)
                .setBodyParameters(allergyParams)
                .setBodyParameters(familyParams)
                .setBodyParameters(symptomsParams)
                .setBodyParameter("questionnaire[recentChanges]", healthHistory.recentChanges)
                .setBodyParameter("questionnaire[otherSymptom]", healthHistory.otherSymptom)
                .setBodyParameter("questionnaire[pharmacyName]", healthHistory.preferredPharmacyName)
                .setBodyParameter("questionnaire[pharmacyAddress]", healthHistory.preferredPharmacyAddress)
                .setBodyParameter("questionnaire[pharmacyPhone]", healthHistory.preferredPharmacyPhone)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = stringResponse.getHeaders().code();
                            Log.d(TAG, "saveHealthHistory server result:\ncode: " + code + " response: " + stringResponse.getResult());
                            if (checkResponseCode(code, context, stringResponse.getResult())) {
                                notifyObservers(
                                        new WebEvent(
                                                "healthHistorySaved",
                                                stringResponse.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads a page of incoming requests for the provider, with page number and size taken from
     * searchParametersVO; the requestToken comes back in providerRequestsReceived for the caller
     * to match pages.
     */
    public void requestProviderRequests(final Activity activity, String token, SearchParametersVO searchParametersVO, final int requestToken) {

        Log.d(TAG, "Invoking method requestProviderRequests on server with token: " + token + " searchParameters: " + searchParametersVO);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.providerRequests")
                .setBodyParameter("token", token)
                .setBodyParameter("page", String.valueOf(searchParametersVO.pageNumber))
                .setBodyParameter("limit", String.valueOf(searchParametersVO.limit))
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestProviderRequests server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerRequestsReceived", result.getResult(), requestToken));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads one page of ratings for the provider; no token is sent, and providerRatesReceived
     * carries the requestToken back.
     */
    public void requestProviderRates(final Activity activity, String providerId, SearchParametersVO searchParametersVO, final int requestToken) {

        Log.d(TAG, "Invoking method requestProviderRates on server with providerId: " + providerId + " searchParameters: " + searchParametersVO);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.providerRates")
                .setBodyParameter("id", providerId)
                .setBodyParameter("page", String.valueOf(searchParametersVO.pageNumber))
                .setBodyParameter("limit", String.valueOf(searchParametersVO.limit))
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestProviderRates server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerRatesReceived", result.getResult(), requestToken));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads a provider's public profile by id without a token; providerInfoReceived follows only a
     * 2xx reply.
     */
    public void requestProviderInfo(final Activity activity, String providerId) {

        Log.d(TAG, "Invoking method requestProviderInfo on server with providerId: " + providerId);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v3/get.providerInfo")
                .setBodyParameter("id", providerId)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestProviderInfo server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerInfoReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Same endpoint and event as requestProviderInfo, but with the user's token added, so
     * observers of providerInfoReceived cannot tell the two calls apart.
     */
    public void requestProviderInfoByToken(final Activity activity, String token, String providerId) {

        Log.d(TAG, "Invoking method requestProviderInfoByToken on server with providerId: " + providerId + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v3/get.providerInfo")
                .setBodyParameter("token", token)
                .setBodyParameter("id", providerId)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestProviderInfoByToken server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerInfoReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads the signed-in provider's own profile by token alone and stores it in the static UserVO
     * fields before telling observers.
     */
    public void requestProviderInfoByToken(final Context context, String token) {

        Log.d(TAG, "Invoking method requestProviderInfoByToken on server with token: " + token);

        // A null token returns at once without an event, so a screen waiting for
        // providerInfoReceived keeps waiting.
        if (token == null) {
            Log.d(TAG, "method requestProviderInfoByToken: token is null, nothing to do");
            return;
        }

        Ion.with(context)
                .load("http://telemed-api.example/api/v3/get.providerInfo")
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "http://telemed-api.example/api/v3/get.providerInfo server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, context, result.getResult())) {
                                // getMe is called before parsing, and the parser receives the
                                // provider currently held by UserVO, so the stored state is
                                // updated before providerInfoReceived is sent and handlers read
                                // the new data.
                                UserVO.getMe(context);
                                UserVO.provider = JSONParser.parseProviderInfo(result.getResult(), UserVO.getMe(context).provider);
                                UserVO.isInitialized = true;
                                notifyObservers(new WebEvent("providerInfoReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Validates a coupon as the user types; only the reply to the newest call is judged, so stale
     * replies send no event and cannot trigger handleWrongCode navigation either.
     */
    public void checkDiscount(final Activity activity, String couponCode, String token) {

        final int currentRequestNumber = ++lastCheckDiscountRequestNumber;

        Log.d(TAG, "Invoking method checkDiscount on server with couponCode: " + couponCode + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/check.discount")
                .setBodyParameter("token", token)
                .setBodyParameter("coupon", couponCode)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "checkDiscount server result:\ncode: " + code + " response: " + result.getResult());
                            // The stale check comes before checkResponseCode: an old reply with
                            // code 403 is ignored entirely instead of logging the user out.
                            if (currentRequestNumber == lastCheckDiscountRequestNumber) {
                                if (checkResponseCode(code, activity, result.getResult())) {
                                    notifyObservers(new WebEvent("couponValidated", result.getResult()));
                                } else {
                                    notifyObservers(new WebEvent("couponNotValid", result.getResult()));
                                }
                            }
                        }
                    }
                }
        );

    }

    /**
     * Buys credits with the payment token stripeToken: the product is fixed to "credit", the
     * amount is the credit count as text, and the outcome is chargeCompleted or
     * chargeNotCompleted.
     */
    public void requestCharge(final Activity activity, String stripeToken, int credits, String couponCode, String token) {

        Log.d(TAG, "Invoking method requestCharge on server with stripeToken: " + stripeToken + " credits: " + credits + " couponCode: " + couponCode + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v3/buy.product")
                .setBodyParameter("stripeToken", stripeToken)
                .setBodyParameter("token", token)
                .setBodyParameter("product", "credit")
                .setBodyParameter("amount", String.valueOf(credits))
                .setBodyParameter("coupon", couponCode)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                            notifyObservers(new WebEvent("chargeNotCompleted", ""));
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestCharge server result:\ncode" + code + " response:" + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("chargeCompleted", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("chargeNotCompleted", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Same purchase as the overload above but without a payment token field, so the server charges
     * on its own; events are the same.
     */
    public void requestCharge(final Activity activity, int credits, String couponCode, String token) {  // for credits purchase without card request

        Log.d(TAG, "Invoking method requestCharge on server credits: " + credits + " couponCode: " + couponCode + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v3/buy.product")
                .setBodyParameter("token", token)
                .setBodyParameter("amount", String.valueOf(credits))
                .setBodyParameter("coupon", couponCode)
                .setBodyParameter("product", "credit")
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                            notifyObservers(new WebEvent("chargeNotCompleted", ""));
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestCharge server result:\ncode" + code + " response:" + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("chargeCompleted", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("chargeNotCompleted", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Buys a plan: like requestCharge with the payment token, but the product is fixed to "plan"
     * and credits is sent as the amount.
     */
    public void requestChargePlan(final Activity activity, String stripeToken, int credits, String couponCode, String token) {

        Log.d(TAG, "Invoking method requestChargePlan on server with stripeToken: " + stripeToken + " credits: " + credits + " couponCode: " + couponCode + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v3/buy.product")
                .setBodyParameter("stripeToken", stripeToken)
                .setBodyParameter("token", token)
                .setBodyParameter("amount", String.valueOf(credits))
                .setBodyParameter("coupon", couponCode)
                .setBodyParameter("product", "plan")
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                            notifyObservers(new WebEvent("chargeNotCompleted", ""));
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestChargePlan server result:\ncode: " + code + " response:" + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("chargeCompleted", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("chargeNotCompleted", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Buys the product named by the caller without a payment token; the builder is kept in a
     * variable so the amount field can be added conditionally before the remaining fields.
     */
    public void requestChargePlan(final Activity activity, int credits, String couponCode, String token, String productName) {

        Log.d(TAG, "Invoking method requestChargePlan on server with credits: " + credits + " couponCode: " + couponCode + " token: " + token + " product: " + productName);

        Builders.Any.U builder = Ion.with(activity)
                .load("http://telemed-api.example/api/v3/buy.product")
                .setBodyParameter("token", token);

        // Only a positive count adds the amount field; credits = 0 (or negative) sends no amount
        // at all rather than "0".
        if (credits > 0) {
            builder.setBodyParameter("amount", String.valueOf(credits));
        }

        builder.setBodyParameter("coupon", couponCode)
                .setBodyParameter("product", productName)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                            notifyObservers(new WebEvent("chargeNotCompleted", ""));
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestChargePlan server result:\ncode: " + code + " response:" + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("chargeCompleted", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("chargeNotCompleted", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Buys the caller-named product with a payment token and amount; unlike requestCharge, a
     * transport error here only logs, and no chargeNotCompleted event is sent.
     */
    public void requestChargePlanAndCredits(final Context context, String stripeToken, int credits, String couponCode, String token, String productName) {

        Log.d(TAG, "Invoking method requestChargePlanAndCredits on server with stripeToken: " + stripeToken + " credits: " + credits + " couponCode: " + couponCode + " token: " + token + " product: " + productName);

        Ion.with(context)
                .load("http://telemed-api.example/api/v3/buy.product")
                .setBodyParameter("token", token)
                .setBodyParameter("stripeToken", stripeToken)
                .setBodyParameter("amount", String.valueOf(credits))
                .setBodyParameter("coupon", couponCode)
                .setBodyParameter("product", productName)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (e != null) {
                            Log.d(TAG, "requestChargePlan client error");
                            handleLoadingError(e);
                        } else {
                            int code = stringResponse.getHeaders().code();
                            Log.d(TAG, "requestChargePlanAndCredits server result:\ncode: " + code + " response: " + stringResponse.getResult());
                            if (checkResponseCode(code, context, stringResponse.getResult())) {
                                notifyObservers(new WebEvent("chargeCompleted", stringResponse.getResult()));
                            } else {
                                notifyObservers(new WebEvent("chargeNotCompleted", stringResponse.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Same as the overload above without the payment token; the amount is always sent, even when
     * zero, and transport errors produce no event.
     */
    public void requestChargePlanAndCredits(final Context context, int credits, String couponCode, String token, String productName) {

        Log.d(TAG, "Invoking method requestChargePlanAndCredits on server with credits: " + credits + " couponCode: " + couponCode + " token: " + token + " product: " + productName);

        Ion.with(context)
                .load("http://telemed-api.example/api/v3/buy.product")
                .setBodyParameter("token", token)
                .setBodyParameter("amount", String.valueOf(credits))
                .setBodyParameter("coupon", couponCode)
                .setBodyParameter("product", productName)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = stringResponse.getHeaders().code();
                            Log.d(TAG, "requestChargePlanAndCredits server result:\ncode: " + code + " response: " + stringResponse.getResult());
                            if (checkResponseCode(code, context, stringResponse.getResult())) {
                                notifyObservers(new WebEvent("chargeCompleted", stringResponse.getResult()));
                            } else {
                                notifyObservers(new WebEvent("chargeNotCompleted", stringResponse.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads the signed-in patient's profile and stores it in UserVO before notifying; a null token
     * returns without an event, matching requestProviderInfoByToken.
     */
    public void requestPatientInfoByToken(final Context context, String token) {

        Log.d(TAG, "Invoking method requestPatientInfoByToken on server with token: " + token);

        if (token == null) {
            Log.d(TAG, "method requestPatientInfoByToken: token is null, nothing to do");
            return;
        }

        Ion.with(context)
                .load("http://telemed-api.example/api/v3/get.patientInfo")
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestPatientInfoByToken server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, context, result.getResult())) {
                                // The parser receives the patient already held by UserVO, and the
                                // static field and isInitialized are set before
                                // patientInfoReceived so handlers read fresh data.
                                UserVO.getMe(context);
                                UserVO.patient = JSONParser.parsePatientInfo(result.getResult(), UserVO.getMe(context).patient);
                                UserVO.isInitialized = true;
                                notifyObservers(new WebEvent("patientInfoReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads a provider's schedule, sending the device's default time zone ID, for example
     * "America/New_York", so the server can express slots in local time.
     */
    public void requestProviderSchedule(final Activity activity, String providerId) {

        Log.d(TAG, "Invoking method requestProviderSchedule on server with providerId: " + providerId + " timezone: " + TimeZone.getDefault().getID());

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.providerSchedule")
                .setBodyParameter("id", providerId)
                .setBodyParameter("timezone", TimeZone.getDefault().getID())
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestProviderSchedule server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerScheduleReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads the schedule of the provider identified by the token, without a time zone field, and
     * sends the same providerScheduleReceived event as the other schedule requests.
     */
    public void requestProviderScheduleByToken(final Activity activity, String token) {

        Log.d(TAG, "Invoking method requestProviderScheduleByToken on server with token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.providerSchedule")
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestProviderScheduleByToken server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerScheduleReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads the schedule of providerId with the patient's token, again without a time zone; it
     * shares providerScheduleReceived with the two methods above.
     */
    public void requestProviderScheduleByPatientToken(final Activity activity, String token, String providerId) {

        Log.d(TAG, "Invoking method requestProviderScheduleByToken on server with token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.providerSchedule")
                .setBodyParameter("token", token)
                .setBodyParameter("id", providerId)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestProviderScheduleByToken server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerScheduleReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads the provider's consultation times by id only; providerTimeConsultationReceived follows
     * a 2xx reply.
     */
    public void requestProviderTimeConsultation(final Activity activity, String providerId) {

        Log.d(TAG, "Invoking method requestProviderTimeConsultation on server with providerId: " + providerId);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.providerTimeConsultation")
                .setBodyParameter("id", providerId)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestProviderTimeConsultation server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerTimeConsultationReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads one day's consultation slots for the provider, with the day string passed exactly as
     * given; providerTimeByDayReceived follows a 2xx reply.
     */
    public void requestProviderTimeConsultationByDay(final Context context, String token, String providerId, String day) {

        Log.d(TAG, "Invoking method requestProviderTimeConsultationByDay with token: " + token + " providerId: " + providerId + " day: " + day);

        Ion.with(context)
                .load("http://telemed-api.example/api/v1/get.providerDayConsultation")
                .setBodyParameter("token", token)
                .setBodyParameter("id", providerId)
                .setBodyParameter("day", day)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = stringResponse.getHeaders().code();
                            Log.d(TAG, "requestProviderTimeConsultationByDay server result:\ncode: " + code + " response: " + stringResponse.getResult());
                            if (checkResponseCode(code, context, stringResponse.getResult())) {
                                notifyObservers(
                                        new WebEvent(
                                                "providerTimeByDayReceived",
                                                stringResponse.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads one page of the patient's call history; the requestToken returns in
     * patientCallHistoryReceived.
     */
    public void requestPatientCallHistory(final Activity activity, String token, SearchParametersVO searchParameters, final int requestToken) {

        Log.d(TAG, "Invoking method requestPatientCallHistory on server with token: " + token + " searchParameters: " + searchParameters);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.patientCallHistory")
                .setBodyParameter("token", token)
                .setBodyParameter("page", String.valueOf(searchParameters.pageNumber))
                .setBodyParameter("limit", String.valueOf(searchParameters.limit))
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestPatientCallHistory server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("patientCallHistoryReceived", result.getResult(), requestToken));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads one page of the provider's call history; the requestToken returns in
     * providerCallHistoryReceived, and failures send no event.
     */
    public void requestProviderCallHistory(final Activity activity, String token, SearchParametersVO searchParametersVO, final int requestToken) {

        Log.d(TAG, "Invoking method requestProviderCallHistory on server with token: " + token + " parameters: " + searchParametersVO);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.providerCallHistory")
                .setBodyParameter("token", token)
                .setBodyParameter("page", String.valueOf(searchParametersVO.pageNumber))
                .setBodyParameter("limit", String.valueOf(searchParametersVO.limit))
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {

                if (e != null) {
                    handleLoadingError(e);
                } else {
                    int code = result.getHeaders().code();
                    Log.d(TAG, "requestProviderCallHistory server result:\ncode: " + code + " response: " + result.getResult());
                    if (checkResponseCode(code, activity, result.getResult())) {
                        notifyObservers(new WebEvent("providerCallHistoryReceived", result.getResult(), requestToken));
                    }
                }

            }
        });
    }

    /**
     * Accepts an incoming request with a 10-second timeout and retries on timeout; requestId and
     * token are final so the retry can reuse them.
     */
    public void confirmProviderRequest(final Activity activity, final String requestId, final String token) {

        Log.d(TAG, "Invoking method confirmProviderRequest on server with requestId: " + requestId + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/confirm.request")
                .setTimeout(10000)
                .setBodyParameter("token", token)
                .setBodyParameter("requestId", requestId)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {

                            // The counter is raised before the retry, and a retry happens only
                            // while it is below 3.
                            if (e instanceof TimeoutException && confirmProviderRequestAttemptNumber < 3) {
                                confirmProviderRequestAttemptNumber++;
                                Log.d(TAG, "method confirmProviderRequest: we got timeout, attempting number " + confirmProviderRequestAttemptNumber);
                                confirmProviderRequest(activity, requestId, token);
                            } else {
                                handleLoadingError(e);
                            }
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "confirmProviderRequest server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerRequestAccepted", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Declines a request with the same 10-second timeout and retry rule as confirmProviderRequest,
     * using its own static counter.
     */
    public void declineProviderRequest(final Activity activity, final String requestId, final String token) {

        Log.d(TAG, "Invoking method declineProviderRequest on server with requestId: " + requestId + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/decline.request")
                .setTimeout(10000)
                .setBodyParameter("token", token)
                .setBodyParameter("requestId", requestId)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {

                            if (e instanceof TimeoutException && declineProviderRequestAttemptNumber < 3) {
                                declineProviderRequestAttemptNumber++;
                                Log.d(TAG, "method declineProviderRequest: we got timeout, attempting number " + declineProviderRequestAttemptNumber);
                                declineProviderRequest(activity, requestId, token);
                            } else {
                                handleLoadingError(e);
                            }

                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "declineProviderRequest server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerRequestDeclined", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Fetches the user's logo URL; a 2xx reply sends logoUrlAvailable with the body, while any
     * other code sends logoUrlUnavailable with no payload, and a transport error sends nothing.
     */
    public void requestUserLogo(final Context context, String token) {

        Log.d(TAG, "Invoking method requestLogoUrl on server with token: " + token);

        Ion.with(context)
                .load("http://telemed-api.example/api/v3/get.userLogo")
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = stringResponse.getHeaders().code();
                            Log.d(TAG, "requestUserLogo server result:\ncode: " + code + " response: " + stringResponse.getResult());
                            if (checkResponseCode(code, context, stringResponse.getResult())) {
                                notifyObservers(
                                        new WebEvent(
                                                "logoUrlAvailable",
                                                stringResponse.getResult()));
                            } else {
                                notifyObservers(
                                        new WebEvent("logoUrlUnavailable"));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads the full record of one call history entry by id; providerCallHistoryFullInfoReceived
     * follows a 2xx reply.
     */
    public void requestProviderCallHistoryFullInfo(final Activity activity, String historyId, String token) {

        Log.d(TAG, "Invoking method requestProviderCallHistoryFullInfo on server with historyId: " + historyId + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.providerCallHistoryFullInfo")
                .setBodyParameter("token", token)
                .setBodyParameter("id", historyId)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestProviderCallHistoryFullInfo server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("providerCallHistoryFullInfoReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads one page of the patient's own requests; the requestToken returns in
     * patientRequestsReceived.
     */
    public void requestPatientRequests(final Activity activity, String token, SearchParametersVO searchParametersVO, final int requestToken) {

        Log.d(TAG, "Invoking method requestPatientRequests on server with token: " + token + " searchParameters: " + searchParametersVO);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.patientRequests")
                .setBodyParameter("token", token)
                .setBodyParameter("page", String.valueOf(searchParametersVO.pageNumber))
                .setBodyParameter("limit", String.valueOf(searchParametersVO.limit))
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {

                if (e != null) {
                    handleLoadingError(e);
                } else {
                    int code = result.getHeaders().code();
                    Log.d(TAG, "requestPatientRequests server result:\ncode: " + code + " response: " + result.getResult());
                    if (checkResponseCode(code, activity, result.getResult())) {
                        notifyObservers(new WebEvent("patientRequestsReceived", result.getResult(), requestToken));
                    }
                }

            }
        });
    }

    /**
     * Changes the password after checking the old one; the outcome is changePasswordCorrect or
     * changePasswordIncorrect, and a transport error sends neither.
     */
    public void changePassword(final Activity activity, String oldPassword, String newPassword, String token) {

        Log.d(TAG, "Invoking method changePassword on server with token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/change.password")
                .setBodyParameter("token", token)
                .setBodyParameter("oldPassword", oldPassword)
                .setBodyParameter("newPassword", newPassword)
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e != null) {
                    handleLoadingError(e);
                } else {
                    int code = result.getHeaders().code();
                    Log.d(TAG, "changePassword server result:\ncode: " + code + " response: " + result.getResult());
                    if (checkResponseCode(code, activity, result.getResult())) {
                        notifyObservers(new WebEvent("changePasswordCorrect", result.getResult()));
                    } else {
                        notifyObservers(new WebEvent("changePasswordIncorrect", result.getResult()));
                    }
                }
            }
        });

    }

    /**
     * Sets a new password without the old one, using the same endpoint and events as the
     * three-argument overload.
     */
    public void changePassword(final Activity activity, String newPassword, String token) {

        Log.d(TAG, "Invoking method changePassword on server with token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/change.password")
                .setBodyParameter("token", token)
                .setBodyParameter("newPassword", newPassword)
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e != null) {
                    handleLoadingError(e);
                } else {
                    int code = result.getHeaders().code();
                    Log.d(TAG, "changePassword server result:\ncode: " + code + " response: " + result.getResult());
                    if (checkResponseCode(code, activity, result.getResult())) {
                        notifyObservers(new WebEvent("changePasswordCorrect", result.getResult()));
                    } else {
                        notifyObservers(new WebEvent("changePasswordIncorrect", result.getResult()));
                    }
                }
            }
        });

    }

    /**
     * Sends the reset token from a confirmation link; the reply is reported as loginCorrect or
     * loginIncorrect, so the screens that handle login results also handle this one.
     */
    public void resetPassword(final Activity activity, String confirmationToken) {

        Log.d(TAG, "Invoking method resetPassword on server with confirmationToken: " + confirmationToken);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/user/reset-password")
                .setBodyParameter("confirmation_token", confirmationToken)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "resetPassword server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("loginCorrect", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("loginIncorrect", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Asks for the latest app version; latestVersionReceived follows a 2xx reply and nothing is
     * sent on failure.
     */
    public void requestLatestVersion(final Activity activity) {

        Log.d(TAG, "Invoking method requestLatestVersion on server");

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.lastVersion")
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestLatestVersion server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("latestVersionReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads the cities of a state with a 5000 ms timeout, retrying up to three attempts in total
     * on timeout; the counter resets on a final timeout and on any reply.
     */
    public void requestCityByState(final Activity activity, final String state) {

        Log.d(TAG, "Invoking method requestCityByState with state: " + state);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.cities")
                .setTimeout(5000)
                .setBodyParameter("state", state)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {

                            if (e instanceof TimeoutException && requestCityByStateAttemptNumber < 3) {
                                Log.d(TAG, "requestCityByState method timeout exception, trying " + (++requestCityByStateAttemptNumber) + "th time");
                                requestCityByState(activity, state);
                            } else {
                                requestCityByStateAttemptNumber = 1;
                                handleLoadingError(e);
                            }

                        } else {
                            requestCityByStateAttemptNumber = 1;
                            int code = result.getHeaders().code();
                            Log.d(TAG, "requestCityByState server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("citiesReceived", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads all languages; languagesReceived follows a 2xx reply.
     */
    public void requestLanguages(final Activity activity) {

        Log.d(TAG, "Invoking method requestLanguages on server");

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/languages/all")
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e != null) {
                    handleLoadingError(e);
                } else {
                    int code = result.getHeaders().code();
                    Log.d(TAG, "requestLanguages server result:\ncode: " + code + " response: " + result.getResult());
                    if (checkResponseCode(code, activity, result.getResult())) {
                        notifyObservers(new WebEvent("languagesReceived", result.getResult()));
                    }
                }
            }
        });
    }

    /**
     * Starts password recovery for the email; checkEmailCorrect follows 2xx and
     * checkEmailIncorrect any other reply, while a transport error sends nothing.
     */
    public void checkEmailForForgotPassword(final Activity activity, String email) {

        Log.d(TAG, "Invoking method checkEmailForForgotPassword on server with email: " + email);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/forgot.password")
                .setBodyParameter("email", email)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = result.getHeaders().code();
                            Log.d(TAG, "checkEmailForForgotPassword server result:\ncode: " + code + " response: " + result.getResult());
                            if (checkResponseCode(code, activity, result.getResult())) {
                                notifyObservers(new WebEvent("checkEmailCorrect", result.getResult()));
                            } else {
                                notifyObservers(new WebEvent("checkEmailIncorrect", result.getResult()));
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads the list of specialities; specialitiesReceived follows a 2xx reply only.
     */
    public void requestSpecialities(final Activity activity) {

        Log.d(TAG, "Invoking method requestSpecialities on server");

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.specialities")
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e != null) {
                    handleLoadingError(e);
                } else {
                    int code = result.getHeaders().code();
                    Log.d(TAG, "requestSpecialities server result:\ncode: " + code + " response: " + result.getResult());
                    if (checkResponseCode(code, activity, result.getResult())) {
                        notifyObservers(new WebEvent("specialitiesReceived", result.getResult()));
                    }
                }
            }
        });

    }

    /**
     * Loads the list of affiliations; affiliationsReceived follows a 2xx reply only.
     */
    public void requestAffiliations(final Activity activity) {

        Log.d(TAG, "Invoking method requestAffiliations on server");

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.affiliations")
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e != null) {
                    handleLoadingError(e);
                } else {
                    int code = result.getHeaders().code();
                    Log.d(TAG, "requestAffiliations server result:\ncode: " + code + " response: " + result.getResult());
                    if (checkResponseCode(code, activity, result.getResult())) {
                        notifyObservers(new WebEvent("affiliationsReceived", result.getResult()));
                    }
                }
            }
        });

    }

    /**
     * Loads provider types through Ion and the observers, unlike the Retrofit variants at the end
     * of this class, which answer through a Callback.
     */
    public void requestProviderTypesList(final Context context) {

        Log.d(TAG, "Invoking method requestProviderTypesList on server");

        Ion.with(context)
                .load("http://telemed-api.example/api/v1/providerTypes")
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e != null) {
                    handleLoadingError(e);
                } else {
                    int code = result.getHeaders().code();
                    Log.d(TAG, "requestProviderTypesList server result:\ncode: " + code + " response: " + result.getResult());
                    if (checkResponseCode(code, context, result.getResult())) {
                        notifyObservers(new WebEvent("providerTypesList", result.getResult()));
                    }
                }
            }
        });

    }

    /**
     * Loads provider type prices with Ion's default timeout and up to three attempts on timeout;
     * the counter is reset both when retries are used up and on any reply.
     */
    public void requestProviderTypesPriceList(final Context context) {

        Log.d(TAG, "Invoking method requestProviderTypesPriceList on server");

        Ion.with(context)
                .load("http://telemed-api.example/api/v1/providerTypePrices")
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e != null) {

                    if (e instanceof TimeoutException && requestProviderPriceAttemptNumber < 3) {
                        ++requestProviderPriceAttemptNumber;
                        Log.d(TAG, "requestProviderTypesPriceList method timeout, attempting number: " + requestProviderPriceAttemptNumber);
                        requestProviderTypesPriceList(context);
                    } else {
                        requestProviderPriceAttemptNumber = 1;
                        handleLoadingError(e);
                    }

                } else {
                    int code = result.getHeaders().code();
                    Log.d(TAG, "requestProviderTypesPriceList server result:\ncode: " + code + " response: " + result.getResult());
                    requestProviderPriceAttemptNumber = 1;
                    if (checkResponseCode(code, context, result.getResult())) {
                        notifyObservers(new WebEvent("providerTypesPriceList", result.getResult()));
                    }
                }
            }
        });

    }

    /**
     * Posts the patient profile form; salutation and timezone are dereferenced while the request
     * is built, so both must be non-null, and the salutation is lowercased before sending.
     */
    public void editPatientProfile(final Activity activity, PatientVO patient, String token) {

        Log.d(TAG, "Invoking method editPatientProfile on server with patient: " + patient + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v3/user/profile/edit")
                .setBodyParameter("token", token)
                .setBodyParameter("patient_profile_form_type[salutation]", patient.salutation.toLowerCase())
                .setBodyParameter("patient_profile_form_type[firstName]", patient.firstName)
                .setBodyParameter("patient_profile_form_type[lastName]", patient.lastName)
                .setBodyParameter("patient_profile_form_type[email]", patient.email)
                .setBodyParameter("patient_profile_form_type[mobilePhone]", patient.phone)
                .setBodyParameter("patient_profile_form_type[streetLineOne]", patient.streetLineOne)
                .setBodyParameter("patient_profile_form_type[state]", patient.stateCode)
                .setBodyParameter("patient_profile_form_type[city]", patient.cityCode)
                .setBodyParameter("patient_profile_form_type[streetLineTwo]", patient.streetLineTwo)
                .setBodyParameter("patient_profile_form_type[birthDate]", patient.birthDate)
                .setBodyParameter("patient_profile_form_type[zipCode]", patient.zipCode)
                .setBodyParameter("patient_profile_form_type[country]", patient.country)
                .setBodyParameter("patient_profile_form_type[timezone]", patient.timezone.key)
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e != null) {
                    handleLoadingError(e);
                } else {
                    int code = result.getHeaders().code();
                    Log.d(TAG, "editPatientProfile server result:\ncode: " + code + " response: " + result.getResult());
                    if (checkResponseCode(code, activity, result.getResult())) {
                        notifyObservers(new WebEvent("patientEditProfileSuccessfully", result.getResult()));
                    } else {
                        notifyObservers(new WebEvent("patientEditProfileFail", result.getResult()));
                    }
                }
            }
        });

    }

    /**
     * Posts the provider profile form, including the language fields built below; salutation and
     * timezone must be non-null, and the state, city, type code and birth date are turned to text
     * with String.valueOf.
     */
    public void editProviderProfile(final Activity activity, ProviderVO provider, String token) {

        // Codes in this fixed set go under doctor_profile_form_type[languages]; any other code
        // goes under [languages_all], each group with its own index.
        List<String> languagesList = new ArrayList<String>() {{
            add("1");
            add("2");
            add("3");
            add("4");
            add("8");
        }};

        Map<String, List<String>> languagesMap = new KostylPHPMap<>();

        // k indexes the fixed-set languages and j the others, so both groups are numbered from 0
        // on their own.
        int k = 0;
        int j = 0;
        for (int i = 0; i < provider.languageCodes.size(); i++) {

            String languageCode = provider.languageCodes.get(i);
            Log.d(TAG, "Putting language code: " + languageCode);

            // The else belongs to the inner if, because the outer if has no braces; the outer test
            // skips duplicates, since Arrays.asList lists compare by content. Example: codes
            // "2","5","2","8" give languages[0]=2, languages_all[0]=5, the repeated 2 is skipped,
            // then languages[1]=8.
            if (!languagesMap.containsValue(Arrays.asList(new String[]{languageCode})))
                if (languagesList.contains(languageCode)) {
                    languagesMap.put("doctor_profile_form_type[languages][" + k++ + "]", Arrays.asList(new String[]{languageCode}));
                } else {
                    languagesMap.put("doctor_profile_form_type[languages_all][" + j++ + "]", Arrays.asList(new String[]{languageCode}));
                }

        }

        Log.d(TAG, "Invoking method editProviderProfile on server with provider: " + provider + "\n"
                + "token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v3/user/profile/edit")
                .setBodyParameter("token", token)
                .setBodyParameter("doctor_profile_form_type[salutation]", provider.salutation.toLowerCase())
                .setBodyParameter("doctor_profile_form_type[firstName]", provider.firstName)
                .setBodyParameter("doctor_profile_form_type[lastName]", provider.lastName)
                .setBodyParameter("doctor_profile_form_type[email]", provider.email)
                .setBodyParameter("doctor_profile_form_type[mobilePhone]", provider.phone)
                .setBodyParameter("doctor_profile_form_type[streetLineOne]", provider.streetLineOne)
                .setBodyParameter("doctor_profile_form_type[state]", String.valueOf(provider.stateCode))
                .setBodyParameter("doctor_profile_form_type[city]", String.valueOf(provider.cityCode))
                .setBodyParameter("doctor_profile_form_type[zipCode]", provider.zipCode)
                .setBodyParameters(languagesMap)
                .setBodyParameter("doctor_profile_form_type[boardCertification]", provider.professionalCertification)
                .setBodyParameter("doctor_profile_form_type[education]", provider.education)
                .setBodyParameter("doctor_profile_form_type[profStatement]", provider.professionalStatement)
                .setBodyParameter("doctor_profile_form_type[licenseNumber]", provider.licenseNumber)
                .setBodyParameter("doctor_profile_form_type[providerType]", String.valueOf(provider.typeCode))
                .setBodyParameter("doctor_profile_form_type[communication]", provider.communication)
                .setBodyParameter("doctor_profile_form_type[streetLineTwo]", provider.streetLineTwo)
                .setBodyParameter("doctor_profile_form_type[birthDate]", String.valueOf(provider.birthDate))
                .setBodyParameter("doctor_profile_form_type[affiliation]", provider.hospitalAffiliation)
                .setBodyParameter("doctor_profile_form_type[experience]", provider.workExperience)
                .setBodyParameter("doctor_profile_form_type[additionalInfo]", provider.additionalInformation)
                .setBodyParameter("doctor_profile_form_type[NPINumber]", provider.npiNumber)
                .setBodyParameter("doctor_profile_form_type[specialities]", provider.speciality)
                .setBodyParameter("doctor_profile_form_type[country]", provider.country)
                .setBodyParameter("doctor_profile_form_type[timezone]", provider.timezone.key)
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e != null) {
                    handleLoadingError(e);
                } else {
                    int code = result.getHeaders().code();
                    Log.d(TAG, "editProviderProfile server result code:\n" + code + " response: " + result.getResult());
                    if (checkResponseCode(code, activity, result.getResult())) {
                        notifyObservers(new WebEvent("providerEditProfileSuccessfully", result.getResult()));
                    } else {
                        notifyObservers(new WebEvent("providerEditProfileFail", result.getResult()));
                    }
                }
            }
        });

    }

    /**
     * Registers a provider from the static RegistrationProviderVO.last, which must be filled in
     * before this call; the password is sent twice to fill both confirmation fields, and t_and_c
     * is always "1".
     */
    public void registerProvider(final Activity activity) {

        RegistrationProviderVO provider = RegistrationProviderVO.last;

        List<String> languagesList = new ArrayList<String>() {{
            add("1");
            add("2");
            add("3");
            add("4");
            add("8");
        }};

        Map<String, List<String>> languagesMap = new KostylPHPMap<>();

        int k = 0;
        int j = 0;
        // Splits the comma-separated language string and files each code as in
        // editProviderProfile; for example "1,7" gives languages[0]=1 and languages_all[0]=7.
        for (int i = 0, listSize = provider.languages.split(",").length; i < listSize; i++) {

            String languageCode = provider.languages.split(",")[i];

            if (!languagesMap.containsValue(Arrays.asList(new String[]{languageCode})))
                if (languagesList.contains(languageCode)) {
                    languagesMap.put("doctor_registration_form_type[languages][" + k++ + "]", Arrays.asList(new String[]{languageCode}));
                } else {
                    languagesMap.put("doctor_registration_form_type[languages_all][" + j++ + "]", Arrays.asList(new String[]{languageCode}));
                }

        }

        Log.d(TAG, "Invoking method registerProvider with provider:\n" + RegistrationProviderVO.last);

        Builders.Any.U builder = Ion.with(activity)
                .load("http://telemed-api.example/api/v3/user/provider/create")
                .setBodyParameter("doctor_registration_form_type[salutation]", provider.salutation.toLowerCase())
                .setBodyParameter("doctor_registration_form_type[firstName]", provider.firstName)
                .setBodyParameter("doctor_registration_form_type[lastName]", provider.lastName)
                .setBodyParameter("doctor_registration_form_type[email]", provider.email)
                .setBodyParameter("doctor_registration_form_type[mobilePhone]", provider.mobilePhone)
                .setBodyParameter("doctor_registration_form_type[streetLineOne]", provider.streetLineOne)
                .setBodyParameter("doctor_registration_form_type[state]", String.valueOf(provider.state))
                .setBodyParameter("doctor_registration_form_type[city]", String.valueOf(provider.city))
                .setBodyParameter("doctor_registration_form_type[zipCode]", provider.zipCode)
                .setBodyParameters(languagesMap)
                .setBodyParameter("doctor_registration_form_type[boardCertification]", provider.boardCertification)
                .setBodyParameter("doctor_registration_form_type[education]", provider.education)
                .setBodyParameter("doctor_registration_form_type[profStatement]", provider.profStatement)
                .setBodyParameter("doctor_registration_form_type[licenseNumber]", provider.licenseNumber)
                .setBodyParameter("doctor_registration_form_type[providerType]", String.valueOf(provider.providerType))
                .setBodyParameter("doctor_registration_form_type[plainPassword][first]", provider.password)
                .setBodyParameter("doctor_registration_form_type[plainPassword][second]", provider.password)
                .setBodyParameter("doctor_registration_form_type[communication]", provider.communication)
                .setBodyParameter("doctor_registration_form_type[streetLineTwo]", provider.streetLineTwo)
                .setBodyParameter("doctor_registration_form_type[birthDate]", String.valueOf(provider.birthDate))
                .setBodyParameter("doctor_registration_form_type[affiliation]", provider.affiliation);

        // The organization must be non-null; an empty code leaves groupPlanCode out of the form
        // entirely instead of sending an empty value.
        if (!provider.organization.code.isEmpty()) {
            Log.d(TAG, "Adding parameter groupPlanCode with param " + provider.organization.code);
            builder.setBodyParameter("doctor_registration_form_type[groupPlanCode]", provider.organization.code);
        } else {
            Log.d(TAG, "Not adding parameter groupPlanCode");
        }

        // The remaining fields are added to the same builder after the optional group plan code.
        builder.setBodyParameter("doctor_registration_form_type[experience]", provider.experience)
                .setBodyParameter("doctor_registration_form_type[additionalInfo]", provider.additionalInfo)
                .setBodyParameter("doctor_registration_form_type[NPINumber]", provider.NPINumber)
                .setBodyParameter("doctor_registration_form_type[specialities]", provider.specialities)
                .setBodyParameter("doctor_registration_form_type[timezone]", provider.timezone)
                .setBodyParameter("doctor_registration_form_type[country]", provider.country)
                .setBodyParameter("doctor_registration_form_type[t_and_c]", "1")
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e != null) {
                    handleLoadingError(e);
                } else {
                    int code = result.getHeaders().code();
                    Log.d(TAG, "registerProvider server result:\ncode: " + code + " response: " + result.getResult());
                    if (checkResponseCode(code, activity, result.getResult())) {
                        notifyObservers(new WebEvent("providerSuccessfullyRegistered", result.getResult()));
                    } else {
                        notifyObservers(new WebEvent("providerRegistrationFailed", result.getResult()));
                    }
                }
            }
        });

    }

    /**
     * Registers a patient from the static RegistrationPatientVO.last; a linked provider is sent
     * both in the URL query and in the form, and t_and_c is always "1".
     */
    public void registerPatient(final Context context) {

        RegistrationPatientVO patient = RegistrationPatientVO.last;

        String url = "http://telemed-api.example/api/v3/users/patient/create";
        // A provider of 0 means none: no query is appended, and the form's provider field receives
        // null; for example, provider 42 gives the suffix "?provider=42".
        if (patient.provider != 0) {
            url += ("?provider=" + patient.provider);
        }

        Log.d(TAG, "Invoking method registerPatient with patient:\n" + patient);

        Ion.with(context)
                .load(url)
                .setBodyParameter("patient_registration_form_type[salutation]", patient.salutation.toLowerCase())
                .setBodyParameter("patient_registration_form_type[firstName]", patient.firstName)
                .setBodyParameter("patient_registration_form_type[lastName]", patient.lastName)
                .setBodyParameter("patient_registration_form_type[selectedPlan]", String.valueOf(patient.selectedPlan))
                .setBodyParameter("patient_registration_form_type[email]", patient.email)
                .setBodyParameter("patient_registration_form_type[plainPassword][first]", patient.plainPassword)
                .setBodyParameter("patient_registration_form_type[plainPassword][second]", patient.plainPassword)
                .setBodyParameter("patient_registration_form_type[mobilePhone]", patient.mobilePhone)
                .setBodyParameter("patient_registration_form_type[birthDate]", patient.birthDate)
                .setBodyParameter("patient_registration_form_type[state]", String.valueOf(patient.state))
                .setBodyParameter("patient_registration_form_type[streetLineOne]", patient.streetLineOne)
                .setBodyParameter("patient_registration_form_type[streetLineTwo]", patient.streetLineTwo)
                .setBodyParameter("patient_registration_form_type[city]", patient.city == 0 ? "" : String.valueOf(patient.city))
                .setBodyParameter("patient_registration_form_type[zipCode]", patient.zipCode)
                .setBodyParameter("patient_registration_form_type[groupPlanCode]", patient.organization.code)
                .setBodyParameter("patient_registration_form_type[patientParent][name]", patient.patientParentName)
                .setBodyParameter("patient_registration_form_type[patientParent][email]", patient.patientParentEmail)
                .setBodyParameter("patient_registration_form_type[provider]", patient.provider == 0 ? null : String.valueOf(patient.provider))
                .setBodyParameter("patient_registration_form_type[t_and_c]", "1")
                .setBodyParameter("patient_registration_form_type[country]", patient.country)
                .setBodyParameter("patient_registration_form_type[timezone]", patient.timezone)
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e != null) {
                    handleLoadingError(e);
                } else {
                    int code = result.getHeaders().code();
                    Log.d(TAG, "registerPatient server result:\ncode: " + code + " response: " + result.getResult());
                    if (checkResponseCode(code, context, result.getResult())) {
                        notifyObservers(new WebEvent("patientSuccessfullyRegistered", result.getResult()));
                    } else {
                        notifyObservers(new WebEvent("patientRegistrationFailed", result.getResult()));
                    }
                }
            }
        });

    }

    /**
     * Loads the health history record id with a 30000 ms timeout; healthHistoryReceived follows a
     * 2xx reply.
     */
    public void getHealthHistory(final Activity activity, int id, String token) {

        Log.d(TAG, "Invoking method getHealthHistory on server with id: " + id + " token: " + token);

        Ion.with(activity)
                .load("http://telemed-api.example/api/v3/get.healthHistory")
                .setTimeout(30000)
                .setBodyParameter("id", String.valueOf(id))
                .setBodyParameter("token", token)
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (e != null) {
                    handleLoadingError(e);
                } else {
                    int code = result.getHeaders().code();
                    Log.d(TAG, "getHealthHistory server result:\ncode: " + code + " response: " + result.getResult());
                    if (checkResponseCode(code, activity, result.getResult())) {
                        notifyObservers(new WebEvent("healthHistoryReceived", result.getResult()));
                    }
                }
            }
        });

    }

    @Override
    public void registerObserver(IObserver observer) {
        // Adds without a duplicate check; the observer stays in the list until removeObserver is
        // called.
        observers.add(observer);
    }

    @Override
    public void removeObserver(IObserver observer) {
        // Removes only the first matching entry.
        observers.remove(observer);
    }

    @Override
    public void notifyObservers(Event event) {
        // A copy: handlers start screens and fragments that register or remove observers meanwhile.
        for (IObserver observer : new ArrayList<>(observers)) {
            // Each handler runs synchronously, in order; a handler that throws stops delivery to
            // the observers after it.
            observer.handleEvent(event);
        }
    }

    /**
     * Only prints the stack trace and logs timeouts; no event is sent from here, so each caller
     * decides whether to notify on failure.
     */
    private void handleLoadingError(Exception e) {
        e.printStackTrace();
        if (e instanceof TimeoutException) {
            Log.d(TAG, "Aaaand we got timeout exception");
        }
    }

    /**
     * Returns true for 200 through 299; any other code first runs handleWrongCode for its
     * navigation side effects, then returns false, so a caller that sends a failure event after a
     * 403 does so after the login screen was started.
     */
    private boolean checkResponseCode(int code, Context context, String result) {

        if (code >= 200 && code < 300) {
            return true;
        } else {
            handleWrongCode(code, context, result);
            return false;
        }

    }

    /**
     * Handles three codes and ignores all others: 402 shows a plan-expired toast and opens
     * ChangePlanActivity with planExpired set; 428 opens RateProviderActivity for the unrated
     * chat; 403 ends the session or asks for email confirmation, depending on the body.
     */
    private void handleWrongCode(int code, Context context, String result) {
        switch (code) {
            case CODE_PLAN_EXPIRED:
                ToastUtils.show(context, context.getText(R.string.plan_expired));
                Intent intentBuyPlan = new Intent(context, ChangePlanActivity.class);
                intentBuyPlan.putExtra("planExpired", true);
                startActivity(context, intentBuyPlan);
                break;
            case CODE_RATE_SESSION:
                Intent intentRateActivity = new Intent(context, RateProviderActivity.class);
                // The chat id is read from the reply's "message" field; for a body like
                // {"message":"123"} the extra is "123".
                intentRateActivity.putExtra(RateProviderActivity.EXTRA_MESSAGE, getChatIdForUnratedSession(result));
                startActivity(context, intentRateActivity);
                break;
            case CODE_UNAUTHORIZED:
                // Example: a 403 body containing "Email is not confirmed" lowercases to a match,
                // so only EmailIsNotConfirmedActivity opens; any other 403 body, or an empty one,
                // logs out, shows the error toast and opens LoginActivity.
                if (checkEmailConfirmed(result)) {
                    AuthService.logout(context);
                    ToastUtils.show(context, getErrorMessage(context, result));
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(context, intent);
                } else {
                    Intent intent = new Intent(context, EmailIsNotConfirmedActivity.class);
                    startActivity(context, intent);
                }
                break;
        }
    }

    /**
     * Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context that is not
     * an Activity, such as the application context passed by the Context-based methods; an
     * Activity starts it in its own task.
     */
    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The match is case-sensitive, so only the exact phrase "User is not enabled" gives the
     * not-enabled text; every other 403 body gives the session-expired text.
     */
    private String getErrorMessage(Context context, String result) {
        if (result.contains("User is not enabled"))
            return context.getString(R.string.user_is_not_enabled);
        else
            return context.getString(R.string.session_expired);
    }

    /**
     * True when the body is null or empty, or lacks the phrase in any letter case, so an empty 403
     * body counts as confirmed and leads to logout.
     */
    private boolean checkEmailConfirmed(String result) {
        return TextUtils.isEmpty(result) || !result.toLowerCase().contains("email is not confirmed");
    }

    /**
     * Falls back to "0" when the body is not JSON or has no string "message" field; the
     * JSONException is only printed.
     */
    private String getChatIdForUnratedSession(String result) {
        JSONObject jsonObject;
        String chatId = "0";
        try {
            jsonObject = new JSONObject(result);
            chatId = jsonObject.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return chatId;
    }

    /**
     * Checks whether an email is free as the user types; only the newest call's reply is used, and
     * emailUniqueReceived follows a 2xx reply.
     */
    public void checkEmailUnique(final Context context, String email) {

        final int currentRequestNumber = ++lastCheckEmailRequestNumber;

        Log.d(TAG, "Invoking method checkEmailUnique on server with email: " + email);

        Ion.with(context)
                .load("http://telemed-api.example/api/v1/user/check-email")
                .setBodyParameter("email", email)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = stringResponse.getHeaders().code();
                            Log.d(TAG, "checkEmailUnique server result:\ncode: " + code + " response: " + stringResponse.getResult());
                            if (currentRequestNumber == lastCheckEmailRequestNumber) {
                                if (checkResponseCode(code, context, stringResponse.getResult())) {
                                    notifyObservers(
                                            new WebEvent(
                                                    "emailUniqueReceived",
                                                    stringResponse.getResult()
                                            )
                                    );
                                }
                            }
                        }
                    }
                }
        );

    }

    /**
     * Removes the observer's stored search reply; the observer stays in the main list until
     * removeObserver is called.
     */
    public void removeLostProvidersObserver(IObserver observer) {
        searchProviderObservers.remove(observer);
    }

    /**
     * Turns notifications on for the given id; startSendingNotifications follows only a 2xx reply.
     */
    public void requestSendingNotifications(final Context context, String token, String id) {

        Log.d(TAG, "Invoking method requestSendingNotifications with token: " + token + " id: " + id);

        Ion.with(context)
                .load("http://telemed-api.example/api/v1/send.me.notifications")
                .setBodyParameter("token", token)
                .setBodyParameter("id", id)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = stringResponse.getHeaders().code();
                            Log.d(TAG, "requestSendingNotifications server result:\ncode: " + code + " response: " + stringResponse.getResult());
                            if (checkResponseCode(code, context, stringResponse.getResult())) {
                                notifyObservers(
                                        new WebEvent(
                                                "startSendingNotifications",
                                                stringResponse.getResult()
                                        )
                                );
                            }
                        }
                    }
                }
        );

    }

    /**
     * Turns notifications off for the given id, with the same rules as requestSendingNotifications
     * but the stopSendingNotifications event.
     */
    public void stopSendingNotifications(final Context context, String token, String id) {

        Log.d(TAG, "Invoking method stopSendingNotifications on server with token: " + token + " id: " + id);

        Ion.with(context)
                .load("http://telemed-api.example/api/v1/not.send.me.notifications")
                .setBodyParameter("token", token)
                .setBodyParameter("id", id)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = stringResponse.getHeaders().code();
                            Log.d(TAG, "stopSendingNotifications server result:\ncode: " + code + " response: " + stringResponse.getResult());
                            if (checkResponseCode(code, context, stringResponse.getResult())) {
                                notifyObservers(
                                        new WebEvent(
                                                "stopSendingNotifications",
                                                stringResponse.getResult()
                                        )
                                );
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads the organizations list; organizationsReceived follows a 2xx reply.
     */
    public void requestOrganizations(final Activity activity) {

        Log.d(TAG, "Invoking method requestOrganizations on server");

        Ion.with(activity)
                .load("http://telemed-api.example/api/v1/get.organizations")
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = stringResponse.getHeaders().code();
                            Log.d(TAG, "requestOrganizations server result:\ncode: " + code + " response: " + stringResponse.getResult());
                            if (checkResponseCode(code, activity, stringResponse.getResult())) {
                                notifyObservers(
                                        new WebEvent(
                                                "organizationsReceived",
                                                stringResponse.getResult()
                                        )
                                );
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads the countries list; countriesReceived follows a 2xx reply.
     */
    public void requestCountries(final Context context) {

        Log.d(TAG, "Invoking method requestCountries on server");

        Ion.with(context)
                .load("http://telemed-api.example/api/v1/get.countries")
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = stringResponse.getHeaders().code();
                            Log.d(TAG, "requestCountries server result:\ncode: " + code + " response: " + stringResponse.getResult());
                            if (checkResponseCode(code, context, stringResponse.getResult())) {
                                notifyObservers(
                                        new WebEvent(
                                                "countriesReceived",
                                                stringResponse.getResult()
                                        )
                                );
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads the cities of a country; citiesByCountryReceived follows a 2xx reply.
     */
    public void requestCitiesByCountry(final Context context, String country) {

        Log.d(TAG, "Invoking method requestCitiesByCountry on server with country: " + country);

        Ion.with(context)
                .load("http://telemed-api.example/api/v1/get.cityByCountry")
                .setBodyParameter("country", country)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = stringResponse.getHeaders().code();
                            Log.d(TAG, "requestCitiesByCountry server result:\ncode: " + code + " response: " + stringResponse.getResult());
                            if (checkResponseCode(code, context, stringResponse.getResult())) {
                                notifyObservers(
                                        new WebEvent(
                                                "citiesByCountryReceived",
                                                stringResponse.getResult()
                                        )
                                );
                            }
                        }
                    }
                }
        );

    }

    /**
     * Loads the time zones list; timezonesReceived follows a 2xx reply.
     */
    public void requestTimezones(final Context context) {

        Log.d(TAG, "Invoking method requestTimezones on server");

        Ion.with(context)
                .load("http://telemed-api.example/api/v1/get.timezones")
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            int code = stringResponse.getHeaders().code();
                            Log.d(TAG, "requestTimezones response:\ncode: " + code + " response: " + stringResponse.getResult());
                            if (checkResponseCode(code, context, stringResponse.getResult())) {
                                notifyObservers(
                                        new WebEvent(
                                                "timezonesReceived",
                                                stringResponse.getResult()
                                        )
                                );
                            }
                        }
                    }
                }
        );

    }

    /**
     * Validates an organization code as it is typed; only the newest call's reply is judged,
     * giving codeValid with the body on 2xx or codeNotValid with no payload otherwise.
     */
    public void checkOrganizationCode(final Context context, String code) {

        final int currentCheckOrganizationCodeRequestNumber = ++lastCheckOrganizationCodeRequestNumber;

        Log.d(TAG, "Invoking method checkOrganizationCode on server");

        Ion.with(context)
                .load("http://telemed-api.example/api/v3/validateOrganizationCode")
                .setBodyParameter("code", code)
                .asString()
                .withResponse().setCallback(
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> stringResponse) {
                        if (e != null) {
                            handleLoadingError(e);
                        } else {
                            // враховуємо тільки відповідь на останній запит,
                            // відповіді на попередні вже не актуальні
                            if (currentCheckOrganizationCodeRequestNumber == lastCheckOrganizationCodeRequestNumber) {
                                // This local code, the HTTP status, shadows the method's code
                                // parameter inside the callback.
                                int code = stringResponse.getHeaders().code();
                                Log.d(TAG, "checkOrganizationCode response:\ncode: " + code + " response: " + stringResponse.getResult());
                                if (checkResponseCode(code, context, stringResponse.getResult())) {
                                    notifyObservers(new WebEvent("codeValid", stringResponse.getResult()));
                                } else {
                                    notifyObservers(new WebEvent("codeNotValid"));
                                }
                            }
                        }
                    }
                }
        );

    }

    /**
     * Uses the Retrofit service instead of Ion: the result or error goes straight to the caller's
     * Callback, and observers are not notified.
     */
    public void requestProviderTypesListByOrganizationId(String id, Callback<Map<String, String>> callback) {
        Log.d(TAG, "Invoking method requestProviderTypesList on server with id: " + id);
        mProvidersDataService.getProviderTypesByOrganizationId(id, callback);
    }

    /**
     * Both methods post a URL-encoded form to "/providerTypes" under the v3 base set in the
     * constructor and expect a string-to-string map; they differ only in the one field sent,
     * organization_id or token.
     */
    private interface ProvidersDataService {
        @FormUrlEncoded
        @POST("/providerTypes")
        void getProviderTypesByOrganizationId(@Field("organization_id") String id, Callback<Map<String, String>> callback);

        @FormUrlEncoded
        @POST("/providerTypes")
        void getProviderTypesByPatientToken(@Field("token") String token, Callback<Map<String, String>> callback);
    }

    /**
     * Same Retrofit path as requestProviderTypesListByOrganizationId, but identifies the patient
     * by token; the result goes only to the callback.
     */
    public void requestProviderTypesListByToken(String token, Callback<Map<String, String>> callback) {
        mProvidersDataService.getProviderTypesByPatientToken(token, callback);
    }
}
