/*
 * Moves audio between the device and the call SDK's audio bus: one daemon thread pushes microphone
 * chunks into the bus, and another pulls chunks from it and writes them to the track. Each side
 * goes through init, start, stop and destroy. init builds the AudioRecord or AudioTrack; start
 * launches the thread; stop clears a volatile flag and joins the thread before stopping the
 * platform object; destroy stops and then releases it. A repeated init or start on a side that is
 * already built or running returns true and does nothing.
 */
package com.lorvelin.android.myoncalldoc.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.opentok.android.BaseAudioDevice;

import java.nio.ByteBuffer;

/**
 * Audio device of the call: records the microphone with AudioRecord and plays the other side on
 * STREAM_MUSIC through the speaker with AudioTrack, 16-bit mono PCM in 10 ms chunks, each on its
 * own thread.
 */
public class CustomAudioDevice extends BaseAudioDevice {

    /**
     * Holds the string form of the class object, which is "class " followed by the full class
     * name.
     */
    private static final String TAG = "" + CustomAudioDevice.class;
    private static final int SAMPLING_RATE = 44100;
    private static final int NUM_CHANNELS = 1;
    private static final int BYTES_PER_SAMPLE = 2 * NUM_CHANNELS;
    private static final int CHUNK_MS = 10;
    /**
     * 44100 × 10 / 1000 = 441 samples, so one chunk is 441 × 2 = 882 bytes.
     */
    private static final int SAMPLES_PER_CHUNK = SAMPLING_RATE * CHUNK_MS / 1000;

    /**
     * Keeps the application context, so an activity passed in is not held by the device.
     */
    private final Context mContext;
    private final AudioManager mAudioManager;
    private final AudioSettings mCaptureSettings = new AudioSettings(SAMPLING_RATE, NUM_CHANNELS);
    private final AudioSettings mRenderSettings = new AudioSettings(SAMPLING_RATE, NUM_CHANNELS);

    private AudioRecord mAudioRecord;
    private AudioTrack mAudioTrack;
    private int mCaptureBufferSize;
    private int mRenderBufferSize;
    private Thread mCaptureThread;
    private Thread mRenderThread;
    /**
     * These flags are written by the caller's thread and read by the loop threads. Clearing one
     * ends its loop after the current chunk.
     */
    private volatile boolean mIsCapturing;
    private volatile boolean mIsRendering;
    /**
     * Speakerphone state from before startRenderer turned it on; stopRenderer puts it back.
     */
    private boolean mSpeakerphoneWasOn;

    public CustomAudioDevice(Context context) {
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean initCapturer() {
        // Already built, so the existing recorder is kept.
        if (mAudioRecord != null) {
            return true;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A non-positive value is an error code from getMinBufferSize, meaning this rate and
        // format cannot be recorded.
        if (minBufferSize <= 0) {
            Log.e(TAG, "No recording buffer size for " + SAMPLING_RATE + " Hz mono: " + minBufferSize);
            return false;
        }
        // Takes at least two chunks (2 × 441 × 2 = 1764 bytes), or the platform minimum when that
        // is larger.
        mCaptureBufferSize = Math.max(minBufferSize, 2 * SAMPLES_PER_CHUNK * BYTES_PER_SAMPLE);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLING_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mCaptureBufferSize);
        // A recorder that failed is released and the field cleared. The next initCapturer can then
        // try again, and startCapturer returns false meanwhile.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord could not be initialised");
            mAudioRecord.release();
            mAudioRecord = null;
            return false;
        }
        return true;
    }

    @Override
    public boolean startCapturer() {
        // initCapturer must have succeeded first.
        if (mAudioRecord == null) {
            return false;
        }
        if (mIsCapturing) {
            return true;
        }
        mAudioRecord.startRecording();
        // On failure mIsCapturing stays false, so no thread starts and stopCapturer returns at
        // once.
        if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Log.e(TAG, "AudioRecord did not start recording");
            return false;
        }
        mIsCapturing = true;
        mCaptureThread = new Thread(mCaptureLoop, "CallAudioCapture");
        mCaptureThread.setDaemon(true);
        mCaptureThread.start();
        return true;
    }

    @Override
    public boolean stopCapturer() {
        if (!mIsCapturing) {
            return true;
        }
        mIsCapturing = false;
        // The join comes before stop(), so the loop has left its last read before the recorder
        // stops.
        join(mCaptureThread);
        mCaptureThread = null;
        mAudioRecord.stop();
        return true;
    }

    @Override
    public boolean destroyCapturer() {
        // Stopping first ends the capture thread before the recorder it reads from is released.
        stopCapturer();
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        return true;
    }

    @Override
    public boolean initRenderer() {
        if (mAudioTrack != null) {
            return true;
        }
        int minBufferSize = AudioTrack.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            Log.e(TAG, "No playback buffer size for " + SAMPLING_RATE + " Hz mono: " + minBufferSize);
            return false;
        }
        // The same two-chunk floor as the recorder, at least 1764 bytes.
        mRenderBufferSize = Math.max(minBufferSize, 2 * SAMPLES_PER_CHUNK * BYTES_PER_SAMPLE);
        // STREAM_MUSIC, so the volume keys (CallActivity sets that stream) control the call.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLING_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, mRenderBufferSize, AudioTrack.MODE_STREAM);
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "AudioTrack could not be initialised");
            mAudioTrack.release();
            mAudioTrack = null;
            return false;
        }
        return true;
    }

    @Override
    public boolean startRenderer() {
        if (mAudioTrack == null) {
            return false;
        }
        if (mIsRendering) {
            return true;
        }
        // The other side is heard through the speaker, not the earpiece.
        mSpeakerphoneWasOn = mAudioManager.isSpeakerphoneOn();
        mAudioManager.setSpeakerphoneOn(true);
        mAudioTrack.play();
        mIsRendering = true;
        mRenderThread = new Thread(mRenderLoop, "CallAudioRender");
        mRenderThread.setDaemon(true);
        mRenderThread.start();
        return true;
    }

    @Override
    public boolean stopRenderer() {
        if (!mIsRendering) {
            return true;
        }
        mIsRendering = false;
        // Joined before stop and flush, so no write is running. flush drops the samples still
        // queued, and then the speakerphone returns to its earlier state.
        join(mRenderThread);
        mRenderThread = null;
        mAudioTrack.stop();
        mAudioTrack.flush();
        mAudioManager.setSpeakerphoneOn(mSpeakerphoneWasOn);
        return true;
    }

    @Override
    public boolean destroyRenderer() {
        // Ends the render thread and restores the speakerphone before the track is released.
        stopRenderer();
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        return true;
    }

    /** Milliseconds of audio the recording buffer holds. */
    @Override
    public int getEstimatedCaptureDelay() {
        // Integer milliseconds. With the 1764-byte floor: 1764 / 2 = 882 samples, and 882 × 1000 /
        // 44100 = 20 ms. Before initCapturer sets the size, the result is 0.
        return mCaptureBufferSize / BYTES_PER_SAMPLE * 1000 / SAMPLING_RATE;
    }

    /** Milliseconds of audio the playback buffer holds. */
    @Override
    public int getEstimatedRenderDelay() {
        return mRenderBufferSize / BYTES_PER_SAMPLE * 1000 / SAMPLING_RATE;
    }

    @Override
    public AudioSettings getCaptureSettings() {
        return mCaptureSettings;
    }

    @Override
    public AudioSettings getRenderSettings() {
        return mRenderSettings;
    }

    /**
     * The call stays audible while the call screen is paused, so nothing stops here.
     */
    @Override
    public void onPause() {
    }

    /**
     * Nothing needs restarting, as onPause stops nothing.
     */
    @Override
    public void onResume() {
    }

    private final Runnable mCaptureLoop = new Runnable() {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            byte[] chunk = new byte[SAMPLES_PER_CHUNK * BYTES_PER_SAMPLE];
            ByteBuffer buffer = ByteBuffer.allocateDirect(chunk.length);
            while (mIsCapturing) {
                int read = mAudioRecord.read(chunk, 0, chunk.length);
                // Zero or a negative error code ends the loop and its thread. The recorder stays
                // started until stopCapturer.
                if (read <= 0) {
                    Log.e(TAG, "AudioRecord read failed: " + read);
                    break;
                }
                buffer.clear();
                buffer.put(chunk, 0, read);
                // After flip the limit is the bytes read and the position is 0, so the bus gets
                // exactly this chunk. read / 2 is the sample count, 441 for a full chunk.
                buffer.flip();
                getAudioBus().writeCaptureData(buffer, read / BYTES_PER_SAMPLE);
            }
        }
    };

    private final Runnable mRenderLoop = new Runnable() {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            byte[] chunk = new byte[SAMPLES_PER_CHUNK * BYTES_PER_SAMPLE];
            ByteBuffer buffer = ByteBuffer.allocateDirect(chunk.length);
            while (mIsRendering) {
                buffer.clear();
                // Asks for up to 441 samples. The count returned, times 2, is the number of bytes
                // copied out and written to the track.
                int samples = getAudioBus().readRenderData(buffer, SAMPLES_PER_CHUNK);
                buffer.flip();
                int bytes = samples * BYTES_PER_SAMPLE;
                buffer.get(chunk, 0, bytes);
                int written = mAudioTrack.write(chunk, 0, bytes);
                // Only a negative result counts as an error; a short write goes on to the next
                // chunk.
                if (written < 0) {
                    Log.e(TAG, "AudioTrack write failed: " + written);
                    break;
                }
            }
        }
    };

    /**
     * Waits for a loop thread to end; null means no thread was started.
     */
    private static void join(Thread thread) {
        if (thread == null) {
            return;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
