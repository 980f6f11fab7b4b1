/*
 * Stand-in for the Facebook Android SDK (com.facebook), used because the sign-in service behind the
 * SDK is not rebuilt here: the answer to a Request. Only the members the app calls.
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
