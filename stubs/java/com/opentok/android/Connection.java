/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), which cannot be had here: one
 * client's connection to a session. Only the members the app calls.
 */
package com.opentok.android;

public class Connection {

    private final String mConnectionId;

    Connection(String connectionId) {
        mConnectionId = connectionId;
    }

    @Override
    public String toString() {
        return "Connection " + mConnectionId;
    }
}
