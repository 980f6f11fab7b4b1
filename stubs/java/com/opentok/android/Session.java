/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), which cannot be had here: a session
 * that meets the other Session objects with the same session id inside this process (see Hub).
 * When a session connects it gets onConnected, a connection and the streams already published
 * there; a stream it publishes reaches the others' onStreamReceived; its signals reach the others'
 * SignalListener; when it unpublishes or disconnects the others get onStreamDropped and
 * onConnectionDestroyed, and it gets onDisconnected. Callbacks come on the main looper. Only the
 * members the app calls.
 */
package com.opentok.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError exception);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public interface StreamPropertiesListener {
        void onStreamHasAudioChanged(Session session, Stream stream, boolean audioEnabled);

        void onStreamHasVideoChanged(Session session, Stream stream, boolean videoEnabled);

        void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height);

        void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType videoType);
    }

    final Context mAppContext;
    private final String mApiKey;
    private final String mSessionId;
    private SessionListener mSessionListener;
    private ConnectionListener mConnectionListener;
    private SignalListener mSignalListener;
    private StreamPropertiesListener mStreamPropertiesListener;
    private volatile boolean mConnected;
    private Connection mConnection;
    private final List<PublisherKit> mPublishers = new ArrayList<PublisherKit>();
    private final List<SubscriberKit> mSubscribers = new ArrayList<SubscriberKit>();

    public Session(Context context, String apiKey, String sessionId) {
        mAppContext = context.getApplicationContext();
        mApiKey = apiKey;
        mSessionId = sessionId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionListener(SessionListener listener) {
        mSessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        mConnectionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        mSignalListener = listener;
    }

    public void setStreamPropertiesListener(StreamPropertiesListener listener) {
        mStreamPropertiesListener = listener;
    }

    public void connect(String token) {
        if (mConnected) {
            return;
        }
        if (isEmpty(mApiKey) || isEmpty(mSessionId) || isEmpty(token)) {
            final OpentokError error = new OpentokError("Cannot connect: the api key, session id and token must be given");
            Hub.post(new Runnable() {
                @Override
                public void run() {
                    if (mSessionListener != null) {
                        mSessionListener.onError(Session.this, error);
                    }
                }
            });
            return;
        }

        mConnection = new Connection(UUID.randomUUID().toString());
        mConnected = true;
        List<Session> others = Hub.join(this);

        Hub.deliver(this, new Runnable() {
            @Override
            public void run() {
                if (mSessionListener != null) {
                    mSessionListener.onConnected(Session.this);
                }
            }
        });
        for (Session other : others) {
            deliverConnectionCreated(this, other.mConnection);
            deliverConnectionCreated(other, mConnection);
            for (PublisherKit publisher : other.publishers()) {
                Stream stream = publisher.getStream();
                if (stream != null) {
                    deliverStreamReceived(this, stream);
                }
            }
        }
    }

    public void disconnect() {
        if (!mConnected) {
            return;
        }
        for (PublisherKit publisher : publishers()) {
            unpublish(publisher);
        }
        for (SubscriberKit subscriber : mSubscribers) {
            subscriber.mSession = null;
        }
        mSubscribers.clear();
        mConnected = false;
        List<Session> others = Hub.leave(this);

        for (Session other : others) {
            deliverConnectionDestroyed(other, mConnection);
        }
        Hub.post(new Runnable() {
            @Override
            public void run() {
                if (mSessionListener != null) {
                    mSessionListener.onDisconnected(Session.this);
                }
            }
        });
    }

    public void publish(final PublisherKit publisher) {
        if (!mConnected) {
            publisher.deliverError(new OpentokError("Cannot publish: the session is not connected"));
            return;
        }
        if (publisher.getStream() != null) {
            return;
        }
        final Stream stream = new Stream(UUID.randomUUID().toString(), publisher.getName(), this, publisher,
                publisher.isPublishingVideo(), publisher.isPublishingAudio());
        publisher.mSession = this;
        publisher.mStream = stream;
        mPublishers.add(publisher);
        publisher.startCapture();
        Hub.updateAudio();

        Hub.post(new Runnable() {
            @Override
            public void run() {
                if (publisher.mStream == stream) {
                    publisher.deliverStreamCreated(stream);
                }
            }
        });
        for (Session other : Hub.others(this)) {
            deliverStreamReceived(other, stream);
        }
    }

    public void unpublish(final PublisherKit publisher) {
        if (!mPublishers.remove(publisher)) {
            return;
        }
        final Stream stream = publisher.mStream;
        publisher.mStream = null;
        publisher.mSession = null;
        publisher.stopCapture();
        Hub.updateAudio();

        Hub.post(new Runnable() {
            @Override
            public void run() {
                publisher.deliverStreamDestroyed(stream);
            }
        });
        for (Session other : Hub.others(this)) {
            other.dropSubscribersOf(stream);
            deliverStreamDropped(other, stream);
        }
    }

    public void subscribe(final SubscriberKit subscriber) {
        if (!mConnected) {
            return;
        }
        subscriber.mSession = this;
        mSubscribers.add(subscriber);
        Hub.updateAudio();

        final Stream stream = subscriber.getStream();
        if (stream.mPublisher.mStream == stream && stream.hasVideo() && subscriber.isSubscribingVideo()) {
            // The stand-in carries no media: the video counts as received once subscribed.
            Hub.deliver(this, new Runnable() {
                @Override
                public void run() {
                    if (subscriber.mSession == Session.this) {
                        subscriber.deliverVideoDataReceived();
                    }
                }
            });
        }
    }

    public void sendSignal(final String type, final String data) {
        if (!mConnected) {
            return;
        }
        final Connection from = mConnection;
        // Only the other sessions with this session id receive the signal, so the sender's own
        // SignalListener never hears it, unlike OpenTok, where a signal sent to the whole session
        // also reaches the client that sent it.
        for (final Session other : Hub.others(this)) {
            Hub.deliver(other, new Runnable() {
                @Override
                public void run() {
                    if (other.mSignalListener != null) {
                        other.mSignalListener.onSignalReceived(other, type, data, from);
                    }
                }
            });
        }
    }

    public void onPause() {
        for (PublisherKit publisher : publishers()) {
            publisher.pauseCapture();
        }
        Hub.pauseAudio();
    }

    public void onResume() {
        for (PublisherKit publisher : publishers()) {
            publisher.resumeCapture();
        }
        Hub.resumeAudio();
    }

    // ----------------------
    // Used by the rest of the stand-in

    boolean isConnected() {
        return mConnected;
    }

    boolean isPublishingAudio() {
        return mConnected && !mPublishers.isEmpty();
    }

    boolean isSubscribingAudio() {
        for (SubscriberKit subscriber : mSubscribers) {
            if (subscriber.isSubscribingAudio()) {
                return true;
            }
        }
        return false;
    }

    /** Drops this session without callbacks (it belongs to a former application). */
    void drop() {
        for (PublisherKit publisher : publishers()) {
            publisher.mStream = null;
            publisher.mSession = null;
            publisher.stopCapture();
        }
        mPublishers.clear();
        mSubscribers.clear();
        mConnected = false;
    }

    /** Tells every session with this session id, this one included, that a stream's video changed. */
    void streamHasVideoChanged(final Stream stream, final boolean hasVideo) {
        for (final Session member : Hub.members(this)) {
            Hub.deliver(member, new Runnable() {
                @Override
                public void run() {
                    if (member.mStreamPropertiesListener != null) {
                        member.mStreamPropertiesListener.onStreamHasVideoChanged(member, stream, hasVideo);
                    }
                }
            });
            for (SubscriberKit subscriber : member.subscribersOf(stream)) {
                subscriber.publisherVideoChanged(hasVideo);
            }
        }
    }

    void streamHasAudioChanged(final Stream stream, final boolean hasAudio) {
        for (final Session member : Hub.members(this)) {
            Hub.deliver(member, new Runnable() {
                @Override
                public void run() {
                    if (member.mStreamPropertiesListener != null) {
                        member.mStreamPropertiesListener.onStreamHasAudioChanged(member, stream, hasAudio);
                    }
                }
            });
        }
    }

    void streamVideoDimensionsChanged(final Stream stream, final int width, final int height) {
        for (final Session member : Hub.members(this)) {
            Hub.deliver(member, new Runnable() {
                @Override
                public void run() {
                    if (member.mStreamPropertiesListener != null) {
                        member.mStreamPropertiesListener.onStreamVideoDimensionsChanged(member, stream, width, height);
                    }
                }
            });
        }
    }

    private List<PublisherKit> publishers() {
        return new ArrayList<PublisherKit>(mPublishers);
    }

    private List<SubscriberKit> subscribersOf(Stream stream) {
        List<SubscriberKit> subscribers = new ArrayList<SubscriberKit>();
        for (SubscriberKit subscriber : mSubscribers) {
            if (subscriber.getStream() == stream) {
                subscribers.add(subscriber);
            }
        }
        return subscribers;
    }

    private void dropSubscribersOf(Stream stream) {
        for (SubscriberKit subscriber : subscribersOf(stream)) {
            subscriber.mSession = null;
            mSubscribers.remove(subscriber);
        }
        Hub.updateAudio();
    }

    private static void deliverStreamReceived(final Session to, final Stream stream) {
        Hub.deliver(to, new Runnable() {
            @Override
            public void run() {
                // Only a stream that is still published is received.
                if (to.mSessionListener != null && stream.mPublisher.mStream == stream) {
                    to.mSessionListener.onStreamReceived(to, stream);
                }
            }
        });
    }

    private static void deliverStreamDropped(final Session to, final Stream stream) {
        Hub.deliver(to, new Runnable() {
            @Override
            public void run() {
                if (to.mSessionListener != null) {
                    to.mSessionListener.onStreamDropped(to, stream);
                }
            }
        });
    }

    private static void deliverConnectionCreated(final Session to, final Connection connection) {
        Hub.deliver(to, new Runnable() {
            @Override
            public void run() {
                if (to.mConnectionListener != null) {
                    to.mConnectionListener.onConnectionCreated(to, connection);
                }
            }
        });
    }

    private static void deliverConnectionDestroyed(final Session to, final Connection connection) {
        Hub.deliver(to, new Runnable() {
            @Override
            public void run() {
                if (to.mConnectionListener != null) {
                    to.mConnectionListener.onConnectionDestroyed(to, connection);
                }
            }
        });
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
