/*
 * Stand-in for the Facebook Android SDK (com.facebook), which cannot be had here: the answer to a
 * Request. Only the members the app calls.
 */
package com.facebook;

public class Response {

    private final String mError;

    Response(String error) {
        mError = error;
    }

    @Override
    public String toString() {
        return mError == null ? "Response: ok" : "Response: " + mError;
    }
}
