package com.lorvelin.android.myoncalldoc.fragments.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorvelin.android.myoncalldoc.R;
import com.lorvelin.android.myoncalldoc.model.vo.DrawerItemVO;
import com.lorvelin.android.myoncalldoc.views.adapters.DrawerMenuAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation drawer of the main screens. It is declared in the activity layout
 * (R.id.fragment_navigation_drawer), and the activity fills it with setUp. A tap on a row is
 * reported to the FragmentDrawerListener and closes the drawer; the activity then marks the row
 * with setSelection.
 */
public class FragmentDrawer extends Fragment {

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }

    private RecyclerView mRecyclerView;
    private DrawerMenuAdapter mAdapter;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private FragmentDrawerListener mDrawerListener;

    public FragmentDrawer() {
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        mDrawerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mRecyclerView = (RecyclerView) layout.findViewById(R.id.drawerList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),
                new ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        if (mDrawerListener != null) {
                            mDrawerListener.onDrawerItemSelected(view, position);
                        }
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawer(GravityCompat.START);
                        }
                    }
                }));
        return layout;
    }

    /**
     * Fills the drawer with one row per title, with the icon at the same index, and connects the
     * activity's toolbar to the drawer through an ActionBarDrawerToggle.
     */
    public void setUp(DrawerLayout drawerLayout, String[] titles, TypedArray icons) {
        mDrawerLayout = drawerLayout;

        List<DrawerItemVO> items = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            items.add(new DrawerItemVO(titles[i], icons.getResourceId(i, -1)));
        }
        icons.recycle();

        mAdapter = new DrawerMenuAdapter(getActivity(), items);
        mRecyclerView.setAdapter(mAdapter);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    public void setSelection(int position) {
        mAdapter.setSelected(position);
    }

    /**
     * Shows the number of waiting calls on the incoming-calls row (provider drawer, index 3).
     */
    public void updateIncomingCalls(int count) {
        mAdapter.updateIncomingCalls(count);
    }

    private interface ClickListener {
        void onClick(View view, int position);
    }

    /**
     * The adapter has no click API, so taps are detected on the RecyclerView itself: a single tap
     * on a row reports that row's position.
     */
    private static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private final GestureDetector mGestureDetector;
        private final ClickListener mClickListener;

        RecyclerTouchListener(Context context, ClickListener clickListener) {
            mClickListener = clickListener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && mClickListener != null && mGestureDetector.onTouchEvent(e)) {
                int position = rv.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION) {
                    mClickListener.onClick(child, position);
                }
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
