/*
 * Records one audio note from the microphone to a single fixed file, plays that file back and
 * uploads it, all through one lazily created shared instance. init must run first because it sets
 * the path that startRecording, startPlaying and uploadToServer all use, and each new recording
 * overwrites the previous one. Recorder and player are created on start and released on stop.
 * While no player exists, the playback accessors return 0 or false, or do nothing.
 */
package com.lorvelin.android.myoncalldoc.services;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.lorvelin.android.myoncalldoc.model.vo.UserVO;

import java.io.File;
import java.io.IOException;

public class RecordingService {
    private static volatile RecordingService sInstance;

    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    private String mFileName;

    public static RecordingService getInstance() {
        if (sInstance == null) {
            synchronized (WebService.class) {
                if (sInstance == null) {
                    sInstance = new RecordingService();
                }
            }
        }
        return sInstance;
    }

    public void init(Activity activity) {
        // Notes live under the app's external files directory, and mkdirs also creates any missing
        // parent folders.
        String path = activity.getExternalFilesDir(null).getAbsolutePath() + "/notes/";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        mFileName = path + "temp_note_record.mp4";
    }

    public void startPlaying() {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            // prepare is synchronous, so start can follow at once; an IOException such as a
            // missing file leaves mPlayer allocated but not playing.
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        if (mPlayer != null) {
            mPlayer.setOnCompletionListener(completionListener);
        }
    }

    public int getDuration() {
        if (mPlayer != null) {
            return mPlayer.getDuration();
        }

        return 0;
    }

    public void seekTo(int seek) {
        if (mPlayer != null) {
            mPlayer.seekTo(seek);
        }
    }

    public int getCurrentPosition() {
        if (mPlayer != null) {
            return mPlayer.getCurrentPosition();
        }

        return 0;
    }

    public void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void pausePlaying() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    public boolean isPlaying() {
        if (mPlayer == null) {
            return false;
        }

        return mPlayer.isPlaying();
    }

    public void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder needs this order: audio source, then output format, then output file and
        // encoder, then prepare and start.
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mRecorder.start();
    }

    public void stopRecording() {
        // stop is only valid after startRecording. releaseRecorder then nulls the field, so the
        // next start builds a fresh recorder.
        mRecorder.stop();
        releaseRecorder();
    }

    public void releaseRecorder() {
        mRecorder.release();
        mRecorder = null;
    }

    public void uploadToServer(Activity activity, String callId) {
        try {
            File audio = new File(mFileName);
            // Uploads whatever file the last recording left at mFileName, authenticated with the
            // current user's token; any exception is only printed.
            WebService.getInstance().uploadAudioNotes(activity, audio, callId, UserVO.getMe(activity).getToken(activity));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
