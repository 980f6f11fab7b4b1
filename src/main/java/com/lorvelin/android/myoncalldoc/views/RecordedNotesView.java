/*
 * Records a voice note through the shared RecordingService, plays it back and uploads it, or plays
 * an audio URL that already exists through its own MediaPlayer. mCurrentState picks the backend:
 * HAS_AUDIO_STATE sends play, pause, stop and seek to the MediaPlayer for mAudioURL, and every
 * other state sends them to RecordingService. setState switches between a record panel and a
 * playback panel by giving one of them zero height. Two java.util.Timers post through Handlers to
 * the UI thread: one counts recording seconds and the other refreshes the play position twice a
 * second. stopRecording shows the dialog passed to setProgressDialog.
 */
package com.lorvelin.android.myoncalldoc.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.services.RecordingService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class RecordedNotesView extends LinearLayout {


	/**
	 * Joining the Class object with "" uses its toString, so the tag reads "class
	 * com.lorvelin.android.myoncalldoc.views.RecordedNotesView".
	 */
	private static final String 			TAG 								= RecordedNotesView.class + "";

	private boolean 						mIsRecording;
	private boolean 						mIsMediaPlayerStarted;
	private boolean 						mIsPlayingTimerLaunched;
	/**
	 * Set when stopping a recording throws. The next record tap then clears it after a delay
	 * instead of recording.
	 */
	private boolean 						mFromException;
	/**
	 * The lock is static, so all instances of this view share it.
	 */
	private static final Object 			mFromExceptionLock 					= new Object();
	/**
	 * After a successful stop this turns false, and record taps are then ignored until it is set
	 * back to true. In the shown code only a failed stop resets it.
	 */
	public boolean 							canRecordAnother 					= true;


	/**
	 * Holds one of the four constants below. Only EMPTY_STATE and HAS_AUDIO_STATE are tested by
	 * name. Every other value counts as local-recording playback.
	 */
	private int 							mCurrentState;

	private static final int 				EMPTY_STATE 						= 0;
	private static final int 				HAS_AUDIO_STATE 					= 1;
	private static final int 				RECORDED_NOT_SAVE_STATE 			= 2;
	private static final int 				RECORDED_SAVED_STATE 				= 3;


	/**
	 * Whole seconds counted by the recording timer.
	 */
	private int 							mRecordedTime;
	private String							mCallHistoryId;
	private String							mAudioURL;

	/* Fields for only existing audio state */
	private Timer 							mPlayingTimer;
	private MediaPlayer 					mMediaPlayer;
	private TextView 						mPlayingTimerField;
	private SeekBar 						mSeekBar;
	private LinearLayout 					mHasAudioFields;

	/* Fields for only recording audio state */
	private Timer 							mRecordedTimer;
	private TextView 						mRecordTimerField;
	private RecordingService 				mRecordingService 					= RecordingService.getInstance();
	private LinearLayout 					mNoAudioFields;


	private ProgressDialog 					mProgressDialog;

	private TextView 						mRerecordButton;
	private Button 							mRecordButton;
	private Button 							mPlayButton;
	private Button 							mPauseButton;

	/**
	 * The context must be an Activity, since it is cast for RecordingService.init. That init call
	 * is skipped in the layout editor.
	 */
	public RecordedNotesView(final Context context, AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater mInflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);

		mInflater.inflate(R.layout.recorded_notes, this, true);

		mCurrentState = EMPTY_STATE;

		getViewFromLayout();

		if ( !isInEditMode() ){
			mRecordingService.init((Activity) context);
		}
	}


	/**
	 * Clearing the started flag makes the next play tap build a new MediaPlayer for this URL
	 * instead of resuming the old one.
	 */
	public void setAudioURL(String url){
		this.mAudioURL = url;
		setState(HAS_AUDIO_STATE);

		this.mIsMediaPlayerStarted = false;
	}

	public void setCallHistoryId(String callHistoryId){
		this.mCallHistoryId = callHistoryId;
	}


	/**
	 * Stops playback and cancels both timers. A recording in progress is not stopped here.
	 */
	public void stopAll(){
		stopAudio();
		stopPlayingTimer();
		stopRecordingTimer();
	}


	/**
	 * Layout changes only when leaving or entering EMPTY_STATE. For example, EMPTY to
	 * RECORDED_NOT_SAVE collapses the record panel, expands the playback panel and refreshes the
	 * position text. Moves between non-empty states only store the new value.
	 */
	private void setState(int state){
		if (mCurrentState == EMPTY_STATE && mCurrentState != state) {

			mNoAudioFields.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					0));

			mHasAudioFields.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

            setPlayingTimerText();
		}

		if (state == EMPTY_STATE && mCurrentState != state) {
			mNoAudioFields.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			mHasAudioFields.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					0));
		}

		mCurrentState = state;
	}


	private void getViewFromLayout() {
		mNoAudioFields  = (LinearLayout) findViewById(R.id.noAudioFields);
		mHasAudioFields = (LinearLayout) findViewById(R.id.hasAudioFields);

		mRecordButton     = (Button)   findViewById(R.id.recordButton);
		mPlayButton       = (Button)   findViewById(R.id.playButton);
		mPauseButton      = (Button)   findViewById(R.id.pauseButton);

		mRerecordButton   = (TextView) findViewById(R.id.rerecordButton);
		mRecordTimerField = (TextView) findViewById(R.id.recordTimer);
		mPlayingTimerField= (TextView) findViewById(R.id.playerTimer);

		mPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playPauseAudio();
			}
		});

		mPauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playPauseAudio();
			}
		});

		// Resets the playback UI and returns to EMPTY_STATE, so the record panel shows again.
		mRerecordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAudio();
				stopPlayingTimer();
				mPlayingTimerField.setText(getResources().getText(R.string.zero_time));
				mRecordTimerField.setText("");
				mSeekBar.setProgress(0);
				setState(EMPTY_STATE);

				mPauseButton.setVisibility(View.GONE);
				mPlayButton.setVisibility(View.VISIBLE);
			}
		});

		mRecordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button toggles recording: a tap while recording stops it, otherwise it
				// starts one.
				if (canRecordAnother) {
					if (mIsRecording) {
						stopRecording();
					}
					else {
						synchronized (mFromExceptionLock) {
							// After a failed stop, this tap starts nothing. It clears the flag
							// 1000 ms later, so the first tap after that starts recording.
							if (mFromException) {
								Handler h = new Handler();
								h.postDelayed(new Runnable() {
									@Override
									public void run() {
										mFromException = false;
									}
								}, 1000);
							}
							else {
								startRecording();
							}
						}
					}
				}
			}
		});


		mSeekBar = (SeekBar) findViewById(R.id.playerSeekBar);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user seek. Progress set by the playing timer comes with
				// fromUser false, so it does not seek back into the player.
				if (mMediaPlayer != null && fromUser) {
					mMediaPlayer.seekTo(progress);
				}
				else if (fromUser) {
					mRecordingService.seekTo(progress);
				}
			}
		});
	}


	private void playPauseAudio() {

		// In HAS_AUDIO_STATE with no URL there is nothing to play, so the tap is ignored.
		if (mCurrentState == HAS_AUDIO_STATE && (mAudioURL == null || mAudioURL.equals(""))) {
			return;
		}

		// While playing, a tap pauses and returns. Keeping the started flag true makes the next
		// tap resume instead of rebuilding the player.
		if (mCurrentState == HAS_AUDIO_STATE) {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				mIsMediaPlayerStarted = true;
				setPlayState(false);
				return;
			}
		}
		else {
			if (mRecordingService.isPlaying()) {
				mRecordingService.pausePlaying();
				setPlayState(false);
				return;
			}
		}

		try {
			if (mCurrentState == HAS_AUDIO_STATE) {
				// A new player prepares asynchronously. The pause button stays disabled until
				// onPrepared starts playback and sets the seek bar maximum to the duration in
				// milliseconds.
				if (!mIsMediaPlayerStarted) {
					// A player kept paused for an earlier URL is released before it is replaced.
					if (mMediaPlayer != null) {
						mMediaPlayer.release();
					}
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mMediaPlayer.setDataSource(mAudioURL);

					mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.start();
							mPauseButton.setEnabled(true);
							mSeekBar.setMax(mMediaPlayer.getDuration());
						}
					});
					mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
							return false;
						}
					});
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							setPlayState(false);
							stopPlayingTimer();
							mSeekBar.setProgress(0);
						}
					});

					mMediaPlayer.prepareAsync();
					mPauseButton.setEnabled(false);
					mIsMediaPlayerStarted = true;
				} else {
					// Resumes the paused player at the seek bar's current progress.
					mMediaPlayer.start();
					mMediaPlayer.seekTo(mSeekBar.getProgress());
				}
			} else {
				// Playback of a local recording goes through RecordingService, starting from the
				// seek bar position. The seek bar range is taken from that service's duration.
				mRecordingService.startPlaying();
				mRecordingService.seekTo(mSeekBar.getProgress());
				mRecordingService.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						setPlayState(false);
						stopPlayingTimer();
						mSeekBar.setProgress(0);
					}
				});
				mSeekBar.setMax(mRecordingService.getDuration());
			}

			setPlayState(true);
			// The flag keeps a second timer from being created while one runs. stopPlayingTimer
			// clears it.
			if (!mIsPlayingTimerLaunched) {
				createPlayingTimer();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
	}


	private void stopAudio(){

		//Stop player if MediaPlayer is playing
		if(mCurrentState == HAS_AUDIO_STATE){
			// The player is stopped and released only while it is playing. A paused player and its
			// started flag stay as they are.
			if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
				mIsMediaPlayerStarted = false;
			}
		}

		//Stop player if in recording state
		else{
			mRecordingService.stopPlaying();
		}
	}


	private void setPlayState(boolean isPlaying){
		if(!isPlaying){
			mPlayButton.setVisibility(View.VISIBLE);
			mPauseButton.setVisibility(View.GONE);
		}else{
			mPlayButton.setVisibility(View.GONE);
			mPauseButton.setVisibility(View.VISIBLE);
		}
	}


	private void startRecording(){
		Log.d(TAG, "Started to record");

		mRecordTimerField.setVisibility(View.VISIBLE);

		mRecordingService.startRecording();

		mRecordButton.setBackgroundResource(R.drawable.record_button_on_default);
		createRecordingTimer();

		mIsRecording = true;
	}


	/**
	 * The Handler is created on the calling UI thread, so the count and text update run there and
	 * not on the Timer thread. The first tick comes after 1000 ms and then every second. After 75
	 * ticks the field reads 01:15.
	 */
	private void createRecordingTimer() {
		final Handler mHandler = new Handler();
		mRecordedTimer = new Timer(false);
		mRecordedTime = 0;
		setRecordTimerText();
		TimerTask doAsyncTask = new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mRecordedTime ++;
						setRecordTimerText();
					}
				});
			}
		};
		mRecordedTimer.schedule(doAsyncTask, 1000, 1000);
	}


	/**
	 * Refreshes the position text and the seek bar every 500 ms until stopPlayingTimer cancels it.
	 */
	private void createPlayingTimer() {
		mIsPlayingTimerLaunched = true;
		final Handler mHandler = new Handler();
		mPlayingTimer = new Timer(false);
		setPlayingTimerText();
		TimerTask doAsyncTask = new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						setPlayingTimerText();
					}
				});
			}
		};
		mPlayingTimer.schedule(doAsyncTask, 500, 500);
	}


	private void setRecordTimerText() {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
		sdf.setTimeZone(tz);
		// Seconds become milliseconds and are formatted in UTC, so no time zone offset is added.
		// For example, 75 gives "01:15". Hours are not shown, so the display wraps after 59:59.
		String time = sdf.format(new Date(mRecordedTime*1000));
		mRecordTimerField.setText(time);
	}

	/**
	 * Reads the position in milliseconds from the MediaPlayer when one exists, otherwise from
	 * RecordingService. For example, 83500 shows "01:23" and sets progress to 83500, on the same
	 * scale as the maximum taken from getDuration.
	 */
	private void setPlayingTimerText() {
		int position;

		if(mMediaPlayer != null){
			position = mMediaPlayer.getCurrentPosition();
		}else{
			position = mRecordingService.getCurrentPosition();
		}

		TimeZone tz = TimeZone.getTimeZone("UTC");
		SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
		sdf.setTimeZone(tz);
		String time = sdf.format(new Date(position));
		mPlayingTimerField.setText(time);
		mSeekBar.setProgress(position);
	}



	/**
	 * Null checks make repeated calls harmless. The counter and its text reset only when a timer
	 * existed.
	 */
	private void stopRecordingTimer() {
		if (mRecordedTimer != null) {
			mRecordedTimer.cancel();
			mRecordedTimer.purge();

			mRecordedTimer = null;
			mRecordedTime = 0;
			mRecordTimerField.setText("");
		}
	}

	/**
	 * Clearing the launched flag lets the next play tap create a new timer.
	 */
	private void stopPlayingTimer() {
		if(mPlayingTimer != null){
			mPlayingTimer.cancel();
			mPlayingTimer.purge();

			mPlayingTimer = null;
			mIsPlayingTimerLaunched = false;
		}
	}


	/**
	 * On success the view moves to the playback panel, shows the progress dialog and starts the
	 * upload tagged with mCallHistoryId, leaving canRecordAnother false. On a RuntimeException it
	 * releases the recorder, returns to EMPTY_STATE and allows recording again.
	 */
	private void stopRecording(){
		Log.d(TAG, "Actually stopping to record");
		canRecordAnother = false;

		try{
			mRecordingService.stopRecording();
			setState(RECORDED_NOT_SAVE_STATE);
			mProgressDialog.show();

			mRecordingService.uploadToServer((Activity) getContext(), this.mCallHistoryId);
			stopPlayingTimer();
			mPlayingTimerField.setText(getResources().getText(R.string.zero_time));
			mSeekBar.setProgress(0);

		}
		catch (RuntimeException e) {
			synchronized(mFromExceptionLock) {
				mFromException = true;
			}

			Log.d(TAG, "Got stopRecording RuntimeException");
			mRecordingService.releaseRecorder();
			mRecordTimerField.setVisibility(View.INVISIBLE);
			setState(EMPTY_STATE);
			canRecordAnother = true;
		}
		finally {
			// Runs on both paths, so the record timer stops and the button leaves its recording
			// look either way.
			stopRecordingTimer();
			mRecordButton.setBackgroundResource(R.drawable.record_button_background);
			mIsRecording = false;
		}
	}


	public void setProgressDialog(ProgressDialog pd) {
		mProgressDialog = pd;
	}

}
