/*
 * Runs a two-party audio or video call over an OpenTok session, driven by events from the web and
 * socket services and by session callbacks. The flow starts in onCreate, which takes
 * CallsData.current and requests the call details. "callInfoReceived" then calls enterChat, which
 * connects the session; onConnected publishes the local camera and microphone, and
 * onStreamReceived subscribes to a remote stream and sets up the controls for the call's method.
 * Events that arrive while the activity is paused are queued in mPendingEvents and replayed in
 * onResume. Ending the call from the button, from a peer signal or socket event, or from onDestroy
 * goes through disconnect and then endCallAndGoToStartScreen. mIsDisconnected and mIsClosing stop
 * these steps from repeating, and the last step opens the provider main screen, call history, the
 * email offer, rating or the patient's return screen.
 */
package com.lorvelin.android.myoncalldoc.activities;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.info.HealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainProviderActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.RateProviderActivity;
import com.lorvelin.android.myoncalldoc.activities.provider.CallHistoryFullInfoActivity;
import com.lorvelin.android.myoncalldoc.fragments.utils.SendEmailDialogFragment;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.CallsData;
import com.lorvelin.android.myoncalldoc.model.events.SocketEvent;
import com.lorvelin.android.myoncalldoc.model.events.WebEvent;
import com.lorvelin.android.myoncalldoc.model.vo.CallVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.NetworkService;
import com.lorvelin.android.myoncalldoc.services.SocketService;
import com.lorvelin.android.myoncalldoc.services.WebService;
import com.lorvelin.android.myoncalldoc.utils.CustomAudioDevice;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.lorvelin.android.myoncalldoc.utils.ScreenshotFlashCapturer;
import com.lorvelin.android.myoncalldoc.utils.ToastUtils;
import com.lorvelin.android.myoncalldoc.views.DialogManager;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for video/audio call with a doctor
 */
public class CallActivity extends BaseToolbarActivity implements IObserver, SendEmailDialogFragment.EmailDialogListener, Session.SessionListener, Session.ConnectionListener, Session.SignalListener,
        Session.StreamPropertiesListener, PublisherKit.PublisherListener, SubscriberKit.VideoListener {

    /**
     * Intent extra keys read by this activity: the salutation and last name go to the send-email
     * dialog, and the full name is shown to a patient as the opponent's name.
     */
    public static final String PROVIDER_SALUTATION_EXTRA = "providerSalutation";
    public static final String PROVIDER_FULL_NAME_EXTRA = "providerFullName";
    public static final String PROVIDER_LAST_NAME_EXTRA = "providerLastName";
    /**
     * The value stored under this key is compared with FROM_REQUESTS and FROM_PROVIDER_PROFILE in
     * startMainPatientActivity to choose where a patient returns when no session started.
     */
    public static final String FROM_ACTIVITY_EXTRA = "fromActivityExtra";
    public static final String FROM_REQUESTS = "fromMyRequests";
    public static final String FROM_PROVIDER_PROFILE = "fromProviderProfile";
    /**
     * Signal types exchanged over the session; this side only sends END_OF_SESSION, and
     * onSignalReceived reacts to both.
     */
    private final static String END_OF_SESSION = "end_of_session";
    private final static String PARTNER_LEFT = "partner_left";
    private static final String TAG = "" + CallActivity.class;
    /**
     * Passed with the email chooser; onActivityResult does not check it and always goes on to the
     * rating screen.
     */
    private static final int SEND_EMAIL_REQUEST_CODE = 229;
    /**
     * Milliseconds to wait before leaving the screen after a failed call-info request or a remote
     * end, so the toast or alert stays visible first.
     */
    private static final int DELAY = 3000;
    /**
     * Set only when a provider subscribes and sends chargeCall. When set, ending the call sends
     * endChat and leaves navigation to the "chatEnded" event; otherwise the screen is left at
     * once.
     */
    private boolean mCallCharged;
    private WebService mWebService = WebService.getInstance();
    private SocketService mSocketService = SocketService.getInstance();
    /**
     * Created with the activity, so delayed runnables posted here run on the thread that built the
     * activity.
     */
    protected Handler mHandler = new Handler();
    private RelativeLayout mPublisherContainer;
    private RelativeLayout mSubscriberContainer;
    private FloatingActionsMenu mCallMenu;
    private TextView mCallMenuLabel;
    private TextView mOpponentNameField;
    private FloatingActionButton mFlipCameraButton;
    private FloatingActionButton mSwitchMethodButton;
    private FloatingActionButton mOutsideMenuMuteButton;
    private FloatingActionButton mMuteButton;
    private FloatingActionButton mSwitchFlashButton;
    private FloatingActionButton mTakeSnapshotButton;
    private FloatingActionButton mEndCallButton;
    private ImageView mPublisherAvatar;
    private ImageView mSubscriberAvatar;
    private VideoView mBackgroundVideo;
    /**
     * Becomes true once a remote stream is subscribed, and after that a patient ending the call
     * goes to the email offer or rating instead of the main screen.
     */
    private Boolean mIsSessionStarted = false;
    /**
     * While true, handleEvent and onSignalReceived queue events in mPendingEvents instead of
     * acting on them.
     */
    private Boolean mIsPaused = false;
    /**
     * Set by goToStartScreen. It makes later endCallAndGoToStartScreen calls return early and
     * stops reconnectHack from entering the chat again.
     */
    private Boolean mIsClosing = false;
    /**
     * Marks a call ended locally or by the peer. It suppresses the end alerts, the onDestroy
     * cleanup and the delayed re-entry in reconnectHack, and enterChat resets it.
     */
    private Boolean mIsDisconnected = false;
    /**
     * Limits onVideoEnabled to one reattach per enterChat; onVideoDataReceived also sets it.
     */
    private Boolean mVideoDataEnabled = false;
    private Session mSession;
    private Publisher mPublisher;
    private Subscriber mSubscriber;
    /**
     * Remote streams received and not yet dropped. Only one is subscribed at a time, and the first
     * remaining entry replaces a subscribed stream that drops.
     */
    private List<Stream> mStreams;
    /**
     * Filled while paused and drained by runPendingEvents in onResume.
     */
    private List<Event> mPendingEvents = new ArrayList<Event>();
    private CallVO mCall;
    /**
     * Created in attachPublisherView each time a publisher is built; camera swap, flash and photo
     * capture all go through it.
     */
    private ScreenshotFlashCapturer mCapturer;
    private boolean mFlashEnabled;
    private boolean mHasFlash;
    private String mFromActivity = null;
    /**
     * True while local audio is not published. It starts false, and mute passes its current value
     * to setPublishAudio before flipping it.
     */
    private boolean mMuted;
    /**
     * Handed to the capturer when a photo is taken. A non-empty list makes the end of a patient's
     * call offer an email, and its paths become the attachments.
     */
    private List<String> mTakenPhotoPaths = new ArrayList<>();
    private String mProviderFullName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a current call no views are bound and no request is sent, so mCall and mStreams
        // stay null.
        if (CallsData.current != null) {
            mHasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            mCall = CallsData.current;

            getViewFromLayout();
            Log.d(TAG, "Got views from layout");

            Intent intent = getIntent();
            if (intent != null) {
                mFromActivity = intent.getStringExtra(FROM_ACTIVITY_EXTRA);
                mProviderFullName = intent.getStringExtra(PROVIDER_FULL_NAME_EXTRA);
            }

            Log.d(TAG, "We're from activity: " + mFromActivity);

            // Requests the call details for this chat; the reply comes back to
            // handleEvent(WebEvent) as "callInfoReceived", which enters the chat, or
            // "callInfoNotReceived", which leaves the screen.
            mWebService.call(this, mCall.chatId, UserVO.getMe(this).getToken(this));

            mStreams = new ArrayList<Stream>();

            // Reports the provider as on a call through the socket; for a patient it does nothing.
            setProviderOnCallStatus(true);
        }
    }

    @Override
    protected void prepareToolbar() {
    }

    /**
     * Only provider accounts report an on-call status; patient accounts skip the socket call.
     */
    private void setProviderOnCallStatus(boolean onCall) {
        UserVO me = UserVO.getMe(CallActivity.this);
        if (me.isProvider) {
            mSocketService.setOnCallStatus(onCall);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_call;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back is ignored, so the call is left through end call or the event paths that navigate away.
     */
    public void onBackPressed() {
        //do nothing
    }

    @Override
    public void onResume() {
        Log.d(TAG, "Resuming call activity");
        // Observers are attached only while resumed. mIsPaused is cleared before runPendingEvents,
        // so replayed events are handled normally instead of being queued again.
        mWebService.registerObserver(this);
        mSocketService.registerObserver(this);

        super.onResume();

        mIsPaused = false;

        runPendingEvents();

        if (mSession != null) {
            Log.d(TAG, "Resuming non null session");
            mSession.onResume();
            // One second after the session resumes, the subscriber view removed in onPause is
            // attached again and the controls are reapplied for the current method.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    attachSubscriberView();
                    setCommunicationMethod();
                }
            }, 1000);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "Pausing call activity");
        // The service observers are removed, but session signals can still arrive; mIsPaused makes
        // onSignalReceived queue them.
        mWebService.removeObserver(this);
        mSocketService.removeObserver(this);

        super.onPause();

        mIsPaused = true;
        if (mSession != null) {
            Log.d(TAG, "Pausing session");
            mSession.onPause();
            if (mSubscriber != null) {
                Log.d(TAG, "Removing subscriber view");
                // The remote video view is taken out while paused, and the avatar takes its place
                // until onResume reattaches it.
                mSubscriberContainer.removeView(mSubscriber.getView());
                mSubscriberAvatar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy called");

        // Covers leaving the screen without pressing end call. The server and the peer are still
        // told the call ended, the session is left as end call leaves it, and mIsDisconnected
        // keeps this from running twice.
        if (!mIsDisconnected && mCall != null) {
            Log.d(TAG, "Was not disconnected, going to end call");
            mSocketService.endCall(mCall.providerId, mCall.patientId);

            if (mSession != null) {
                String heroId;
                if (UserVO.getMe(this).isProvider) {
                    heroId = mCall.providerId;
                } else {
                    heroId = mCall.patientId;
                }
                Log.d(TAG, "Session is not null, sending signal END_OF_SESSION with heroId: " + heroId);
                // The peer receives the same END_OF_SESSION signal that endCall sends, with the
                // local side's id as data.
                mSession.sendSignal(END_OF_SESSION, heroId);
            }
            // disconnect also reports the provider off-call through setProviderOnline, and the
            // next line then sends that report again.
            disconnect();
            setProviderOnCallStatus(false);

            mIsDisconnected = true;
        }

        super.onDestroy();
    }

    @Override
    public void handleEvent(Event event) {
        // Paused events are kept in arrival order. runPendingEvents later calls this method again
        // for each one, after mIsPaused is false.
        if (mIsPaused) {
            Log.d(TAG, "Currently paused, adding event to pending events");
            mPendingEvents.add(event);
        } else if (event instanceof SocketEvent) {
            handleEvent((SocketEvent) event);
        } else if (event instanceof WebEvent) {
            handleEvent((WebEvent) event);
        } else {
            Log.d(TAG, "Unknown type of event: " + event);
        }
    }

    private void handleEvent(SocketEvent socketEvent) {
        Log.d(TAG, "Handling socketEvent, code: " + socketEvent.code + "\nevent data: " + socketEvent.data);
        // Socket event codes are matched by exact string, and any code not listed below is
        // ignored.
        if (socketEvent.code.equals("endCall")) {
            onEndCall();
        } else if (socketEvent.code.equals("partnerLeft")) {
            onPartnerLeft();
        } else if (socketEvent.code.equals("doctorGoOffline")) {
            Log.d(TAG, "Session started, received event doctor go offline, showing problems dialog");
            DialogManager.showAlertWithOkButton(
                    this,
                    getText(R.string.action_info).toString(),
                    getText(R.string.please_stand_by).toString());
        } else if (socketEvent.code.equals("disconnect")) {
            DialogManager.showAlertWithOkButton(
                    this,
                    getText(R.string.action_info).toString(),
                    getText(R.string.please_stand_by).toString());
            // runOnUiThread keeps the view changes in disconnect on the main thread, whichever
            // thread delivered the event.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            });
        } else if (socketEvent.code.equals("connect")) {
            // The socket came back, so the on-call status is sent again. A null mSession means
            // disconnect tore the call down, and the chat is then entered afresh.
            setProviderOnCallStatus(true);
            if (mSession == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enterChat();
                    }
                });
            }
        } else if (socketEvent.code.equals("closeCall") && socketEvent.data.equals(mCall.patientId)) {
            goToStartScreen();
        }
    }

    private void handleEvent(WebEvent webEvent) {
        Log.d(TAG, "Handling webEvent, code: " + webEvent.code + "\ndata: " + webEvent.data);
        // The JSON reply is merged into mCall. A provider whose profile communication is "audio"
        // has the method forced to audio before the session connects.
        if (webEvent.code.equals("callInfoReceived")) {
            CallsData.addCallFromJSON(webEvent.data, mCall);
            UserVO me = UserVO.getMe(this);
            if (me.isProvider && UserVO.getMe(this).provider != null && UserVO.getMe(this).provider.communication.equals("audio")) {
                mCall.method = "audio";
            }
            enterChat();
        } else if (webEvent.code.equals("callInfoNotReceived")) {
            // The toast separates "no internet" from a bad server reply; either way the screen
            // ends the call after DELAY.
            if (NetworkService.isInternetAvailable(this)) {
                ToastUtils.show(this, getText(R.string.wrong_server_response));
            } else {
                ToastUtils.show(this, getString(R.string.you_have_problem_with_internet));
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    endCallAndGoToStartScreen();
                }
            }, DELAY);
        } else if (webEvent.code.equals("chatEnded")) {
            // The event data carries the id of the finished call's history record, which opens its
            // detail screen before this activity closes.
            String callHistoryId = JSONParser.parseCallHistoryId(webEvent.data);
            // start call details activity
            Log.d(TAG, "Received call history id: " + callHistoryId);
            startProviderCallHistoryActivity(callHistoryId);
            finish();
        }
    }

    /**
     * Replays the queued events in order and then empties the queue. Because mIsPaused is already
     * false, none of them are queued again.
     */
    private void runPendingEvents() {
        Log.d(TAG, "Started to run pending events");
        for (Event event : mPendingEvents) {
            handleEvent(event);
        }
        mPendingEvents.clear();
    }

    @Override
    public void onConnected(Session session) {
        Log.d(TAG, "OnConnected called for session: " + session.getSessionId());
        // The publisher is built only once per connection. disconnect sets mPublisher to null, so
        // a reconnect through enterChat creates a new one.
        if (mPublisher == null) {
            Log.d(TAG, "Publisher is null");
            mPublisher = new Publisher(CallActivity.this, "publisher");
            mPublisher.setPublisherListener(this);
            // add views
            attachPublisherView();

            mSession.publish(mPublisher);

            // The flip-camera button is enabled only once a publisher and its capturer exist.
            mFlipCameraButton.setEnabled(true);
        } else {
            Log.d(TAG, "Publisher is not null");
        }
    }

    @Override
    public void onDisconnected(Session session) {
        Log.d(TAG, "OnDisconnected called for session: " + session.getSessionId());
        // A session that disconnects on its own gets the same local teardown as a user-ended call,
        // run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });
    }

    @Override
    public void onConnectionCreated(Session session, Connection connection) {
        Log.d(TAG, "onConnectionCreated called for session: " + session.getSessionId());
    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
        Log.d(TAG, "onConnectionDestroyed called for session: " + session.getSessionId());
        // Any destroyed connection triggers a full teardown followed by a delayed re-entry into
        // the chat.
        reconnectHack();
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.d(TAG, "OnStreamReceived called for session: " + session.getSessionId() + " stream: " + stream.getName());
        // Every stream is recorded, but a second stream is only kept in reserve while a subscriber
        // already exists.
        mStreams.add(stream);
        if (mSubscriber == null) {
            Log.d(TAG, "Subscriber is null");
            subscribeToStream(stream);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.d(TAG, "On Stream Dropped called for stream: " + stream.getName());
        // unsubscribeFromStream reads mSubscriber, so it is only called while a subscriber exists.
        if (mSubscriber != null) {
            Log.d(TAG, "Subscriber not null, starting to unsubscribe");
            unsubscribeFromStream(stream);
        }
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.e(TAG, "Opentok session exception for session: " + session.getSessionId() + "\nexception: " + opentokError.getMessage());
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "On Stream Created called: " + stream.getName());
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "OnStreamDestroyed called for stream: " + stream.getName());
    }

    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {
        // When paused, the two signal types are turned into the same codes the socket uses
        // ("partnerLeft", "endCall"), so replay routes them through handleEvent(SocketEvent).
        Log.d(TAG, "Signal received, session: " + session.getSessionId() + "\ntype: " + type + "\ndata: " + data);

        if (type.equals(PARTNER_LEFT)) {
            if (mIsPaused) {
                mPendingEvents.add(new SocketEvent("partnerLeft", ""));
            } else {
                onPartnerLeft();
            }
        } else if (type.equals(END_OF_SESSION)) {
            if (mIsPaused) {
                mPendingEvents.add(new SocketEvent("endCall", ""));
            } else {
                onEndCall();
            }
        }
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.e(TAG, "Opentok publisher exception: " + opentokError.getMessage());
    }

    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        Log.d(TAG, "OnVideoDataReceived called");
        // The first video frames from the subscriber mark video as flowing and put its view on
        // screen.
        if (mSubscriber == null) {
            Log.d(TAG, "Subscriber is null, nothing to do");
        } else {
            mVideoDataEnabled = true;
            attachSubscriberView();
        }
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
        Log.d(TAG, "OnVideoDisabled called with parameter s: " + s);
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
        // Acts only while a subscriber exists and no video has been marked since enterChat. Unlike
        // onVideoDataReceived, it also reapplies the controls.
        if (mSubscriber != null && !mVideoDataEnabled) {
            mVideoDataEnabled = true;

            attachSubscriberView();
            setCommunicationMethod();
        } else {
            Log.d(TAG, "Subscriber is null and mVideoDataEnabled is false, nothing to do");
        }
    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
        Log.d(TAG, "OnVideoDisableWarning called");
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
        Log.d(TAG, "OnVideoDisableWarningLifted called");
    }

    /**
     * Handler for the end-call button. mIsDisconnected is set first so the onDestroy cleanup and
     * the end-of-call alert do not repeat. Then the server and the peer are told, the session is
     * torn down, the screen is left, and the button is disabled.
     */
    public void endCall(View view) {
        Log.d(TAG, "Ending call");
        if (mCall == null) {
            Log.d(TAG, "Call is null, nothing to do");
            return;
        }

        mIsDisconnected = true;
        Log.d(TAG, "Calling SocketService.endCall() with provider id: " + mCall.providerId + ", patient id: " + mCall.patientId);
        mSocketService.endCall(mCall.providerId, mCall.patientId);

        ToastUtils.show(this, getText(R.string.session_ended));

        if (mSession != null) {
            String heroId;
            if (UserVO.getMe(this).isProvider) {
                heroId = mCall.providerId;
            } else {
                heroId = mCall.patientId;
            }
            Log.d(TAG, "Session is not null, sending signal END_OF_SESSION with heroId: " + heroId);
            mSession.sendSignal(END_OF_SESSION, heroId);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });

        // For a provider whose call was charged, this sends endChat and waits for "chatEnded";
        // otherwise the start screen opens at once.
        endCallAndGoToStartScreen();
        mEndCallButton.setEnabled(false);
    }


    /**
     * Reports a provider as no longer on a call; it runs at the end of every disconnect, including
     * the one inside reconnectHack.
     */
    private void setProviderOnline() {
        Log.d(TAG, "Trying to set on call status");
        if (UserVO.getMe(CallActivity.this).isProvider) {
            mSocketService.setOnCallStatus(false);
        } else {
            Log.d(TAG, "Not a provider, nothing to do");
        }
    }

    public void flipCamera(View view) {
        Log.d(TAG, "Flipping camera");
        // Both the publisher and its capturer must exist, because swapping cameras works through
        // the capturer.
        if (mPublisher == null || mCapturer == null) {
            Log.d(TAG, "Publisher is null, nothing to do");
        } else {
            try {
                mCapturer.swapCamera();
                // Flash is only offered on the back camera. Swapping to the front camera turns it
                // off and hides the button, and swapping to the back camera shows the button
                // again.
                if (mHasFlash) {
                    if (mCapturer.isFrontCamera()) {
                        disableFlash();
                    } else {
                        mSwitchFlashButton.setVisibility(View.VISIBLE);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the flash icon, hides its button and turns the flash off in the capturer.
     * setCommunicationMethod uses it when switching to audio.
     */
    private void disableFlash() {
        mSwitchFlashButton.setIcon(R.drawable.flash_off);
        mSwitchFlashButton.setVisibility(View.GONE);
        mFlashEnabled = false;
        mCapturer.setFlashEnabled(mFlashEnabled);
    }

    public void mute(View v) {
        if (mPublisher != null) {
            try {
                // The old value is passed before toggling: while unmuted (false), audio publishing
                // is set to false and mMuted becomes true; pressing again publishes audio and sets
                // mMuted false.
                mPublisher.setPublishAudio(mMuted);
                mMuted = !mMuted;

                // Both mute buttons share one icon state, because audio mode shows the outside
                // button instead of the menu one.
                mMuteButton.setIcon(mMuted ? R.drawable.voice_off : R.drawable.voice_on);
                mOutsideMenuMuteButton.setIcon(mMuted ? R.drawable.voice_off : R.drawable.voice_on);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void takePhoto(View view) {
        if (mCapturer != null) {
            try {
                mCapturer.takePhoto(mTakenPhotoPaths);
            } catch (Exception e) {
                final Toast toast = Toast.makeText(CallActivity.this, R.string.could_not_capture_photo, Toast.LENGTH_SHORT);
                toast.show();

                // The failure toast is cancelled after 500 ms, so it goes away sooner than
                // LENGTH_SHORT would.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                    }
                }, 500);
                e.printStackTrace();
            }
        }
    }

    public void switchFlash(View view) {
        if (mPublisher != null && mCapturer != null) {
            try {
                mFlashEnabled = !mFlashEnabled;
                mSwitchFlashButton.setIcon(mFlashEnabled ? R.drawable.flash_on : R.drawable.flash_off);
                mCapturer.setFlashEnabled(mFlashEnabled);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void switchMethods(View view) {
        Log.d(TAG, "Switching methods");

        Log.d(TAG, "Call method type was: " + mCall.method);
        // Any method other than "video" is switched to "video", and "video" is switched to
        // "audio"; setCommunicationMethod then applies the change to the publisher and the
        // buttons.
        boolean isVideo = mCall.method.equals("video");
        mCall.method = isVideo ? "audio" : "video";
        Log.d(TAG, "Call method type now: " + mCall.method);

        setCommunicationMethod();
    }

    // ----------------------
    // Private methods

    private void disconnect() {
        // Each step checks for null, so calling this after an earlier teardown only repeats
        // mStreams.clear and setProviderOnline. A null mSession afterwards marks the call as torn
        // down, and connectSession and the "connect" event rely on that to build a new session.
        Log.d(TAG, "Trying to disconnect");
        if (mPublisher != null) {
            Log.d(TAG, "Publisher is not null, removing all views from mPublisherContainer");
            mPublisherContainer.removeAllViews();
            if (mSession != null) {
                Log.d(TAG, "Session is not null, calling mSession.unpublish()");
                mSession.unpublish(mPublisher);
            }
        }
        if (mSubscriber != null) {
            Log.d(TAG, "Subscriber is not null, removing all views from mSubscriberContainer");
            mSubscriberContainer.removeView(mSubscriber.getView());
            Log.d(TAG, "Setting mSubscriberAvatar visibility to VISIBLE");
            mSubscriberAvatar.setVisibility(View.VISIBLE);

            // Removing the subscribed stream also drops it from mStreams; mSubscriber and mStreams
            // are then reset below whatever that call did.
            unsubscribeFromStream(mSubscriber.getStream());
        }
        mPublisher = null;
        mSubscriber = null;

        mStreams.clear();

        if (mSession != null) {
            Log.d(TAG, "Session is not null, calling mSession.disconnect()");
            mSession.disconnect();
        }

        mSession = null;

        setProviderOnline();
    }

    private void hideMenuIfNecessary() {
        // A null method leaves every view as it is; "audio" shows the standalone mute button and
        // hides the menu, and any other method shows the menu.
        if (mCall.method != null) {
            if (mCall.method.equals("audio")) {
                mOutsideMenuMuteButton.setVisibility(View.VISIBLE);
                mCallMenu.setVisibility(View.GONE);
                mCallMenuLabel.setVisibility(View.GONE);
            } else {
                mOutsideMenuMuteButton.setColorPressed(View.GONE);
                mCallMenu.setVisibility(View.VISIBLE);
                mCallMenuLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCommunicationMethod() {
        Log.d(TAG, "Setting communication method");
        // The controls are only set up once a publisher exists, because they act on its video
        // stream and its capturer.
        if (mPublisher == null) {
            Log.d(TAG, "Publisher is null, nothing to do");
        } else {
            mSwitchMethodButton.setVisibility(View.VISIBLE);
            if (mCall.method.equals("video")) {
                Log.d(TAG, "Call method is communication_video, setting publisher.publishVideo to true");
                mPublisher.setPublishVideo(true);
                mFlipCameraButton.setVisibility(View.VISIBLE);
                // Snapshots are offered only to patients, matching what getViewFromLayout hides
                // for providers.
                if (!UserVO.getMe(this).isProvider) {
                    mTakeSnapshotButton.setVisibility(View.VISIBLE);
                } else {
                    mTakeSnapshotButton.setVisibility(View.GONE);
                }
                // The flash button shows only on a device with flash hardware while the back
                // camera is active.
                mSwitchFlashButton.setVisibility(mHasFlash && !mCapturer.isFrontCamera() ? View.VISIBLE : View.GONE);
                mSwitchMethodButton.setIcon(R.drawable.video_on);
                mCallMenu.collapseImmediately();
                mCallMenu.setVisibility(View.VISIBLE);
                mCallMenuLabel.setVisibility(View.VISIBLE);
                mMuteButton.setVisibility(View.VISIBLE);
                mOutsideMenuMuteButton.setVisibility(View.GONE);
                Log.d(TAG, "Publisher avatar visibility set GONE");
                mPublisherAvatar.setVisibility(View.GONE);
            } else {
                // Audio mode stops sending local video, turns the flash off, hides the camera
                // controls and the menu, and shows the local avatar in place of the camera view.
                Log.d(TAG, "Call method is communication_audio, setting publisher.publishVideo to false");
                mPublisher.setPublishVideo(false);
                mFlipCameraButton.setVisibility(View.GONE);
                disableFlash();
                mTakeSnapshotButton.setVisibility(View.GONE);
                mSwitchMethodButton.setIcon(R.drawable.video_off);
                mCallMenu.setVisibility(View.GONE);
                mCallMenuLabel.setVisibility(View.GONE);
                mMuteButton.setVisibility(View.VISIBLE);
                mOutsideMenuMuteButton.setVisibility(View.VISIBLE);
                Log.d(TAG, "Publisher avatar visibility set VISIBLE");
                mPublisherAvatar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tells the socket service the chat has been entered and connects the session (skipped if one
     * exists). It then clears the end flags so reconnects and video attach work again, and shows
     * the avatars and waiting video until the peer's stream arrives.
     */
    private void enterChat() {
        Log.d(TAG, "Entering chat with provider id: " + mCall.providerId + " patient id: " + mCall.patientId);
        mSocketService.enterChat(mCall.providerId, mCall.patientId, UserVO.getMe(this).isProvider);
        connectSession();
        mIsDisconnected = false;
        mVideoDataEnabled = false;

        showAvatars();
        showPatientName();
    }

    private void connectSession() {
        Log.d(TAG, "Connecting session");
        if (mSession != null) {
            Log.d(TAG, "Session is not null, nothing to do");
        } else {
            // The custom audio device is installed unless the manufacturer string matches the one
            // excluded here. An IllegalStateException from setAudioDevice is printed and
            // connecting continues, and the volume keys are pointed at the music stream.
            if (!Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
                CustomAudioDevice customDevice = new CustomAudioDevice(this);
                try {
                    AudioDeviceManager.setAudioDevice(customDevice);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }

            // The session is built from the call's API key and session id and connected with its
            // token; the results come back through onConnected, onStreamReceived and onError.
            mSession = new Session(this, mCall.apiKey, mCall.sessionId);
            mSession.setSessionListener(this);
            mSession.setSignalListener(this);
            mSession.setConnectionListener(this);
            mSession.setStreamPropertiesListener(this);
            Log.d(TAG, "Calling mSession.connect()");
            mSession.connect(mCall.token);
        }
    }

    private void subscribeToStream(Stream stream) {
        Log.d(TAG, "Subscribing to stream: " + stream.getName());
        if (mSession == null) {
            Log.d(TAG, "Session is null, nothing to do");
            return;
        }
        // The subscriber receives both video and audio; its video callbacks go to
        // onVideoDataReceived and onVideoEnabled.
        mSubscriber = new Subscriber(this, stream);
        mSubscriber.setVideoListener(this);
        mSubscriber.setSubscribeToVideo(true);
        mSubscriber.setSubscribeToAudio(true);
        mSession.subscribe(mSubscriber);

        // On the provider side each subscription sends chargeCall and sets mCallCharged, which
        // later makes the end of the call go through endChat.
        if (UserVO.getMe(this).isProvider) {
            String token = UserVO.getMe(this).getToken(this);
            Log.d(TAG, "Charging call for chatId: " + mCall.chatId);
            mWebService.chargeCall(this, mCall.chatId, token);
            mCallCharged = true;
        }

        // The waiting video started by showAvatars stops and hides once a peer stream is
        // subscribed.
        mBackgroundVideo.stopPlayback();
        Log.d(TAG, "Setting mBackgroundVideo visibility to GONE");
        mBackgroundVideo.setVisibility(View.GONE);

        setCommunicationMethod();

        if (UserVO.getMe(this).isProvider) {
            Log.d(TAG, "Loading patient photo to subscriber avatar @ url: " + mCall.patientPhoto);
            // The default avatar is set first, so it shows until the remote photo has loaded.
            mSubscriberAvatar.setImageResource(R.drawable.default_user_avatar);
            mWebService.loadImageToImageView(this, mCall.patientPhoto, mSubscriberAvatar);
        } else {
            Log.d(TAG, "Loading provider photo to subscriber avatar @ url: " + mCall.providerPhoto);
            mSubscriberAvatar.setImageResource(R.drawable.default_doctor_avatar);
            mWebService.loadImageToImageView(this, mCall.providerPhoto, mSubscriberAvatar);
        }

        mIsSessionStarted = true;
    }

    /**
     * Expects mSubscriber to be non-null. If the dropped stream is the subscribed one, its view is
     * removed and the first remaining stream is subscribed. Example: streams [A, B] with A
     * subscribed; A drops, the list becomes [B], and B is subscribed. A dropped stream that is not
     * subscribed is only removed from the list.
     */
    private void unsubscribeFromStream(Stream stream) {
        Log.d(TAG, "Unsubscribing from stream: " + stream.getName());
        mStreams.remove(stream);
        if (mSubscriber.getStream().equals(stream)) {
            Log.d(TAG, "Subscriber stream equals parameter stream, removing mSubscriber.getView() from mSubscriberContainer");
            mSubscriberContainer.removeView(mSubscriber.getView());
            Log.d(TAG, "Setting mSubscriberAvatar visibility to VISIBLE");
            mSubscriberAvatar.setVisibility(View.VISIBLE);
            mSubscriber = null;
            if (!mStreams.isEmpty()) {
                Log.d(TAG, "mStreams is not empty");
                subscribeToStream(mStreams.get(0));
            } else {
                Log.d(TAG, "mStreams is empty");
            }
        }
    }

    private void endCallAndGoToStartScreen() {
        Log.d(TAG, "Going to start screen");
        // The mIsClosing check stops a second navigation when the end button, a remote end and the
        // delayed runnables overlap.
        if (mIsClosing) {
            Log.d(TAG, "Already closing, nothing to do");
            return;
        }

        try {
            Log.d(TAG, "Trying to end chat for chatId: " + mCall.chatId);
            // endChat is sent only for a charged call; an exception is printed, and a charged call
            // then stays on this screen until another event moves it.
            if (mCallCharged) {
                mWebService.endChat(this, mCall.chatId, UserVO.getMe(this).getToken(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!mCallCharged) {
            goToStartScreen();
        }
    }

    private void goToStartScreen() {
        // Set before navigating so later end paths and reconnect attempts return early.
        mIsClosing = true;

        // Providers always go back to their main screen. Patients go to the email offer or rating
        // only when a remote stream was subscribed, and otherwise to their return screen.
        if (UserVO.getMe(this).isProvider) {
            Log.d(TAG, "Starting main provider activity");
            startMainProviderActivity();
            finish();
        } else {
            if (mIsSessionStarted) {
                Log.d(TAG, "Session is started, starting rate provider activity");
                suggestSendingEmail();
            } else {
                Log.d(TAG, "Session is not started, starting main patient activity");
                startMainPatientActivity();
                finish();
            }
        }
    }

    private void suggestSendingEmail() {
        // The email dialog is offered only if photos were taken; its positive or negative button,
        // or the result of the email app, leads on to the rating screen.
        if (!mTakenPhotoPaths.isEmpty()) {
            DialogFragment sendEmailFragment = SendEmailDialogFragment.newInstance(getIntent().getStringExtra(PROVIDER_SALUTATION_EXTRA),
                    getIntent().getStringExtra(PROVIDER_LAST_NAME_EXTRA));
            sendEmailFragment.show(getFragmentManager(), "sendEmail");
        } else {
            startRateProviderActivity();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code and result are not checked, so any returning activity result moves on
        // to the rating screen.
        startRateProviderActivity();
        finish();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

        // The message/rfc822 type limits the chooser to email apps. The recipient is the
        // provider's address, and the photos taken in this call are attached.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mCall.providerEmail});
        // Each stored path becomes a file Uri attached to the email.
        ArrayList<Uri> photos = new ArrayList<>();
        for (String path : mTakenPhotoPaths) {
            photos.add(Uri.fromFile(new File(path)));
        }
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);

        // Started for a result so that returning from the email app reaches onActivityResult and
        // the rating screen.
        startActivityForResult(emailIntent, SEND_EMAIL_REQUEST_CODE);
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        startRateProviderActivity();
        finish();
    }

    private void startMainProviderActivity() {
        Intent mainActivityIntent = new Intent(this, MainProviderActivity.class);
        startActivity(mainActivityIntent);
    }

    private void startMainPatientActivity() {
        Intent mainActivityIntent;
        // Returning from requests opens the main screen on the requests fragment. Returning from
        // a provider profile reopens that profile, falling back to the main screen without a call.
        if (FROM_REQUESTS.equals(mFromActivity)) {
            mainActivityIntent = new Intent(this, MainPatientActivity.class);
            mainActivityIntent.putExtra("openCreditsFragmentExtra", true);
        } else if (FROM_PROVIDER_PROFILE.equals(mFromActivity)) {
            mainActivityIntent = new Intent(CallActivity.this, ProviderProfileActivity.class);
            if (mCall != null) {
                // The target activity reads the provider id under its own class name as the key.
                mainActivityIntent.putExtra(ProviderProfileActivity.class.getName(), mCall.providerId);
            } else {
                mainActivityIntent = new Intent(this, MainPatientActivity.class);
            }

        } else {
            mainActivityIntent = new Intent(this, MainPatientActivity.class);
        }
        startActivity(mainActivityIntent);
    }

    private void startProviderCallHistoryActivity(String callHistoryId) {
        Intent callDetailsIntent = new Intent(CallActivity.this, CallHistoryFullInfoActivity.class);
        // The history id is passed under the target activity's class name as the extra key.
        callDetailsIntent.putExtra(CallHistoryFullInfoActivity.class.getName(), callHistoryId);
        startActivity(callDetailsIntent);
    }

    private void startRateProviderActivity() {
        Intent intent = new Intent(this, RateProviderActivity.class);
        // The rating screen receives the chat id of this call.
        intent.putExtra("com.lorvelin.android.myoncalldoc.activities.patient.RateProviderActivity.EXTRA_MESSAGE", mCall.chatId);
        startActivity(intent);
    }

    private void attachPublisherView() {
        Log.d(TAG, "Attaching publisher view");

        // A new capturer is made for each publisher so flash, camera swap and photos act on the
        // current capture.
        mCapturer = new ScreenshotFlashCapturer(CallActivity.this);
        mPublisher.setCapturer(mCapturer);
        // Local video is published only when the call's method is "video", and
        // setCommunicationMethod later updates this.
        mPublisher.setPublishVideo(mCall.method.equals("video"));

        mPublisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        // add views
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        int childCount = mPublisherContainer.getChildCount();
        Log.d(TAG, "Publisher container child count is: " + childCount);
        // The publisher view is added only to an empty container, and disconnect empties it when
        // the call ends.
        if (childCount == 0) {
            mPublisherContainer.addView(mPublisher.getView(), layoutParams);
        }
    }

    private void attachSubscriberView() {
        Log.d(TAG, "Attaching subscriber view to stage");
        if (mSubscriber == null) {
            Log.d(TAG, "Subscriber is null, nothing to do");
            return;
        }
        mSubscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // The avatar is hidden only when the remote stream carries video; audio-only peers keep
        // their avatar on screen.
        if (mSubscriber.getStream().hasVideo()) {
            mSubscriberAvatar.setVisibility(View.GONE);
        }
        // The view is added only if not already present, because onResume, onVideoDataReceived and
        // onVideoEnabled can all call this for the same subscriber.
        if (mSubscriberContainer.indexOfChild(mSubscriber.getView()) < 0) {
            Log.d(TAG, "Adding subscriber view to subscriber container");
            mSubscriberContainer.addView(mSubscriber.getView(), layoutParams);
        }
    }

    private void showAvatars() {
        Log.d(TAG, "Showing avatars");
        if (mCall == null) {
            Log.d(TAG, "Call is null, nothing to do");
            return;
        }
        // The local avatar shows the user's own photo: the provider's for a provider, otherwise
        // the patient's, each with a default image first.
        if (UserVO.getMe(CallActivity.this).isProvider) {
            Log.d(TAG, "Setting provider photo to publisher avatar @ url: " + mCall.providerPhoto);
            mPublisherAvatar.setImageResource(R.drawable.default_doctor_avatar);
            mWebService.loadImageToImageView(this, mCall.providerPhoto, mPublisherAvatar);
        } else {

            mPublisherAvatar.setImageResource(R.drawable.default_user_avatar);
            mWebService.loadImageToImageView(this, mCall.patientPhoto, mPublisherAvatar);
        }
        mSubscriberAvatar.setVisibility(View.VISIBLE);
        mPublisherAvatar.setVisibility(View.VISIBLE);
        // The waiting video set in getViewFromLayout plays until subscribeToStream stops it.
        mBackgroundVideo.start();
    }

    private void showPatientName() {
        Log.d(TAG, "Showing patient name");
        // A provider sees the patient's name and can tap it to open the patient's health history;
        // a patient sees the provider name passed in the intent.
        if (UserVO.getMe(CallActivity.this).isProvider) {
            Log.d(TAG, "Setting patient name: " + mCall.patientName);
            mOpponentNameField.setText(mCall.patientName);
            mOpponentNameField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startHealthHistoryActivity();
                }
            });
        } else {
            Log.d(TAG, "I'm patient, setting provider name: " + mProviderFullName);
            mOpponentNameField.setText(mProviderFullName);
        }
    }

    /**
     * start health history activity
     */
    private void startHealthHistoryActivity() {
        // patientId is parsed with Integer.valueOf, so a non-numeric id throws
        // NumberFormatException here.
        if (mCall.patientId != null) {
            Intent intent = new Intent(this, HealthHistoryActivity.class);
            intent.putExtra("patientID", Integer.valueOf(mCall.patientId));
            intent.putExtra("avatarUrl", mCall.patientPhoto);
            startActivity(intent);
        }
    }

    // Methods for handling socketEvent calls
    private void onEndCall() {
        Log.d(TAG, "OnEndCall is called");
        // show message
        if (!mIsDisconnected) {
            DialogManager.showAlert(CallActivity.this,
                    getText(R.string.session_ended).toString(),
                    getText(R.string.your_opponent_has_ended_this_session).toString());
        }

        mIsDisconnected = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });

        // Navigation waits DELAY so the alert can be read before the screen changes.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                endCallAndGoToStartScreen();
            }
        }, DELAY);
    }

    private void onPartnerLeft() {
        Log.d(TAG, "OnPartnerLeft called, is disconnected now: " + mIsDisconnected);
        // A partner leaving only shows a stand-by alert; the session is not torn down here.
        if (!mIsDisconnected) {
            DialogManager.showAlertWithOkButton(CallActivity.this,
                    getText(R.string.action_info).toString(),
                    getText(R.string.please_stand_by).toString());
        }
    }

    private void reconnectHack() {
        Log.d(TAG, "Trying to reconnect via reconnectHack()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The whole call is torn down first, and a second later the chat is entered again
                // with a new session, unless the call has since been ended or the screen is
                // closing.
                disconnect();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsClosing && !mIsDisconnected) {
                            enterChat();
                        }
                    }
                }, 1000);
            }
        });
    }

    private void getViewFromLayout() {
        mPublisherContainer = (RelativeLayout) findViewById(R.id.publisherContainer);
        mSubscriberContainer = (RelativeLayout) findViewById(R.id.subscriberContainer);
        mCallMenu = (FloatingActionsMenu) findViewById(R.id.callMenu);
        mCallMenuLabel = (TextView) findViewById(R.id.callMenuLabel);
        mFlipCameraButton = (FloatingActionButton) findViewById(R.id.flipCameraButton);
        mSwitchMethodButton = (FloatingActionButton) findViewById(R.id.switchMethodButton);
        mOutsideMenuMuteButton = (FloatingActionButton) findViewById(R.id.outsideMenuMuteButton);
        // The button shows and hides its word as the menu's buttons do.
        mOutsideMenuMuteButton.setTag(R.id.fab_label, findViewById(R.id.outsideMenuMuteLabel));
        mTakeSnapshotButton = (FloatingActionButton) findViewById(R.id.takeSnapshotButton);
        // Providers never see the snapshot or flash buttons; setCommunicationMethod keeps snapshot
        // hidden for them too.
        if (UserVO.getMe(CallActivity.this).isProvider) {
            mTakeSnapshotButton.setVisibility(View.GONE);
        }
        mMuteButton = (FloatingActionButton) findViewById(R.id.muteButton);
        mSwitchFlashButton = (FloatingActionButton) findViewById(R.id.switchFlashButton);
        if (UserVO.getMe(CallActivity.this).isProvider) {
            mSwitchFlashButton.setVisibility(View.GONE);
        }
        mPublisherAvatar = (ImageView) findViewById(R.id.publisherAvatar);
        mSubscriberAvatar = (ImageView) findViewById(R.id.subscriberAvatar);
        mBackgroundVideo = (VideoView) findViewById(R.id.backgroundVideoView);
        // The waiting video differs by role and is loaded from the app's raw resources through an
        // android.resource Uri.
        if (UserVO.getMe(CallActivity.this).isProvider) {
            mBackgroundVideo.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.provider_initiator));
        } else {
            mBackgroundVideo.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.patient_inviter));
        }
        mEndCallButton = (FloatingActionButton) findViewById(R.id.endCallButton);

        // Initial icons match the starting state: flash off, video on, microphone on.
        mFlipCameraButton.setIcon(R.drawable.photo_change);
        mSwitchFlashButton.setIcon(R.drawable.flash_off);
        mSwitchMethodButton.setIcon(R.drawable.video_on);
        mOutsideMenuMuteButton.setIcon(R.drawable.voice_on);
        mMuteButton.setIcon(R.drawable.voice_on);
        mTakeSnapshotButton.setIcon(R.drawable.photo);
        mEndCallButton.setIcon(R.drawable.call_off);

        mOpponentNameField = (TextView) findViewById(R.id.opponentNameField);
    }

    @Override
    public void onStreamHasAudioChanged(Session session, Stream stream, boolean hasAudio) {
        Log.d(TAG, "OnStreamHasAudioChanged called for session: " + session.getSessionId() + ", stream: " + stream.getName() + " hasAudio: " + hasAudio);
    }

    @Override
    public void onStreamHasVideoChanged(Session session, Stream stream, boolean hasVideo) {
        Log.d(TAG, "OnStreamHasVideoChanged called for session: " + session.getSessionId() + ", stream: " + stream.getName() + " hasVideo: " + hasVideo);
        // Changes to the local stream are ignored. The avatar is hidden only when the subscribed
        // stream now has video, and any other change on another stream shows it.
        if (mPublisher != null && stream.equals(mPublisher.getStream())) {
            Log.d(TAG, "Publisher is not null and publisher stream equals parameter stream, nothing to do");
        } else {
            if (stream.hasVideo() && mSubscriber != null && stream.equals(mSubscriber.getStream())) {
                Log.d(TAG, "Stream has video and subscriber is not null and subscriber stream equals parameter stream, setting subscriber avatar visibility to GONE");
                mSubscriberAvatar.setVisibility(View.GONE);
            } else {
                Log.d(TAG, "Setting subscriber avatar visibility to VISIBLE");
                mSubscriberAvatar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height) {
        Log.d(TAG, "OnStreamVideoDimensionsChanged called for session: " + session.getSessionId() + ", stream: " + stream.getName() + " width: " + width + " height: " + height);
    }

    @Override
    public void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType streamVideoType) {
        Log.d(TAG, "OnStreamVideoTypeChanged called for session: " + session.getSessionId() + ", stream: " + stream.getName() + " streamVideoType: " + streamVideoType.getVideoType());
    }
}
