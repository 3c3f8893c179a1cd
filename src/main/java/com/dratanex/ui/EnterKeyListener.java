package com.dratanex.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener that hands the Enter key to onEnterKey. Other keys are not consumed.
 */
public abstract class EnterKeyListener implements View.OnKeyListener {

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            return onEnterKey(v);
        }
        return false;
    }

    /**
     * @return true when the key was consumed
     */
    protected abstract boolean onEnterKey(View v);
}
