/*
 * Stand-in for the Facebook Android SDK (com.facebook), used because the sign-in service behind the
 * SDK is not rebuilt here: a Facebook sign-in session. No Facebook service is reachable here;
 * opening the session (LoginButton) signs in the stand-in's one test person at once (see
 * Request.newMeRequest). State changes reach the session's callbacks and, for the active session,
 * the callbacks of resumed UiLifecycleHelpers, on the main looper. Only the members the app calls.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;
    private static final List<StatusCallback> sActiveSessionCallbacks = new ArrayList<StatusCallback>();

    private SessionState mState = SessionState.CREATED;
    private final List<String> mPermissions = new ArrayList<String>();

    Session() {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public void closeAndClearTokenInformation() {
        mPermissions.clear();
        setState(SessionState.CLOSED);
    }

    /**
     * Makes a new active session and opens it with the given read permissions. Used by the
     * stand-in LoginButton.
     */
    public static void openActiveSession(List<String> readPermissions) {
        Session session = new Session();
        session.mPermissions.addAll(readPermissions);
        sActiveSession = session;
        session.setState(SessionState.OPENING);
        session.setState(SessionState.OPENED);
    }

    // ----------------------
    // Used by the rest of the stand-in

    List<String> getPermissions() {
        return Collections.unmodifiableList(mPermissions);
    }

    static void addActiveSessionCallback(StatusCallback callback) {
        if (!sActiveSessionCallbacks.contains(callback)) {
            sActiveSessionCallbacks.add(callback);
        }
    }

    static void removeActiveSessionCallback(StatusCallback callback) {
        sActiveSessionCallbacks.remove(callback);
    }

    private void setState(final SessionState state) {
        mState = state;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sActiveSession != Session.this) {
                    return;
                }
                for (StatusCallback callback : new ArrayList<StatusCallback>(sActiveSessionCallbacks)) {
                    callback.call(Session.this, state, null);
                }
            }
        });
    }
}
