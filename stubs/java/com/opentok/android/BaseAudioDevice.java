/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), which cannot be had here: the base of
 * a custom audio device, set with AudioDeviceManager.setAudioDevice. The stand-in drives it: both
 * sides are initialised when the first session connects, the capturer is started while a stream is
 * published, the renderer while a stream is subscribed, and both are stopped and destroyed when the
 * last session disconnects. The stand-in carries no media: captured audio is taken in at the real
 * time rate and dropped, and the audio to render is silence delivered at the real time rate.
 */
package com.opentok.android;

import java.nio.ByteBuffer;

public abstract class BaseAudioDevice {

    public static class AudioSettings {
        private final int mSampleRate;
        private final int mNumChannels;

        public AudioSettings(int sampleRate, int numChannels) {
            mSampleRate = sampleRate;
            mNumChannels = numChannels;
        }

        public int getSampleRate() {
            return mSampleRate;
        }

        public int getNumChannels() {
            return mNumChannels;
        }
    }

    /**
     * Where the device hands captured 16-bit PCM samples and takes the samples to render. Both
     * calls take as long as the samples last, like a real audio path.
     */
    public class AudioBus {
        private final RealTimeClock mCaptureClock = new RealTimeClock();
        private final RealTimeClock mRenderClock = new RealTimeClock();

        /**
         * Takes numberOfSamples frames from data, from its position up to its limit.
         */
        public void writeCaptureData(ByteBuffer data, int numberOfSamples) {
            AudioSettings settings = getCaptureSettings();
            data.position(data.limit());
            mCaptureClock.await(numberOfSamples, settings.getSampleRate());
        }

        /**
         * Puts numberOfSamples frames to render into data at its position, advancing the position,
         * and returns the number of frames put.
         */
        public int readRenderData(ByteBuffer data, int numberOfSamples) {
            AudioSettings settings = getRenderSettings();
            int bytes = Math.min(numberOfSamples * 2 * settings.getNumChannels(), data.remaining());
            for (int i = 0; i < bytes; i++) {
                data.put((byte) 0);
            }
            int samples = bytes / (2 * settings.getNumChannels());
            mRenderClock.await(samples, settings.getSampleRate());
            return samples;
        }
    }

    private static class RealTimeClock {
        private static final long MAX_LAG_NANOS = 200000000L;
        private long mNextNanos;

        synchronized void await(int samples, int sampleRate) {
            long now = System.nanoTime();
            if (mNextNanos == 0 || now - mNextNanos > MAX_LAG_NANOS) {
                mNextNanos = now;
            }
            mNextNanos += samples * 1000000000L / Math.max(sampleRate, 1);
            long waitMillis = (mNextNanos - now) / 1000000L;
            if (waitMillis > 0) {
                try {
                    Thread.sleep(waitMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private final AudioBus mAudioBus = new AudioBus();

    public AudioBus getAudioBus() {
        return mAudioBus;
    }

    public abstract boolean initCapturer();

    public abstract boolean startCapturer();

    public abstract boolean stopCapturer();

    public abstract boolean destroyCapturer();

    public abstract boolean initRenderer();

    public abstract boolean startRenderer();

    public abstract boolean stopRenderer();

    public abstract boolean destroyRenderer();

    public abstract int getEstimatedCaptureDelay();

    public abstract int getEstimatedRenderDelay();

    public abstract AudioSettings getCaptureSettings();

    public abstract AudioSettings getRenderSettings();

    public abstract void onPause();

    public abstract void onResume();
}
