/*
 * Stand-in for com.markupartist.android.widget.PullToRefreshListView (a pull-to-refresh ListView,
 * not served): a ListView, inflated from XML, that shows its adapter and asks its listener to
 * refresh when it is pulled down from the top, unless it is in edit mode or already refreshing.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list that is refreshed by pulling it down from the top.
 */
public class PullToRefreshListView extends ListView {
    /**
     * How far, in dp, the list must be pulled down from the top to refresh.
     */
    private static final int PULL_DP = 60;

    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private boolean inEditMode;
    private boolean pulling;
    private float downY;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * While in edit mode, pulling does not refresh.
     */
    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    /**
     * Tells the list that the refresh it asked for is done, so it can be pulled again.
     */
    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = isAtTop();
                break;
            case MotionEvent.ACTION_UP:
                if (pulling && !inEditMode && !refreshing && onRefreshListener != null
                        && event.getY() - downY >= PULL_DP * getResources().getDisplayMetrics().density) {
                    refreshing = true;
                    onRefreshListener.onRefresh();
                }
                pulling = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
