/*
 * A started, unbound service. onStartCommand creates and starts a single MediaPlayer, the
 * completion listener stops the service, and onDestroy stops and releases the player.
 */
package com.lorvelin.android.myoncalldoc.fragments.utils;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.lorvelin.android.myoncalldoc.R;

/**
 * Plays the welcome jingle once when the app starts, then stops itself. SplashScreenActivity
 * starts it unless the user switched the jingle off in Settings.
 */
public class HelloAudioService extends Service {

    private MediaPlayer mMediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while the player exists neither restarts nor overlaps the sound.
        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer.create(this, R.raw.jingle);
            if (mMediaPlayer == null) {
                // MediaPlayer.create returns null if the resource cannot be prepared; the service
                // then ends without sound.
                stopSelf();
                return START_NOT_STICKY;
            }
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopSelf();
                }
            });
            mMediaPlayer.start();
        }
        // START_NOT_STICKY keeps the jingle from replaying if the system kills the process and
        // restarts the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            // Release frees the player's native resources; clearing the field means a later
            // onDestroy does nothing.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }
}
