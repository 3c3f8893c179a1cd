/*
 * Stand-in for com.viewpagerindicator.CirclePageIndicator (ViewPagerIndicator; the served 2.4.1 has no
 * setCount). A View, inflated from XML, drawing one circle per page of its ViewPager, the current
 * page's darker; setCount fixes the number of circles, -1 going back to the pager's page count.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page dots for a ViewPager. Page changes are passed on to the listener set here.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    /**
     * The number of circles; -1 for the pager adapter's page count.
     */
    private int count = -1;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius and colors are fixed here and the XML styling attributes are ignored, unlike the
        // library, which reads them from attrs.
        radius = 4 * getResources().getDisplayMetrics().density;
        pagePaint.setColor(Color.rgb(0xBB, 0xBB, 0xBB));
        currentPaint.setColor(Color.rgb(0x44, 0x44, 0x44));
    }

    public void setViewPager(ViewPager view) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        // A pager without an adapter is accepted here and simply draws no circles; the library
        // throws IllegalStateException.
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int item) {
        // With no pager bound, this stub only moves the dot, while the library throws
        // IllegalStateException.
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        currentPage = item;
        invalidate();
    }

    /**
     * Redraws after the pager's pages changed.
     */
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    private int getCount() {
        if (count >= 0) {
            return count;
        }
        return (viewPager == null || viewPager.getAdapter() == null) ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pages = getCount();
        int width = (int) (getPaddingLeft() + getPaddingRight() + Math.max(0, pages * 3 * radius - radius) + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int pages = getCount();
        if (pages == 0) {
            return;
        }
        float contentWidth = pages * 3 * radius - radius;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < pages; i++) {
            canvas.drawCircle(left + radius + i * 3 * radius, y, radius, i == currentPage ? currentPaint : pagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
