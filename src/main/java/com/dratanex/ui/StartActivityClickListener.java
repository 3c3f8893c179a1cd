/*
 * Keeps one intent, fixed at construction, and starts it from the stored context on each click, so
 * every click of either kind starts that same intent again.
 */
package com.dratanex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

/**
 * Starts an activity on a click, from a view or from a dialog button.
 */
public class StartActivityClickListener implements View.OnClickListener, DialogInterface.OnClickListener {

    private final Context context;

    private final Intent intent;

    public StartActivityClickListener(Context context, Class<? extends Activity> activityClass) {
        // Builds an explicit intent that names the activity class, using the same context that
        // later starts it.
        this(context, new Intent(context, activityClass));
    }

    public StartActivityClickListener(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void onClick(View v) {
        context.startActivity(intent);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        context.startActivity(intent);
    }
}
