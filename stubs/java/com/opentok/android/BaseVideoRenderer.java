/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), which cannot be had here: the
 * renderer behind a publisher's or subscriber's view, with the style keys the app sets. Only the
 * members the app calls.
 */
package com.opentok.android;

import android.view.View;

public abstract class BaseVideoRenderer {

    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    public abstract View getView();

    public abstract void setStyle(String key, String value);
}
