/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), which cannot be had here: a publisher
 * of one stream into a session. Its view is the stand-in renderer's plain view; a capturer set with
 * setCapturer is run while the stream is published. Only the members the app calls.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError exception);
    }

    private final Context mContext;
    private final String mName;
    private PublisherListener mPublisherListener;
    private BaseVideoCapturer mCapturer;
    private BaseVideoRenderer mRenderer;
    private boolean mPublishVideo = true;
    private boolean mPublishAudio = true;
    Session mSession;
    Stream mStream;

    protected PublisherKit(Context context, String name) {
        mContext = context;
        mName = name;
    }

    public void setPublisherListener(PublisherListener listener) {
        mPublisherListener = listener;
    }

    /** Sets the capturer that supplies the video; set it before the publisher is published. */
    public void setCapturer(BaseVideoCapturer capturer) {
        mCapturer = capturer;
        capturer.mPublisher = this;
    }

    public void setPublishVideo(boolean publishVideo) {
        if (mPublishVideo == publishVideo) {
            return;
        }
        mPublishVideo = publishVideo;
        Stream stream = mStream;
        if (stream != null) {
            stream.mHasVideo = publishVideo;
            mSession.streamHasVideoChanged(stream, publishVideo);
        }
    }

    public void setPublishAudio(boolean publishAudio) {
        if (mPublishAudio == publishAudio) {
            return;
        }
        mPublishAudio = publishAudio;
        Stream stream = mStream;
        if (stream != null) {
            stream.mHasAudio = publishAudio;
            mSession.streamHasAudioChanged(stream, publishAudio);
        }
    }

    public void setStyle(String key, String value) {
        getRenderer().setStyle(key, value);
    }

    public View getView() {
        return getRenderer().getView();
    }

    /** The published stream, or null while not published. */
    public Stream getStream() {
        return mStream;
    }

    // ----------------------
    // Used by the rest of the stand-in

    String getName() {
        return mName;
    }

    boolean isPublishingVideo() {
        return mPublishVideo;
    }

    boolean isPublishingAudio() {
        return mPublishAudio;
    }

    private BaseVideoRenderer getRenderer() {
        if (mRenderer == null) {
            mRenderer = new ViewRenderer(mContext);
        }
        return mRenderer;
    }

    void startCapture() {
        if (mCapturer != null) {
            mCapturer.init();
            mCapturer.startCapture();
        }
    }

    void stopCapture() {
        if (mCapturer != null) {
            if (mCapturer.isCaptureStarted()) {
                mCapturer.stopCapture();
            }
            mCapturer.destroy();
        }
    }

    void pauseCapture() {
        if (mCapturer != null) {
            mCapturer.onPause();
        }
    }

    void resumeCapture() {
        if (mCapturer != null) {
            mCapturer.onResume();
        }
    }

    /** A frame of the given size came from the capturer. */
    void onFrame(final int width, final int height) {
        // Only the frame's size is used here, to update the published stream's dimensions. The
        // frame's pixels reach no view and no subscriber, unlike the SDK, which renders and sends
        // each captured frame.
        Hub.post(new Runnable() {
            @Override
            public void run() {
                Stream stream = mStream;
                if (stream != null && (stream.mVideoWidth != width || stream.mVideoHeight != height)) {
                    stream.mVideoWidth = width;
                    stream.mVideoHeight = height;
                    mSession.streamVideoDimensionsChanged(stream, width, height);
                }
            }
        });
    }

    void deliverStreamCreated(Stream stream) {
        if (mPublisherListener != null) {
            mPublisherListener.onStreamCreated(this, stream);
        }
    }

    void deliverStreamDestroyed(Stream stream) {
        if (mPublisherListener != null) {
            mPublisherListener.onStreamDestroyed(this, stream);
        }
    }

    void deliverError(final OpentokError error) {
        Hub.post(new Runnable() {
            @Override
            public void run() {
                if (mPublisherListener != null) {
                    mPublisherListener.onError(PublisherKit.this, error);
                }
            }
        });
    }
}
