/*
 * Spinner adapter that shows a prompt text in place of the first item until the drop-down is first
 * opened. The constructor saves the first item and overwrites it with the prompt. The first
 * getDropDownView call puts the saved item back, so the open list shows the real items. Both steps
 * change the caller's own list, which the ArrayAdapter displays directly.
 */
package com.lorvelin.android.myoncalldoc.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class TextViewCustomSpinnerAdapter<T> extends ArrayAdapter<String> {
    private List<String> mObjects;
    private String mFirstElement;
    private boolean mIsFirstTime;

    public TextViewCustomSpinnerAdapter(Context context, int textViewResourceId,
                                        List<String> objects,
                                        String defaultText) {
        super(context, textViewResourceId, objects);
        mObjects = objects;
        mIsFirstTime = true;
        setDefaultText(defaultText);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The restore runs only once. After it, item 0 is the real element again for both the open
        // list and the closed spinner.
        if(mIsFirstTime && mObjects.size() > 0) {
            mObjects.set(0, mFirstElement);
            mIsFirstTime = false;
        }
        return super.getDropDownView(position, convertView, parent);
    }

    public void setDefaultText(String defaultText) {
        // With an empty list this does nothing and mFirstElement stays null, which is why
        // getDropDownView also checks the size.
        if (mObjects.size() > 0) {
            mFirstElement = mObjects.get(0);
            mObjects.set(0, defaultText);
            notifyDataSetChanged();
        }
    }
}
