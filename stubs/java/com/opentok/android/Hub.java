/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), which cannot be had here: the
 * in-process replacement for the OpenTok service. Sessions with the same session id meet here, and
 * the audio device set with AudioDeviceManager is run while sessions are connected. Every listener
 * callback is posted to the main looper.
 *
 * Sessions of another Application object (a former run in the same JVM, as under Robolectric, which
 * makes a new Application for each test) are dropped without callbacks when a session connects.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Hub {

    private static final String TAG = "OpenTokStandIn";

    private static final Map<String, List<Session>> sSessions = new HashMap<String, List<Session>>();

    private static BaseAudioDevice sAudioDevice;
    private static BaseAudioDevice sRunningAudioDevice;
    private static boolean sCapturing;
    private static boolean sRendering;

    private Hub() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Posts runnable, which runs only if session is still connected by then. */
    static void deliver(final Session session, final Runnable runnable) {
        post(new Runnable() {
            @Override
            public void run() {
                if (session.isConnected()) {
                    runnable.run();
                }
            }
        });
    }

    static synchronized void setAudioDevice(BaseAudioDevice device) {
        if (sRunningAudioDevice != null && sRunningAudioDevice != device) {
            throw new IllegalStateException("An audio device is in use by a connected session");
        }
        sAudioDevice = device;
    }

    /** Adds session to its session id and returns the other sessions there. */
    static synchronized List<Session> join(Session session) {
        if (dropSessionsOfOtherApplications(session.mAppContext)) {
            updateAudio();
        }
        List<Session> members = sSessions.get(session.getSessionId());
        if (members == null) {
            members = new ArrayList<Session>();
            sSessions.put(session.getSessionId(), members);
        }
        List<Session> others = new ArrayList<Session>(members);
        members.add(session);
        updateAudio();
        return others;
    }

    /** Removes session from its session id and returns the sessions left there. */
    static synchronized List<Session> leave(Session session) {
        List<Session> members = sSessions.get(session.getSessionId());
        List<Session> others = new ArrayList<Session>();
        if (members != null) {
            members.remove(session);
            others.addAll(members);
            if (members.isEmpty()) {
                sSessions.remove(session.getSessionId());
            }
        }
        updateAudio();
        return others;
    }

    /** The other connected sessions with the same session id as session. */
    static synchronized List<Session> others(Session session) {
        List<Session> others = new ArrayList<Session>();
        List<Session> members = sSessions.get(session.getSessionId());
        if (members != null) {
            for (Session member : members) {
                if (member != session) {
                    others.add(member);
                }
            }
        }
        return others;
    }

    /** All connected sessions with the same session id as session, session included. */
    static synchronized List<Session> members(Session session) {
        List<Session> members = sSessions.get(session.getSessionId());
        return members == null ? new ArrayList<Session>() : new ArrayList<Session>(members);
    }

    /**
     * Starts or stops the audio device's capturer and renderer: initialised while any session is
     * connected, capturing while any stream is published, rendering while any stream is subscribed.
     */
    static synchronized void updateAudio() {
        boolean connected = false;
        boolean publishing = false;
        boolean subscribing = false;
        for (List<Session> members : sSessions.values()) {
            for (Session session : members) {
                connected = true;
                publishing |= session.isPublishingAudio();
                subscribing |= session.isSubscribingAudio();
            }
        }

        if (connected && sRunningAudioDevice == null && sAudioDevice != null) {
            sRunningAudioDevice = sAudioDevice;
            if (!sRunningAudioDevice.initCapturer()) {
                Log.w(TAG, "Audio capturer could not be initialised");
            }
            if (!sRunningAudioDevice.initRenderer()) {
                Log.w(TAG, "Audio renderer could not be initialised");
            }
        }
        BaseAudioDevice device = sRunningAudioDevice;
        if (device == null) {
            return;
        }

        if (publishing && !sCapturing) {
            sCapturing = device.startCapturer();
        } else if (!publishing && sCapturing) {
            device.stopCapturer();
            sCapturing = false;
        }
        if (subscribing && !sRendering) {
            sRendering = device.startRenderer();
        } else if (!subscribing && sRendering) {
            device.stopRenderer();
            sRendering = false;
        }

        if (!connected) {
            device.destroyCapturer();
            device.destroyRenderer();
            sRunningAudioDevice = null;
        }
    }

    static synchronized void pauseAudio() {
        if (sRunningAudioDevice != null) {
            sRunningAudioDevice.onPause();
        }
    }

    static synchronized void resumeAudio() {
        if (sRunningAudioDevice != null) {
            sRunningAudioDevice.onResume();
        }
    }

    private static boolean dropSessionsOfOtherApplications(Context appContext) {
        boolean dropped = false;
        Iterator<List<Session>> lists = sSessions.values().iterator();
        while (lists.hasNext()) {
            List<Session> members = lists.next();
            Iterator<Session> sessions = members.iterator();
            while (sessions.hasNext()) {
                Session session = sessions.next();
                if (session.mAppContext != appContext) {
                    Log.d(TAG, "Dropping session " + session.getSessionId() + " of a former application");
                    sessions.remove();
                    session.drop();
                    dropped = true;
                }
            }
            if (members.isEmpty()) {
                lists.remove();
            }
        }
        return dropped;
    }
}
