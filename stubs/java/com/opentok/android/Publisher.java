/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), which cannot be had here: the
 * publisher the app creates with a name; see PublisherKit. Only the members the app calls.
 */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public Publisher(Context context, String name) {
        super(context, name);
    }
}
