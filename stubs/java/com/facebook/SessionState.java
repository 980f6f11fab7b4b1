/*
 * Stand-in for the Facebook Android SDK (com.facebook), which cannot be had here: the states of a
 * sign-in Session. Only the members the app calls.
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
