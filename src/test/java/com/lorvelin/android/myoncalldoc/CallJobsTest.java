/*
 * Tests calling between patients and providers end to end: the app runs under Robolectric, and the
 * other party is a Peer driven from test code, a socket.io client with an OpenTok session.
 * Accounts are made through the backend's HTTP endpoints, and a user is signed in by storing its
 * token through UserVO. Screens are either built directly or taken from the intents the app
 * starts. State crosses tests through the peers list and static app state (the stored token,
 * SocketService, CallsData.current); hangUp closes and resets both after each test. The helpers at
 * the end read ids, provider status, patient credits and on-screen text that the tests poll with
 * until.
 */
package com.lorvelin.android.myoncalldoc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.lorvelin.android.myoncalldoc.activities.CallActivity;
import com.lorvelin.android.myoncalldoc.activities.ProviderProfileActivity;
import com.lorvelin.android.myoncalldoc.activities.buying.BuyConsultationCreditsActivity;
import com.lorvelin.android.myoncalldoc.activities.info.HealthHistoryActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainPatientActivity;
import com.lorvelin.android.myoncalldoc.activities.main.MainProviderActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.AppointmentRequestActivity;
import com.lorvelin.android.myoncalldoc.activities.patient.RateProviderActivity;
import com.lorvelin.android.myoncalldoc.activities.provider.CallHistoryFullInfoActivity;
import com.lorvelin.android.myoncalldoc.activities.provider.IncomingCallActivity;
import com.lorvelin.android.myoncalldoc.model.data.CallHistoryData;
import com.lorvelin.android.myoncalldoc.model.data.CallsData;
import com.lorvelin.android.myoncalldoc.model.data.Providers;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.services.NetStatusService;
import com.lorvelin.android.myoncalldoc.services.SocketService;
import com.lorvelin.android.myoncalldoc.utils.ScreenshotFlashCapturer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import backend.Backend;

import static com.lorvelin.android.myoncalldoc.Accounts.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls: staying connected, calling a provider now, incoming calls and the consultation on both sides. */
public class CallJobsTest extends AppTest {

    /**
     * Each Peer adds itself here in its constructor, so hangUp can close every other party a test
     * made.
     */
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void device() {
        // The device plays the bundled ring; Robolectric's player needs to be told it can.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // It has a front and a back camera.
        Camera.CameraInfo front = new Camera.CameraInfo();
        // Only camera 0 is marked front-facing; camera 1 keeps CameraInfo's default facing of 0,
        // which is the back-facing value.
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
    }

    @After
    public void hangUp() {
        // Closing a peer disconnects its socket and, if it joined video, its session.
        for (Peer peer : peers) {
            peer.close();
        }
        Context app = RuntimeEnvironment.getApplication();
        // The stored token, the incoming call list and the current call are static, so they are
        // cleared here or the next test would begin signed in and with this test's call.
        new UserVO().clearToken(app);
        SocketService.getInstance().disconnect();
        SocketService.getInstance().getIncomingCallsList().clear();
        CallsData.current = null;
    }

    @Test
    public void aSignedInProviderIsOnlineWhileConnectedOfflineWhenDroppedAndBackWithTheNetwork() {
        String doc = Accounts.provider("online@doc.example", 1);
        // The id is read with the provider's token; status() later looks the provider up by this
        // id alone.
        String docId = id(doc, true);
        signIn(doc, true);
        start(SplashScreenActivity.class);
        next(MainProviderActivity.class);
        // The splash starts NetStatusService; the system would create it.
        Robolectric.buildService(NetStatusService.class).create();
        until(() -> "online".equals(status(docId)));

        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removing the active network and sending the connectivity broadcast is how the app learns
        // it is offline; dropping the backend's sockets makes the server see the disconnect as
        // well.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Backend.dropSockets();
        until(() -> "offline".equals(status(docId)) && !SocketService.getInstance().isConnected());
        // After 1.5 s the status must still be offline, so nothing reconnected while the network
        // was away.
        sleep(1500);
        assertEquals("offline", status(docId));

        // Restoring the saved network info and broadcasting again must be enough for the app to
        // come back online.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> "online".equals(status(docId)));
    }

    @Test
    public void aPatientCallsAnOnlineProviderNow() {
        String doc = Accounts.provider("now@doc.example", 1);
        Peer provider = onlineProvider(doc);
        String pat = patientWithCredits("now@pat.example");

        // Signs the patient in and goes from profile to request to call screen, placing the call
        // with this reason.
        callNow(pat, provider.id, "Sore throat");

        // The provider's peer must hear both the call with its details and a queue update listing
        // one waiting call.
        until(() -> provider.heard("call") != null && provider.heard("incomingCallsUpdate") != null);
        JSONObject rang = json(provider.heard("call"));
        assertEquals("Sore throat", rang.optString("appointment_reason"));
        assertEquals("Pat Smith", rang.optString("patient_name"));
        // The chat id that rang the provider is the one the patient's app keeps as its current
        // call.
        assertEquals(rang.optString("chat_id"), CallsData.current.chatId);
        assertEquals(1, jsonArray(provider.heard("incomingCallsUpdate")).length());
    }

    @Test
    public void tooFewCreditsLeadToThePurchaseAndAnOfflineProviderIsRefused() {
        String doc = Accounts.provider("poor@doc.example", 1);
        Peer provider = onlineProvider(doc);
        String pat = Accounts.patient("poor@pat.example");
        signIn(pat, false);

        // This patient bought only the plan and no credits, so Call on the profile leads to the
        // purchase screen, not to the request.
        ProviderProfileActivity profile = profileAlone(provider.id);
        click(profile, R.id.callButton);
        next(BuyConsultationCreditsActivity.class);

        // The replacement holds the same rule when the request is sent.
        AppointmentRequestActivity request = Robolectric.buildActivity(AppointmentRequestActivity.class,
                new Intent().putExtra(AppointmentRequestActivity.EXTRA_MESSAGE, provider.id)).setup().get();
        // The request screen is built directly with the provider id; typing a reason and sending
        // must open the purchase screen again.
        type(request, R.id.reasonField, "Rash");
        click(request, R.id.callButton);
        next(BuyConsultationCreditsActivity.class);

        // With credits bought, the provider's peer disconnects and the test waits until the
        // backend shows it offline, so the same request now fails on the provider's status.
        buyCredits(pat);
        provider.close();
        until(() -> "offline".equals(status(provider.id)));
        click(request, R.id.callButton);
        // The button is enabled again once the reply is handled; the refusal shows the
        // wrong-server-response toast and no activity is started.
        until(() -> request.findViewById(R.id.callButton).isEnabled());
        assertEquals(request.getString(R.string.wrong_server_response), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theProviderAnswersAnIncomingCall() {
        String doc = Accounts.provider("answer@doc.example", 2);
        MainProviderActivity main = providerAtHome(doc);
        String pat = patientWithCredits("answer@pat.example");
        // The call is placed through the HTTP endpoint with the patient's token, not through a
        // patient app; its chat id is later checked against the app's current call.
        JSONObject chat = json(post("v3/callAppointment", "id", id(doc, true), "communication", "video",
                "reason", "Back pain", "token", pat));

        IncomingCallActivity ringing = next(IncomingCallActivity.class);
        assertEquals("Pat Smith", text(ringing, R.id.fullNameField));
        assertEquals("Back pain", text(ringing, R.id.reasonField));
        // While the incoming screen rings, the drawer counter shows the one waiting call.
        until(() -> "1".equals(callCounter(main)));

        click(ringing, R.id.acceptCallButton);
        next(CallActivity.class);
        assertEquals(chat.optString("chat_id"), CallsData.current.chatId);
        // Accepting makes the provider busy and empties its queue, so the counter, read as 0 when
        // hidden, drops.
        until(() -> "busy".equals(status(id(doc, true))));
        assertEquals("0", callCounter(main));
    }

    @Test
    public void rejectingEndsThePatientsCallAndTheQueueCounterFollows() {
        String doc = Accounts.provider("queue@doc.example", 1);
        String docId = id(doc, true);
        MainProviderActivity main = providerAtHome(doc);
        Peer first = waitingPatient("first@pat.example", docId);
        IncomingCallActivity ringing = next(IncomingCallActivity.class);
        // The second patient calls while the first still rings, so the queue holds two.
        Peer second = waitingPatient("second@pat.example", docId);
        until(() -> "2".equals(callCounter(main)));

        click(ringing, R.id.rejectCallButton);
        // Rejecting sends endCall to the first patient only; the second must not hear it, and the
        // counter falls to one.
        until(() -> first.heard("endCall") != null && "1".equals(callCounter(main)));
        assertTrue(ringing.isFinishing());
        assertEquals(null, second.heard("endCall"));

        // Drawer item 3 is the row whose counter callCounter reads; selecting it must bring the
        // remaining caller's name, Pat Smith, on screen.
        main.onDrawerItemSelected(null, 3);
        until(() -> textShown(main, "Pat Smith"));
        // The second patient gives up while waiting: closeCall and the emptied queue reach the provider.
        second.socket.emit("endCall", second.id, docId);
        // The counter must reach 0 and the name must leave the screen.
        until(() -> "0".equals(callCounter(main)) && !textShown(main, "Pat Smith"));
    }

    @Test
    public void thePatientsConsultationFromTheCallToTheRating() throws Exception {
        String doc = Accounts.provider("video@doc.example", 1);
        Peer provider = onlineProvider(doc);
        String pat = patientWithCredits("video@pat.example");
        // callNow returns the call screen's controller after setup; get() gives the activity
        // itself.
        CallActivity call = callNow(pat, provider.id, "Cough").get();
        until(() -> provider.heard("call") != null);

        // The provider's peer answers as its app would; the call screen must then hold both a
        // subscriber view for the peer's stream and its own publisher view.
        provider.accept(CallsData.current.chatId, id(pat, false));
        until(() -> provider.saw("stream") && hasChild(call, R.id.subscriberContainer) && hasChild(call, R.id.publisherContainer));
        assertEquals("Dr. Ann Doe", text(call, R.id.opponentNameField));

        // Mute and the audio/video switch reach the peer as stream property changes, seen as audio
        // false and video false; with video off, the flip camera button is gone.
        click(call, R.id.muteButton);
        until(() -> provider.saw("audio false"));
        click(call, R.id.switchMethodButton);
        until(() -> provider.saw("video false"));
        assertEquals(View.GONE, call.findViewById(R.id.flipCameraButton).getVisibility());
        assertTrue(textShown(call, "Mute") && !textShown(call, "More")); // the buttons' words follow them
        click(call, R.id.switchMethodButton);
        until(() -> provider.saw("video true"));
        click(call, R.id.flipCameraButton);
        click(call, R.id.switchFlashButton);
        // The first snapshot, taken before any preview frame, fails with the could-not-capture
        // toast.
        click(call, R.id.takeSnapshotButton);
        assertEquals(call.getString(R.string.could_not_capture_photo), ShadowToast.getTextOfLatestToast());
        // An NV21 frame at 640x480 is 460800 bytes: the 307200 luma bytes are set to 200, the
        // 153600 chroma bytes to 128, the neutral value, so the frame decodes to a flat grey of
        // 200.
        byte[] grey = new byte[640 * 480 * 3 / 2]; // an NV21 preview frame, all grey 200
        Arrays.fill(grey, 0, 640 * 480, (byte) 200);
        Arrays.fill(grey, 640 * 480, grey.length, (byte) 128);
        // The frame goes to the camera the capturer holds open; two snapshots after it must save
        // two photos, and the centre pixel's low byte (its blue channel) must be within 2 of 200.
        shadowOf(camera(call)).invokePreviewCallback(grey);
        click(call, R.id.takeSnapshotButton);
        click(call, R.id.takeSnapshotButton);
        File[] photos = new File(call.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "call_photos").listFiles();
        assertEquals(2, photos.length);
        assertEquals(200, ImageIO.read(photos[0]).getRGB(320, 240) & 0xFF, 2);

        click(call, R.id.endCallButton);
        // Ending the call must reach the peer both over the socket and as the end_of_session
        // signal in the video session.
        until(() -> provider.heard("endCall") != null && provider.saw("signal end_of_session"));
        until(() -> call.getFragmentManager().findFragmentByTag("sendEmail") != null);
        DialogFragment offer = (DialogFragment) call.getFragmentManager().findFragmentByTag("sendEmail");
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the send-email offer starts a multi-file send intent for result; other started
        // activities are skipped until it appears.
        Intent[] mail = new Intent[1];
        until(() -> { // earlier screens are listed first
            ShadowActivity.IntentForResult next = shadowOf(call).getNextStartedActivityForResult();
            return next != null && Intent.ACTION_SEND_MULTIPLE.equals((mail[0] = next.intent).getAction());
        });
        // The mail goes to the provider's address and attaches exactly the photos saved during the
        // call; the files are compared as sets, so their order does not matter.
        assertEquals("message/rfc822", mail[0].getType());
        assertEquals("video@doc.example", mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Set<File> attached = new HashSet<>();
        for (Uri photo : mail[0].<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            attached.add(new File(photo.getPath()));
        }
        assertEquals(new HashSet<>(Arrays.asList(photos)), attached);
        // Returning RESULT_OK from the mail screen is what moves the patient on to rating the
        // provider.
        shadowOf(call).receiveResult(mail[0], Activity.RESULT_OK, null);
        next(RateProviderActivity.class);
    }

    @Test
    public void theProvidersConsultationIsChargedOnceAndEndsInTheCallHistory() {
        String doc = Accounts.provider("charge@doc.example", 1);
        String docId = id(doc, true);
        MainProviderActivity main = providerAtHome(doc);
        String pat = patientWithCredits("charge@pat.example");
        Peer patient = new Peer(pat, false);
        String chatId = json(post("v3/callAppointment", "id", docId, "communication", "video", "reason", "Fever",
                "token", pat)).optString("chat_id");
        // The patient's peer enters the chat before the provider answers, as a calling app would.
        patient.socket.emit("enterChat", patient.id, docId, false);
        click(next(IncomingCallActivity.class), R.id.acceptCallButton);
        CallActivity call = next(CallActivity.class);
        // The video session id arrives after the call screen is up, and the patient joins only
        // then.
        until(() -> CallsData.current.sessionId != null);

        patient.joinVideo(chatId);
        // 51.0 is the balance expected after the single charge for this chat.
        until(() -> hasChild(call, R.id.subscriberContainer) && credits(pat) == 51.0);
        // The patient's stream comes again: the app asks to charge again, the chat is charged once.
        View firstView = ((ViewGroup) call.findViewById(R.id.subscriberContainer)).getChildAt(0);
        // Unpublishing and publishing a new Publisher gives the app a new stream; it replaces the
        // subscriber view, detected by a different first child.
        patient.session.unpublish(patient.publisher);
        patient.publisher = new Publisher(RuntimeEnvironment.getApplication(), "again");
        patient.session.publish(patient.publisher);
        until(() -> hasChild(call, R.id.subscriberContainer)
                && ((ViewGroup) call.findViewById(R.id.subscriberContainer)).getChildAt(0) != firstView);
        // After a second for a repeated charge request to be handled, the balance must be
        // unchanged.
        sleep(1000);
        assertEquals(51.0, credits(pat), 0.001);

        assertEquals("Pat Smith", text(call, R.id.opponentNameField));
        // Tapping the patient's name on the call screen opens the health history.
        click(call, R.id.opponentNameField);
        next(HealthHistoryActivity.class);

        click(call, R.id.endCallButton);
        // Ending the call on the provider's side opens the full call-history entry for this chat
        // id, while the provider's home stays unfinished.
        CallHistoryFullInfoActivity history = next(CallHistoryFullInfoActivity.class);
        assertEquals(chatId, history.getIntent().getStringExtra(CallHistoryFullInfoActivity.class.getName()));
        until(() -> patient.heard("endCall") != null && textShown(history, "Smith"));
        // The backend must record the consultation's duration as 1 min.
        JSONObject row = json(post("v1/get.providerCallHistoryFullInfo", "id", chatId, "token", doc));
        assertEquals("1 min", row.optString("duration"));
        assertFalse(main.isFinishing());

        // Opened afresh, nothing cached, and tapped before its info is in (created, not yet listening): nothing opens.
        CallHistoryData.getList().clear();
        // Built with create() only, on the same intent, and with the cached list cleared; the tap
        // must start no activity.
        CallHistoryFullInfoActivity fresh = Robolectric.buildActivity(CallHistoryFullInfoActivity.class,
                history.getIntent()).create().get();
        click(fresh, R.id.viewHealthHistoryButton);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aPartnerWhoLeavesGetsStandByAndItsEndCallEndsThePatientsSide() {
        String doc = Accounts.provider("left@doc.example", 3);
        Peer provider = onlineProvider(doc);
        String pat = patientWithCredits("left@pat.example");
        CallActivity call = callNow(pat, provider.id, "Anxiety").get();
        until(() -> provider.heard("call") != null);
        String chatId = CallsData.current.chatId;
        provider.accept(chatId, id(pat, false));
        until(() -> hasChild(call, R.id.subscriberContainer));

        // The provider's socket drops: the patient is asked to stand by and stays in the call.
        provider.socket.disconnect();
        // The stand-by dialog must be the latest dialog shown, and the call screen must stay open.
        until(() -> dialogShown(call, call.getString(R.string.please_stand_by)));
        assertFalse(call.isFinishing());

        // The provider's app comes back on a new socket, as it would, and ends the call.
        Peer back = new Peer(doc, true);
        // The returning peer sends init and enterChat, with the patient's id, before endCall; the
        // patient's call screen must then show the opponent-ended dialog and open rating.
        back.socket.emit("init", back.id, true);
        back.socket.emit("enterChat", id(pat, false), back.id, true);
        back.socket.emit("endCall", id(pat, false), back.id);
        until(() -> dialogShown(call, call.getString(R.string.your_opponent_has_ended_this_session)));
        next(RateProviderActivity.class);
    }

    @Test
    public void closingTheCallScreenWithoutEndCallLeavesTheVideoSession() {
        String doc = Accounts.provider("closed@doc.example", 1);
        Peer provider = onlineProvider(doc);
        String pat = patientWithCredits("closed@pat.example");
        ActivityController<CallActivity> call = callNow(pat, provider.id, "Earache");
        until(() -> provider.heard("call") != null);
        provider.accept(CallsData.current.chatId, id(pat, false));
        until(() -> provider.saw("stream") && hasChild(call.get(), R.id.subscriberContainer));

        // Pausing, stopping and destroying the controller closes the screen with no end-call tap;
        // the peer must still get endCall, the end_of_session signal and the dropped stream.
        call.pause().stop().destroy();
        until(() -> provider.heard("endCall") != null && provider.saw("signal end_of_session") && provider.saw("dropped"));
    }

    // ---- The other party, played by test code as its app would ----

    private class Peer implements Session.SessionListener, Session.SignalListener, Session.StreamPropertiesListener {
        /**
         * The token is used for HTTP calls, and the id, read with it through the info endpoint, is
         * what the socket events carry.
         */
        final String token, id;
        final Socket socket;
        /**
         * Both lists are appended to from socket and session callback threads while the test
         * thread reads them, so they are copy-on-write; heard keeps each event name with its first
         * argument as text, seen keeps session callbacks as short labels.
         */
        final List<String[]> heard = new CopyOnWriteArrayList<>();
        final List<String> seen = new CopyOnWriteArrayList<>();
        Session session;
        Publisher publisher;

        Peer(String token, boolean provider) {
            this.token = token;
            this.id = id(token, provider);
            try {
                IO.Options options = new IO.Options();
                // forceNew gives each peer its own connection instead of a shared one, and only
                // the websocket transport is used.
                options.forceNew = true;
                options.transports = new String[]{"websocket"};
                socket = IO.socket("http://socket.example:8081", options);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            for (String event : new String[]{Socket.EVENT_CONNECT, "call", "incomingCallsUpdate", "endCall", "closeCall",
                    "partnerLeft"}) {
                // An event with no arguments is recorded with an empty string, so heard() returns
                // "" rather than null for it.
                socket.on(event, args -> heard.add(new String[]{event, args.length > 0 ? String.valueOf(args[0]) : ""}));
            }
            socket.connect();
            peers.add(this);
            // The constructor blocks until the connect event, so a new peer can emit right away.
            until(() -> heard(Socket.EVENT_CONNECT) != null);
        }

        /** What the last such event carried, or null. */
        String heard(String event) {
            // The whole list is scanned and the last match kept, so a repeated event gives its
            // latest argument; null means not heard yet.
            String last = null;
            for (String[] h : heard) {
                if (h[0].equals(event)) last = h[1];
            }
            return last;
        }

        boolean saw(String event) {
            return seen.contains(event);
        }

        /** The provider's app accepting: on call, in the chat, then its video. */
        void accept(String chatId, String patientId) {
            // init with true here; onlineProvider sends false, which only brings the provider
            // online.
            socket.emit("init", id, true);
            socket.emit("enterChat", patientId, id, true);
            joinVideo(chatId);
        }

        /** v2/call for this side, then a stand-in session with the chat's session id that publishes. */
        void joinVideo(String chatId) {
            // v2/call with this side's token returns the API key, session id and token to connect
            // with; publishing a new Publisher then gives the other side a stream.
            JSONObject call = json(post("v2/call", "id", chatId, "token", token));
            Context app = RuntimeEnvironment.getApplication();
            session = new Session(app, call.optString("apiKey"), call.optString("sessionId"));
            session.setSessionListener(this);
            session.setSignalListener(this);
            session.setStreamPropertiesListener(this);
            session.connect(call.optString("token"));
            publisher = new Publisher(app, "peer");
            session.publish(publisher);
        }

        void close() {
            socket.disconnect();
            // Only a peer that joined video has a session to disconnect.
            if (session != null) session.disconnect();
        }

        /**
         * Each callback adds a label that saw() matches exactly, such as "audio false" or "signal
         * end_of_session".
         */
        @Override public void onConnected(Session s) { seen.add("connected"); }
        @Override public void onDisconnected(Session s) { seen.add("disconnected"); }
        @Override public void onStreamReceived(Session s, Stream stream) { seen.add("stream"); }
        @Override public void onStreamDropped(Session s, Stream stream) { seen.add("dropped"); }
        @Override public void onError(Session s, OpentokError error) { seen.add("error " + error.getMessage()); }
        @Override public void onSignalReceived(Session s, String type, String data, Connection c) { seen.add("signal " + type); }
        @Override public void onStreamHasAudioChanged(Session s, Stream stream, boolean on) { seen.add("audio " + on); }
        @Override public void onStreamHasVideoChanged(Session s, Stream stream, boolean on) { seen.add("video " + on); }
        @Override public void onStreamVideoDimensionsChanged(Session s, Stream stream, int w, int h) { }
        @Override public void onStreamVideoTypeChanged(Session s, Stream stream, Stream.StreamVideoType t) { }
    }

    // ---- Helpers ----

    private Peer onlineProvider(String token) {
        Peer provider = new Peer(token, true);
        // init with false brings the provider online without a call; the method returns once the
        // backend reports online.
        provider.socket.emit("init", provider.id, false);
        until(() -> "online".equals(status(provider.id)));
        return provider;
    }

    private Peer waitingPatient(String email, String docId) {
        Peer patient = new Peer(patientWithCredits(email), false);
        // An audio call is placed over HTTP, then the peer enters the chat as a waiting patient.
        post("v3/callAppointment", "id", docId, "communication", "audio", "reason", "Help", "token", patient.token);
        patient.socket.emit("enterChat", patient.id, docId, false);
        return patient;
    }

    private static MainProviderActivity providerAtHome(String token) {
        // Signing in before the home screen is built lets it start with the provider's token; the
        // method returns once the backend shows online.
        signIn(token, true);
        MainProviderActivity main = start(MainProviderActivity.class);
        until(() -> "online".equals(status(id(token, true))));
        return main;
    }

    /** Profile, Call, the request with its reason, then the call screen, each screen going to the back as the next opens. */
    private static ActivityController<CallActivity> callNow(String patientToken, String providerId, String reason) {
        // Each screen is taken from the intent the one before it started, with its class checked;
        // the request screen is paused and stopped before the call screen is set up, as it would
        // go to the back.
        signIn(patientToken, false);
        ProviderProfileActivity profile = profile(providerId);
        click(profile, R.id.callButton);
        ActivityController<AppointmentRequestActivity> request = Robolectric.buildActivity(
                AppointmentRequestActivity.class, started(AppointmentRequestActivity.class));
        request.setup();
        type(request.get(), R.id.reasonField, reason);
        click(request.get(), R.id.callButton);
        Intent call = started(CallActivity.class);
        request.pause().stop();
        return Robolectric.buildActivity(CallActivity.class, call).setup();
    }

    /** The camera the call's capturer has open. */
    private static Camera camera(CallActivity call) throws ReflectiveOperationException {
        // Reads the private fields mCapturer of the call screen and mCamera of its capturer, and
        // throws if either field is absent.
        Field capturer = CallActivity.class.getDeclaredField("mCapturer");
        Field camera = ScreenshotFlashCapturer.class.getDeclaredField("mCamera");
        capturer.setAccessible(true);
        camera.setAccessible(true);
        return (Camera) camera.get(capturer.get(call));
    }

    private static Intent started(Class<? extends Activity> type) {
        final Intent[] started = new Intent[1];
        // Same wait as next(), but the intent is returned unbuilt so the caller can hold the
        // controller.
        until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** The patient's home lists the providers (search); the profile opens from that list. */
    private static ProviderProfileActivity profile(String providerId) {
        MainPatientActivity main = start(MainPatientActivity.class);
        // Waits until the home's provider search holds the provider, then drains the activities
        // the home started, so later checks see only the profile's.
        until(() -> Providers.getProviderById(providerId, main) != null);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens the home opened on its own are left aside
        }
        return profileAlone(providerId);
    }

    /** The profile opened on its own (as from a request row), with the provider not listed before. */
    private static ProviderProfileActivity profileAlone(String providerId) {
        ProviderProfileActivity profile = Robolectric.buildActivity(ProviderProfileActivity.class,
                new Intent().putExtra(ProviderProfileActivity.EXTRA_MESSAGE, providerId)).setup().get();
        // Ready once the patient's own info has loaded and the status field reads online, in any
        // letter case.
        until(() -> UserVO.patient != null && UserVO.patient.email != null
                && "online".equalsIgnoreCase(text(profile, R.id.statusField)));
        return profile;
    }

    private static void signIn(String token, boolean provider) {
        Context app = RuntimeEnvironment.getApplication();
        UserVO user = new UserVO();
        // The token is stored with true, and user type 1 marks a provider, 0 a patient.
        user.setToken(token, true, app);
        user.setUserType(app, provider ? 1 : 0);
    }

    private static String patientWithCredits(String email) {
        String token = Accounts.patient(email);
        buyCredits(token);
        return token;
    }

    private static void buyCredits(String token) {
        // Buys the credit product for amount 10000 with a test card token.
        post("v3/buy.product", "token", token, "product", "credit", "amount", "10000", "stripeToken", "tok_test");
    }

    private static String id(String token, boolean provider) {
        // With only a token, the info endpoints answer with the caller's own record; status() asks
        // by id with no token.
        return json(post(provider ? "v3/get.providerInfo" : "v3/get.patientInfo", "token", token)).optString("id");
    }

    private static String status(String providerId) {
        return json(post("v3/get.providerInfo", "id", providerId)).optString("status");
    }

    private static double credits(String patientToken) {
        return json(post("v3/get.patientInfo", "token", patientToken)).optDouble("credits");
    }

    private static String callCounter(MainProviderActivity main) {
        android.support.v7.widget.RecyclerView drawer =
                (android.support.v7.widget.RecyclerView) main.findViewById(R.id.drawerList);
        // Measuring and laying out the drawer at 600x2000 gives row 3 a view holder even while the
        // drawer is closed; a hidden counter reads as "0".
        drawer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 600, 2000);
        TextView counter = (TextView) drawer.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.counter);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "0";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean hasChild(Activity activity, int id) {
        return ((ViewGroup) activity.findViewById(id)).getChildCount() > 0;
    }

    private static boolean textShown(Activity activity, String text) {
        return textIn(activity.getWindow().getDecorView(), text);
    }

    private static boolean textIn(View view, String text) {
        // isShown needs the view and every ancestor to be visible, so hidden texts never match;
        // contains also matches inside a longer text.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (textIn(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static boolean dialogShown(Activity activity, String message) {
        // Only the latest dialog is checked, and only while it is still showing.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && textIn(dialog.getWindow().getDecorView(), message);
    }

    /**
     * A body that is not JSON fails the test with the body as the message, which shows the
     * backend's reply.
     */
    private static JSONObject json(String body) {
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            throw new AssertionError(body, e);
        }
    }

    private static JSONArray jsonArray(String body) {
        try {
            return new JSONArray(body);
        } catch (Exception e) {
            throw new AssertionError(body, e);
        }
    }
}
