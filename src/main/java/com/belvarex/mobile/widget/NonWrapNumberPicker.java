package com.belvarex.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A NumberPicker that stops at the ends of its range instead of wrapping around: stepping past the
 * end stays at the end, and a typed value beyond it is brought back to it (e.g. 1000 on a range of
 * 0 to 999 gives 999).
 */
public class NonWrapNumberPicker extends NumberPicker {

    public NonWrapNumberPicker(Context context) {
        super(context);
    }

    public NonWrapNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeCurrent(int current) {
        // setCurrent brings the value to the nearest end of the range.
        setCurrent(current);
    }
}
