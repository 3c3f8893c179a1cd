package com.belvarex.mobile.listener;

import android.view.View;

/**
 * The {@link ClickMaskListener} is used the intercept click event to prevent event propagation
 */
public class ClickMaskListener implements View.OnClickListener {

    /**
     * Any click listener makes the view clickable, so it absorbs taps instead of passing them on.
     */
    @Override
    public void onClick(final View v) {
        // do nothing. This is an empty listener used to prevent event propagation
    }
}
