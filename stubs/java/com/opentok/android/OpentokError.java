/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), which cannot be had here: an error
 * reported to a session or publisher listener. Only the members the app calls.
 */
package com.opentok.android;

public class OpentokError {

    private final String mMessage;

    OpentokError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "OpentokError: " + mMessage;
    }
}
