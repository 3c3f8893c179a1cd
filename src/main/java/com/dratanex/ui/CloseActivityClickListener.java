package com.dratanex.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

/**
 * Finishes the activity on a click, from a view or from a dialog button.
 */
public class CloseActivityClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

    private final Activity activity;

    public CloseActivityClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
