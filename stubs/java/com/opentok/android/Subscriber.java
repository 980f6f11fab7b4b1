/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), which cannot be had here: the
 * subscriber the app creates for a received stream; see SubscriberKit. Only the members the app
 * calls.
 */
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {

    public Subscriber(Context context, Stream stream) {
        super(context, stream);
    }
}
