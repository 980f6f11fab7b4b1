/*
 * Fills the navigation drawer list with an icon, a title and an optional counter for each entry,
 * and tracks one selected position. Selection is shown by enabling only the selected row.
 * setSelected moves the selection and asks for both the old and new rows to be redrawn.
 * updateIncomingCalls writes a count into a fixed entry and redraws it.
 */
package com.lorvelin.android.myoncalldoc.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.model.vo.DrawerItemVO;

import java.util.List;

public class DrawerMenuAdapter extends AbstractDataAdapter<DrawerItemVO, DrawerMenuAdapter.DrawerItemHolder> {

    private static final String TAG = "" + DrawerMenuAdapter.class;

    /**
     * Starts at 0, so the first entry counts as selected until setSelected is called.
     */
    private int mCurrentSelected;

    public DrawerMenuAdapter(Context context, List<DrawerItemVO> data) {
        super(context, data);
    }

    static class DrawerItemHolder extends RecyclerView.ViewHolder {
        private final View row;
        private final ImageView icon;
        private final TextView title;
        private final TextView counter;

        public DrawerItemHolder(View itemView) {
            super(itemView);
            row = itemView;
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            counter = (TextView) itemView.findViewById(R.id.counter);
        }
    }

    @Override
    public DrawerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.drawer_list_item, parent, false);
        return new DrawerItemHolder(v);
    }

    @Override
    public void onBindViewHolder(DrawerItemHolder drawerItemHolder, int i) {
        DrawerItemVO drawerItem = mData.get(i);

        drawerItemHolder.row.setEnabled(i == mCurrentSelected);

        drawerItemHolder.icon.setImageResource(drawerItem.getIcon());

        drawerItemHolder.title.setText(drawerItem.getTitle());

        // A count of zero or below hides the counter. The text is still set, so it is already
        // current when the counter is shown.
        drawerItemHolder.counter.setVisibility(drawerItem.numberOfCalls <= 0 ? View.GONE : View.VISIBLE);
        drawerItemHolder.counter.setText(drawerItem.numberOfCalls + "");
    }

    public void setSelected(int currentPosition) {
        int lastSelected = mCurrentSelected;

        mCurrentSelected = currentPosition;

        // Both rows are rebound, the old one to become disabled and the new one to become enabled.
        // If the two positions are equal, the same row is refreshed twice.
        notifyItemChanged(lastSelected);
        notifyItemChanged(mCurrentSelected);
    }

    public void updateIncomingCalls(int size) {
        // Always targets position 3, so the list must hold at least four entries or get throws
        // IndexOutOfBoundsException.
        mData.get(3).numberOfCalls = size;
        notifyItemChanged(3);
    }
}
