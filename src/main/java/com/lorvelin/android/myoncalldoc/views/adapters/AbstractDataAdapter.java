/*
 * Base RecyclerView adapter that keeps a context, the WebService singleton and a list of
 * Parcelable items. Subclasses create and bind the view holders, while the item count and clearing
 * come from that list.
 */
package com.lorvelin.android.myoncalldoc.views.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;

import com.lorvelin.android.myoncalldoc.services.WebService;

import java.util.List;

public abstract class AbstractDataAdapter<S extends Parcelable, T extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<T> {

    protected Context mContext;
    protected WebService mWebService = WebService.getInstance();
    protected List<S> mData;

    public AbstractDataAdapter(Context context, List<S> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public List<S> getData() {
        return mData;
    }

    public void clearData() {
        // The size is read before clearing because the range notification needs the old count, and
        // an empty list sends no notification at all.
        int currentDataSize = getItemCount();
        if (currentDataSize > 0) {
            mData.clear();
            notifyItemRangeRemoved(0, currentDataSize);
        }
    }

}
