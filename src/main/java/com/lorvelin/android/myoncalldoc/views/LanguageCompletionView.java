/*
 * Token-entry text field for languages: each token is a String drawn as an inflated language_token
 * view, and text typed without picking a suggestion becomes a token as it is.
 */
package com.lorvelin.android.myoncalldoc.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.tokenautocomplete.TokenCompleteTextView;

public class LanguageCompletionView extends TokenCompleteTextView {

    public LanguageCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object object) {
        String language = (String) object;

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only so the layout parameters resolve; attachToRoot is false, so
        // the library places the view itself.
        LinearLayout view = (LinearLayout) l.inflate(R.layout.language_token, (ViewGroup) getParent(),
                false);
        ((TextView) view.findViewById(R.id.name)).setText(language);
        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        return completionText;
    }
}
