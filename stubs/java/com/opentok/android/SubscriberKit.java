/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), which cannot be had here: a
 * subscriber to a stream another session publishes. Its view is the stand-in renderer's plain view.
 * The stand-in carries no media: video counts as received once subscribed to a stream with video,
 * and the publisher turning its video off or on reaches onVideoDisabled / onVideoEnabled with the
 * reason "publishVideo". Only the members the app calls.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    private static final String REASON_PUBLISH_VIDEO = "publishVideo";
    private static final String REASON_SUBSCRIBE_TO_VIDEO = "subscribeToVideo";

    private final Context mContext;
    private final Stream mStream;
    private VideoListener mVideoListener;
    private BaseVideoRenderer mRenderer;
    private boolean mSubscribeToVideo = true;
    private boolean mSubscribeToAudio = true;
    Session mSession;

    protected SubscriberKit(Context context, Stream stream) {
        mContext = context;
        mStream = stream;
    }

    public void setVideoListener(VideoListener listener) {
        mVideoListener = listener;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        if (mSubscribeToVideo == subscribeToVideo) {
            return;
        }
        mSubscribeToVideo = subscribeToVideo;
        if (mSession != null && mStream.hasVideo()) {
            deliverVideoChange(subscribeToVideo, REASON_SUBSCRIBE_TO_VIDEO);
        }
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        mSubscribeToAudio = subscribeToAudio;
        if (mSession != null) {
            Hub.updateAudio();
        }
    }

    public void setStyle(String key, String value) {
        getRenderer().setStyle(key, value);
    }

    public View getView() {
        return getRenderer().getView();
    }

    public Stream getStream() {
        return mStream;
    }

    // ----------------------
    // Used by the rest of the stand-in

    boolean isSubscribingVideo() {
        return mSubscribeToVideo;
    }

    boolean isSubscribingAudio() {
        return mSubscribeToAudio;
    }

    private BaseVideoRenderer getRenderer() {
        if (mRenderer == null) {
            mRenderer = new ViewRenderer(mContext);
        }
        return mRenderer;
    }

    void deliverVideoDataReceived() {
        if (mVideoListener != null) {
            mVideoListener.onVideoDataReceived(this);
        }
    }

    /** The publisher of the subscribed stream turned its video on or off. */
    void publisherVideoChanged(boolean hasVideo) {
        if (mSubscribeToVideo) {
            deliverVideoChange(hasVideo, REASON_PUBLISH_VIDEO);
        }
    }

    private void deliverVideoChange(final boolean enabled, final String reason) {
        final Session session = mSession;
        Hub.deliver(session, new Runnable() {
            @Override
            public void run() {
                if (mSession != session || mVideoListener == null) {
                    return;
                }
                if (enabled) {
                    mVideoListener.onVideoEnabled(SubscriberKit.this, reason);
                } else {
                    mVideoListener.onVideoDisabled(SubscriberKit.this, reason);
                }
            }
        });
    }
}
