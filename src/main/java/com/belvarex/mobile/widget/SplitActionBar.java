/*
 * Lays out a horizontal bar whose children always share its width equally, with a themed
 * background, middle dividers and 5dp padding. Its minimum height comes from the theme's
 * actionBarSize.
 */
package com.belvarex.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dratanex.util.UIUtil;
import com.belvarex.mobile.nlnl.R;

/**
 * A split action bar
 */
public class SplitActionBar extends LinearLayoutCompat {
    /**
     * Create a split action bar for this layout
     *
     * @param context context
     * @param attrs attributes
     */
    public SplitActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        this.setOrientation(HORIZONTAL);
        this.setBackgroundColor(getResources().getColor(R.color.split_action_bar_background));

        int dpParentPadding = (int) UIUtil.convertDPToPixels(context, 5);
        // The minimum height is the action bar height minus the padding. Example: 112px of
        // actionBarSize and 10px of padding give 102px.
        setMinimumHeight(getActionBarHeight(context) - dpParentPadding);
        setPadding(dpParentPadding, dpParentPadding, dpParentPadding, dpParentPadding);


        this.setDividerDrawable(context.getResources().getDrawable(R.drawable.split_action_bar_divider));
        this.setShowDividers(SHOW_DIVIDER_MIDDLE);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The caller's params are discarded: width 0 with weight 1 gives every child an equal
        // share.
        params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        super.addView(child, index, params);
    }

    /**
     * Gets the action bar height from the theme's actionBarSize attribute.
     *
     * @return action bar height in pixels
     */
    private int getActionBarHeight(Context context) {
        TypedArray styledAttr = context.getTheme()
                .obtainStyledAttributes(new int[]{uk.co.chrisjenx.calligraphy.R.attr.actionBarSize});
        // Falls back to 0 when the theme does not define the attribute; recycle then frees the
        // TypedArray.
        int actionBarSize = styledAttr.getDimensionPixelSize(0, 0);
        styledAttr.recycle();
        return actionBarSize;
    }
}
