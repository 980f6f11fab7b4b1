/*
 * Shows an incoming call from a patient while playing a looping ringtone, and lets the provider
 * accept or reject it. onCreate parses the call from the JSON string in the EXTRA_MESSAGE extra
 * via CallsData.addCallFromJSON, starts the ringtone, subscribes to SocketService and fills in the
 * patient's photo, name and reason. Accepting stores the call in CallsData.current and opens
 * CallActivity; rejecting sends a reject through the socket; socket events can also close the
 * screen. The socket observer stays registered from onCreate until onDestroy, and accept, reject,
 * the back key and socket-driven closes each stop the ringtone first.
 */
package com.lorvelin.android.myoncalldoc.activities.provider;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.activities.BaseToolbarActivity;
import com.lorvelin.android.myoncalldoc.activities.CallActivity;
import com.lorvelin.android.myoncalldoc.interfaces.Event;
import com.lorvelin.android.myoncalldoc.interfaces.IObserver;
import com.lorvelin.android.myoncalldoc.model.data.CallsData;
import com.lorvelin.android.myoncalldoc.model.events.SocketEvent;
import com.lorvelin.android.myoncalldoc.model.vo.CallVO;
import com.lorvelin.android.myoncalldoc.services.SocketService;
import com.lorvelin.android.myoncalldoc.services.WebService;

public class IncomingCallActivity extends BaseToolbarActivity
        implements IObserver {

    private static final String TAG = "" + IncomingCallActivity.class;
    public final static String EXTRA_MESSAGE = "com.lorvelin.android.myoncalldoc.activities.provider."
            + "IncomingCallActivity.EXTRA_MESSAGE";
    private MediaPlayer mMediaPlayer;
    private CallVO mCall;
    private WebService mWebService = WebService.getInstance();
    private SocketService mSocketService = SocketService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looping keeps the ring going until stopAudio releases the player.
        mMediaPlayer = MediaPlayer.create(this, R.raw.ring);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });

        Intent intent = getIntent();
        String notificationMessage = intent.getStringExtra(EXTRA_MESSAGE);
        // The parsed call is also added to CallsData, not only kept in this field.
        mCall = CallsData.addCallFromJSON(notificationMessage);

        mSocketService.registerObserver(this);

        fillViewWithData();
    }

    /**
     * Replaces the base class's prepareToolbar, so this screen does no toolbar preparation of its
     * own.
     */
    @Override
    protected void prepareToolbar() {
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_incoming_call;
    }

    @Override
    public void onBackPressed() {
        stopAudio();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result = false;
        switch (id) {
        // The settings item is consumed but triggers nothing here.
        case R.id.action_settings:
            result = true;
            break;
        case android.R.id.home:
            super.onBackPressed();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void acceptCall(View view) {
        // CallActivity is started without extras, so the accepted call reaches it through the
        // static CallsData.current, which must be set before the start.
        CallsData.current = mCall;
        stopAudio();

        Intent intent = new Intent(this, CallActivity.class);
        startActivity(intent);


        // Finishing removes this screen from the back stack, so returning from the call does not
        // show the ringing screen again.
        this.finish();
    }

    /**
     * Stops and releases the player, then nulls it, so repeated calls from the several exit paths
     * do nothing after the first.
     */
    private void stopAudio()
    {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void rejectCall(View view) {
        stopAudio();
        // The reject carries the provider and patient ids from the parsed call and is sent before
        // the screen closes.
        mSocketService.rejectCall(mCall.providerId, mCall.patientId);
        super.onBackPressed();
    }

    private void fillViewWithData() {
        // The photo is loaded only when a URL is present; otherwise the layout's own image stays.
        if (!TextUtils.isEmpty(mCall.patientPhoto)) {
            Log.d(TAG, "Filling avatar view with url: " + mCall.patientPhoto);
            ImageView avatarView = (ImageView) findViewById(R.id.avatarView);
            mWebService.loadImageToImageView(this, mCall.patientPhoto, avatarView);
        }

        TextView fullNameField = (TextView) findViewById(R.id.fullNameField);
        fullNameField.setText(mCall.patientName);

        Log.d(TAG, "mCall appointment reason: " + mCall.appointmentReason);
        if (mCall.appointmentReason != null) {
            TextView reasonField = (TextView) findViewById(R.id.reasonField);
            reasonField.setText(mCall.appointmentReason);
        }
    }

    @Override
    protected void onDestroy() {
        mSocketService.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void handleEvent(Event event) {
        if (event instanceof SocketEvent) {
            SocketEvent socketEvent = (SocketEvent)event;
            // "closeCall" closes the screen only when inCallWith reports true for this patient,
            // while "incomingCallsUpdate" closes it only when inCallWith reports false.
            if(socketEvent.code.equals("closeCall")){
                if(mSocketService.inCallWith(mCall.patientId)){
                    stopAudio();
                    this.finish();
                }
            }else if(socketEvent.code.equals("incomingCallsUpdate")){
                if(!mSocketService.inCallWith(mCall.patientId)){
                    stopAudio();
                    this.finish();
                }
            }

        }
    }
}
