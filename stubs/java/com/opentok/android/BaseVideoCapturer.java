/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), which cannot be had here: the base of
 * a custom video capturer. A Publisher given one with setCapturer runs its lifecycle: init and
 * startCapture when published, onPause/onResume with the session, stopCapture and destroy when
 * unpublished. Frames handed to provideByteArrayFrame set the published stream's dimensions.
 */
package com.opentok.android;

public abstract class BaseVideoCapturer {

    /** Frame format of android.hardware.Camera preview frames (YUV 4:2:0, semi-planar VU). */
    public static final int NV21 = 1;

    public static class CaptureSettings {
        public int width;
        public int height;
        public int fps;
        public int format;
        public int expectedDelay;
    }

    PublisherKit mPublisher;

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    /**
     * Hands one captured frame to the publisher this capturer belongs to.
     *
     * @param rotation clockwise rotation of the frame in degrees (0, 90, 180, 270)
     */
    public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation, boolean mirrorX) {
        PublisherKit publisher = mPublisher;
        if (publisher != null && data != null) {
            boolean turned = rotation == 90 || rotation == 270;
            publisher.onFrame(turned ? height : width, turned ? width : height);
        }
    }
}
