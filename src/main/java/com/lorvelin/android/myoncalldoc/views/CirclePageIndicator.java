/*
 * Draws a centred row of page dots for a ViewPager and slides a filled dot along it while the
 * pager scrolls. setViewPager registers the indicator as the pager's page-change listener. The
 * scroll callbacks then update mCurrentPage and mPageOffset and call invalidate, and onDraw places
 * the fill from both values. Every callback is passed on to the listener set through
 * setOnPageChangeListener.
 */
package com.lorvelin.android.myoncalldoc.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles, one per page of a ViewPager, centred in the view. The current page's circle
 * is filled and slides along while the pager scrolls.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private static final int PAGE_COLOR = 0xFFCCCCCC;
    private static final int FILL_COLOR = 0xFF2196F3;
    private static final float RADIUS_DP = 4f;

    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Measured in pixels and fixed at construction: RADIUS_DP times the display density, e.g. 4 *
     * 2.0 = 8.
     */
    private final float mRadius;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    /**
     * The fill sits at mCurrentPage plus this fraction of the way to the next dot, so the two
     * fields are always written together.
     */
    private float mPageOffset;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
        mPaintPage.setStyle(Paint.Style.FILL);
        mPaintPage.setColor(PAGE_COLOR);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(FILL_COLOR);
    }

    /**
     * Returns zero when there is no pager or no adapter. onDraw then draws nothing, and onMeasure
     * asks only for the padding plus one pixel.
     */
    private int getPageCount() {
        if (mViewPager == null) {
            return 0;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int count = getPageCount();
        if (count == 0) {
            return;
        }

        // Centres are 3 radii apart, so neighbouring circles have one radius of space between.
        float distance = mRadius * 3;
        float rowWidth = (count - 1) * distance;
        // Centre of the first dot. With width 100, no padding, 3 pages and radius 8: distance is
        // 24, rowWidth is 48, left is 26, and the dots sit at 26, 50 and 74.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * distance, cy, mRadius, mPaintPage);
        }

        // The clamp keeps the fill on the last dot if the adapter shrank. In the example above,
        // page 1 at offset 0.5 gives 26 + 1.5 * 24 = 62.
        float cx = left + (Math.min(mCurrentPage, count - 1) + mPageOffset) * distance;
        canvas.drawCircle(cx, cy, mRadius, mPaintFill);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Edge-to-edge width with centres 3 radii apart: count diameters plus count - 1 radii,
        // e.g. 48 + 16 = 64 px for three dots of radius 8. The extra pixel covers the truncating
        // cast.
        int width = (int) (getPaddingLeft() + getPaddingRight()
                + count * 2 * mRadius + Math.max(0, count - 1) * mRadius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * May be called again for the same pager, e.g. after it got a new adapter.
     */
    @Override
    public void setViewPager(ViewPager view) {
        // The listener is added only for a new pager, so repeated calls with the same pager do not
        // register it twice.
        if (mViewPager != view) {
            mViewPager = view;
            mViewPager.addOnPageChangeListener(this);
        }
        mCurrentPage = mViewPager.getCurrentItem();
        mPageOffset = 0;
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPage) {
        setViewPager(view);
        setCurrentItem(initialPage);
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();

        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // During a scroll, onPageScrolled drives the fill. Taking the selection now would make the
        // fill jump ahead of the scroll.
        if (mPageOffset == 0) {
            mCurrentPage = position;
            invalidate();
        }

        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && mViewPager != null) {
            // When the pager goes idle, its current item and a zero offset are taken as final, so
            // the fill settles exactly on a dot.
            mCurrentPage = mViewPager.getCurrentItem();
            mPageOffset = 0;
            invalidate();
        }

        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
