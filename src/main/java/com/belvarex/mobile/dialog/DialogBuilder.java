package com.belvarex.mobile.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The builder for the app's alert dialogs.
 */
public class DialogBuilder extends AlertDialog.Builder {

    public DialogBuilder(Context context) {
        super(context);
    }
}
