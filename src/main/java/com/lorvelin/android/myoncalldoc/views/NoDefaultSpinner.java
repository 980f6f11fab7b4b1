package com.lorvelin.android.myoncalldoc.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * A Spinner that starts with nothing selected and shows its prompt until the user picks an item.
 * Until then getSelectedItemPosition() is -1, getSelectedItem() is null and no
 * OnItemSelectedListener call is made. setSelection works as usual.
 */
public class NoDefaultSpinner extends Spinner {

    private static final String TAG = "" + NoDefaultSpinner.class;

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Spinner selects the first item of every new adapter. The adapter is wrapped so position -1
     * shows the prompt, and the selection is then put back to -1. AdapterView keeps the selection
     * setters package-private, so they are reached by reflection.
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter == null ? null : new PromptSpinnerAdapter(adapter));
        try {
            Method setNextSelected = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            setNextSelected.setAccessible(true);
            setNextSelected.invoke(this, -1);

            Method setSelected = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            setSelected.setAccessible(true);
            setSelected.invoke(this, -1);
        } catch (Exception e) {
            Log.e(TAG, "Could not clear the default selection", e);
        }
    }

    /**
     * Spinner sizes itself by the selected item's view; with nothing selected the prompt's view
     * gives the height instead.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        SpinnerAdapter adapter = getAdapter();
        if (getSelectedItemPosition() >= 0 || adapter == null || adapter.getCount() == 0
                || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            return;
        }

        View promptView = adapter.getView(-1, null, this);
        if (promptView.getLayoutParams() == null) {
            promptView.setLayoutParams(generateDefaultLayoutParams());
        }
        int width = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        promptView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = promptView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        if (height > getMeasuredHeight()) {
            setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
        }
    }

    /**
     * Passes everything to the wrapped adapter, except the view for position -1: the first item's
     * view with the spinner's prompt as its text.
     */
    private class PromptSpinnerAdapter implements SpinnerAdapter {

        private final SpinnerAdapter mAdapter;

        PromptSpinnerAdapter(SpinnerAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < 0) {
                View view = mAdapter.getView(0, null, parent);
                if (view instanceof TextView) {
                    ((TextView) view).setText(getPrompt());
                }
                return view;
            }
            return mAdapter.getView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return mAdapter.getDropDownView(position, convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
