/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), which cannot be had here: a stream
 * published by one session and received by the others with the same session id. Only the members
 * the app calls.
 */
package com.opentok.android;

public class Stream {

    public enum StreamVideoType {
        StreamVideoTypeCamera(1),
        StreamVideoTypeScreen(2);

        private final int mVideoType;

        StreamVideoType(int videoType) {
            mVideoType = videoType;
        }

        public int getVideoType() {
            return mVideoType;
        }
    }

    private final String mStreamId;
    private final String mName;
    final Session mSession;
    final PublisherKit mPublisher;
    volatile boolean mHasVideo;
    volatile boolean mHasAudio;
    int mVideoWidth;
    int mVideoHeight;

    Stream(String streamId, String name, Session session, PublisherKit publisher, boolean hasVideo, boolean hasAudio) {
        mStreamId = streamId;
        mName = name;
        mSession = session;
        mPublisher = publisher;
        mHasVideo = hasVideo;
        mHasAudio = hasAudio;
    }

    public String getName() {
        return mName;
    }

    public boolean hasVideo() {
        return mHasVideo;
    }

    @Override
    public String toString() {
        return "Stream " + mStreamId + " (" + mName + ")";
    }
}
