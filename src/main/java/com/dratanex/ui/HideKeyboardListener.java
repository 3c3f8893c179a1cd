package com.dratanex.ui;

import android.view.View;

import com.dratanex.util.UIUtil;

/**
 * Hides the soft keyboard when Enter is pressed in the view.
 */
public class HideKeyboardListener extends EnterKeyListener {

    @Override
    protected boolean onEnterKey(View v) {
        UIUtil.hideKeyboard(v);
        return true;
    }
}
