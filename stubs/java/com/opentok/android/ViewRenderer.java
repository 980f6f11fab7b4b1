/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), which cannot be had here: the
 * renderer the stand-in gives every publisher and subscriber. The stand-in carries no media, so
 * its view is a plain View with a solid dark background.
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

class ViewRenderer extends BaseVideoRenderer {

    private static final int BACKGROUND_COLOR = 0xFF202020;

    private final View mView;
    private final Map<String, String> mStyles = new HashMap<String, String>();

    ViewRenderer(Context context) {
        mView = new View(context);
        mView.setBackgroundColor(BACKGROUND_COLOR);
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void setStyle(String key, String value) {
        mStyles.put(key, value);
    }
}
