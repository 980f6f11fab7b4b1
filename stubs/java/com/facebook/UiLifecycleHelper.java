/*
 * Stand-in for the Facebook Android SDK (com.facebook), used because the sign-in service behind the
 * SDK is not rebuilt here: ties an activity's lifecycle to the active Session, so the activity's
 * callback hears the active session's state changes while the activity is resumed. Only the members
 * the app calls.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity mActivity;
    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        if (mCallback != null) {
            Session.addActiveSessionCallback(mCallback);
        }
    }

    public void onPause() {
        if (mCallback != null) {
            Session.removeActiveSessionCallback(mCallback);
        }
    }

    /** The stand-in opens no Facebook screen, so no result ever belongs to it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
