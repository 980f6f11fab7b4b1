/*
 * Keeps one socket.io connection for the logged-in user and relays its server events to registered
 * observers as SocketEvent objects. connect builds the socket once and wires every event listener
 * before opening it. The connect event sets mConnected and, for a provider, sends the init message
 * with the on-call flag. An incoming call starts IncomingCallActivity over the activity the
 * LifecycleHandler last saw resumed, and a dropped connection leads to a reconnect attempt after a
 * delay. Outgoing actions such as enterChat, rejectCall and endCall are skipped while not
 * connected.
 */
package com.lorvelin.android.myoncalldoc.services;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.WindowManager;

import com.lorvelin.android.myoncalldoc.activities.CallActivity;
import com.lorvelin.android.myoncalldoc.activities.provider.IncomingCallActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObservable;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.events.SocketEvent;
import com.lorvelin.android.myoncalldoc.model.vo.CallVO;
import com.lorvelin.android.myoncalldoc.model.vo.UserVO;
import com.lorvelin.android.myoncalldoc.utils.JSONParser;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocketService implements IObservable {

    private static final String TAG = "" + SocketService.class;
    /**
     * Milliseconds to wait after a disconnect before deciding whether to reconnect or release the
     * socket.
     */
    public static final int RECONNECT_DELAY = 2000;

    private static volatile SocketService sInstance;

    private Socket mSocket;
    private boolean mConnected = false;
    /**
     * Set by the lifecycle callbacks on each resume and null until the first one. It is the
     * context for user lookups, the network check and launching the incoming-call screen.
     */
    @Nullable private Activity mCurrentActivity;
    private boolean mOnCallStatus;
    private LifecycleHandler mLifecycleHandler;

    /**
     * Copy-on-write lists let event callbacks iterate while observers register or the
     * incoming-call list is rewritten, without locking. mIncomingCalls is filled in place by the
     * incomingCallsUpdate handler.
     */
    private List<IObserver> observers = new CopyOnWriteArrayList<IObserver>();
    private List<CallVO> mIncomingCalls = new CopyOnWriteArrayList<CallVO>();

    // ***********************
    // Singleton
    // ***********************
    public static SocketService getInstance() {
        if(sInstance == null) {
            synchronized(SocketService.class) {
                if(sInstance == null) {
                    sInstance = new SocketService();
                }
            }
        }

        return sInstance;
    }


    // ***********************
    // Public methods
    // ***********************
    public void connect() {
        Log.d(TAG, "Calling method connect");
        try {
            // The null-socket guard makes repeated calls harmless: once built, the socket is
            // reused until disconnect clears it. Nothing happens while no token is stored.
            if(AuthService.isLoggedIn(mCurrentActivity) && mSocket == null) {
                IO.Options opts = new IO.Options();
                // forceNew asks the client for a fresh manager instead of a shared one, and
                // websocket is tried before falling back to polling.
                opts.forceNew = true;
                opts.transports = new String[]{"websocket", "polling"};
                Log.d(TAG, "Binding socket to address: http://socket.example:8081");
                mSocket = IO.socket("http://socket.example:8081", opts);
                mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "socket connected");
                        mConnected = true;
                        notifyObservers(new SocketEvent(Socket.EVENT_CONNECT, ""));
                        // Called after mConnected is set, because initProvider returns early while
                        // it is false.
                        initProvider();
                    }
                }).on("call", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // The first argument carries the call payload, which is handed as a string
                        // to the incoming-call screen.
                        onCall(args[0].toString());
                    }
                }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "socket disconnected");
                        // Posted to the main looper so the decision runs on the UI thread after
                        // RECONNECT_DELAY, 2000 ms.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A reconnect needs a known activity and a working network.
                                // Otherwise the socket is released and observers get a disconnect
                                // event so they can react to the lost link.
                                if(mCurrentActivity != null && NetworkService.isInternetAvailable(mCurrentActivity)) {
                                    Log.d(TAG, "internet available, trying to reconnect");
                                    connect();
                                } else {
                                    Log.d(TAG, "internet not available, releasing socket");
                                    disconnect();
                                    notifyObservers(new SocketEvent(Socket.EVENT_DISCONNECT, ""));
                                }
                            }
                        }, RECONNECT_DELAY);
                    }
                }).on("endCall", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "socket end call");
                        notifyObservers(new SocketEvent("endCall", ""));
                    }
                }).on("partnerLeft", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "socket partner left");
                        notifyObservers(new SocketEvent("partnerLeft", ""));
                    }
                }).on("incomingCallsUpdate", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "socket incoming calls update");
                        Log.d(TAG, "got data:\n" + args[0]);
                        // The parser writes the update into the shared mIncomingCalls list, which
                        // getIncomingCallsList hands out by reference, so observers read the new
                        // state when this event arrives.
                        JSONParser.parseIncomingCallsUpdate(args[0].toString(), mIncomingCalls);
                        notifyObservers(new SocketEvent("incomingCallsUpdate", ""));
                    }
                }).on("closeCall", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "socket close call with data: " + args[0]);
                        // Unlike the other forwarded events, closeCall passes its payload on to
                        // observers as the event data.
                        notifyObservers(new SocketEvent("closeCall", args[0].toString()));
                    }
                });
                mSocket.connect();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public void initProvider() {
        Log.d(TAG, "Trying to initProvider");
        if(!mConnected) {
            Log.d(TAG, "We're not connected, nothing to do");
            return;
        }
        // Each link in the chain is checked because only a provider with an id can be registered
        // with the server.
        if(  UserVO.getMe(mCurrentActivity) != null
          && UserVO.getMe(mCurrentActivity).isProvider
          && UserVO.getMe(mCurrentActivity).provider != null
          && UserVO.getMe(mCurrentActivity).provider.id != null ) {
            Log.d(TAG, "UserVO is provider and id is not null, emitting socketEvent.INIT with provider id: " + UserVO.getMe(mCurrentActivity).provider.id);
            // Registers the provider with the server as not currently on a call.
            setOnCallStatus(false); // initially we're not on a call
        }
    }


    public void setOnCallStatus(boolean status) {
        // Expects a provider user. The flag is stored locally even while disconnected, but the
        // server only learns it through a connected emit.
        Log.d(TAG, "Sending init event to socket for provider: " + UserVO.getMe(mCurrentActivity).provider.id + " with conf param: " + status);
        mOnCallStatus = status;
        if(mConnected) {
            // init sends the provider id followed by the on-call flag.
            mSocket.emit("init", UserVO.getMe(mCurrentActivity).provider.id, status);
        } else {
            Log.d(TAG, "Socket not connected, nothing to do");
        }
    }

    public void disconnect() {
        // Does nothing while not connected, and in that case mSocket is kept.
        if(mConnected) {
            mSocket.disconnect();
            mSocket = null;
            mConnected = false;
        }
    }

    public List<CallVO> getIncomingCallsList() {
        return mIncomingCalls;
    }

    public void enterChat(String doctorId, String patientId, boolean isDoctor) {
        if(mConnected) {
            // Argument order differs by event: enterChat and endCall send the patient before the
            // doctor, while rejectCall sends the doctor first.
            mSocket.emit("enterChat", patientId, doctorId, isDoctor);
        }
    }

    public void rejectCall(String doctorId, String patientId) {
        if(mConnected) {
            mSocket.emit("rejectCall", doctorId, patientId);
        }
    }

    public void endCall(String doctorId, String patientId) {
        if (mConnected) {
            mSocket.emit("endCall", patientId, doctorId);
        }
    }

    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        // Created lazily and reused, so every caller shares the same handler and counters.
        if(mLifecycleHandler == null) {
            mLifecycleHandler = new LifecycleHandler();
        }
        return mLifecycleHandler;
    }

    // ********************************
    // ( M ) IObservable implementation
    // ********************************
    @Override
    public void registerObserver(IObserver observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(IObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void notifyObservers(Event event) {
        for(IObserver observer : observers) {
            observer.handleEvent(event);
        }
    }


    // ***********************
    // Private methods
    // ***********************
    private void onCall(String data) {
        // An incoming-call screen opens only for providers, and never over a call or incoming-call
        // screen that is already showing.
        if(    mCurrentActivity != null
            && UserVO.getMe(mCurrentActivity).isProvider
            && !(mCurrentActivity instanceof IncomingCallActivity)
            && !(mCurrentActivity instanceof CallActivity)) {
            Intent intent = new Intent(mCurrentActivity, IncomingCallActivity.class);
            intent.putExtra("com.lorvelin.android.myoncalldoc.activities.provider.IncomingCallActivity.EXTRA_MESSAGE", data);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mCurrentActivity.getApplicationContext().startActivity(intent);
        }
    }

    public boolean inCallWith(String patientId) {
        for(CallVO callVO : mIncomingCalls) {
            // Matches on patientId only; an empty list always gives false.
            if(callVO.patientId.equals(patientId)) return true;
        }
        return false;
    }


    private class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
        private int resumed;
        private int paused;
        private int started;
        private int stopped;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Keeps the screen on for every activity created while these callbacks are registered.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(TAG, "onActivityResumed");
            ++resumed;
            mCurrentActivity = activity;
            // Each resume retries the connection if it is down, so returning to the app restores
            // the socket.
            if(!mConnected) connect();
        }

        @Override
        public void onActivityStarted(Activity activity) {
            ++started;
        }

        @Override
        public void onActivityStopped(Activity activity) { ++stopped;}

        public boolean isApplicationVisible() {
            // True while more activities have been started than stopped, that is, while at least
            // one is visible.
            return started > stopped;
        }

        public boolean isApplicationInForeground() {
            return resumed > paused;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public boolean isConnected() {
        return mConnected;
    }
}
