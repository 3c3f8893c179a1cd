package com.belvarex.mobile.dialog;

import android.content.Context;

/**
 * The app's dialog for picking a time of day. The chosen time reaches the listener only when the
 * positive button is pressed; cancelling leaves it untouched.
 */
public class TimePickerDialog extends android.app.TimePickerDialog {

    public TimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
            boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
    }
}
