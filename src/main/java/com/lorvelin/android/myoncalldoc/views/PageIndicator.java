package com.lorvelin.android.myoncalldoc.views;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator shows a visual indicator of the total number of pages
 * and the currently visible page.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view The pager view
     */
    void setViewPager(ViewPager view);

    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view        The pager view
     * @param initialPage The initial start page
     */
    void setViewPager(ViewPager view, int initialPage);

    /**
     * Set the current page of both the ViewPager and indicator.
     *
     * @param item The page index
     */
    void setCurrentItem(int item);

    /**
     * Set a page change listener which will receive forwarded events.
     *
     * @param listener The page change listener
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Verify if the ViewPager has changed and notify the indicator.
     */
    void notifyDataSetChanged();

}
