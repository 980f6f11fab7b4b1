/*
 * Stand-in for the Facebook Android SDK (com.facebook), used because the sign-in service behind the
 * SDK is not rebuilt here: the states of a sign-in Session. Only the members the app calls.
 */
package com.facebook;

public enum SessionState {
    CREATED,
    OPENING,
    OPENED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
