/*
 * Lets the user choose a reminder Frequency from a single-choice list in an inner AlertDialog,
 * which this Dialog forwards show and dismiss to. The default is checked by its ordinal, and a tap
 * reports Frequency.values()[which], so the labels from Frequency.toStringArray must be in
 * values() order.
 */
package com.belvarex.mobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belvarex.mobile.model.Reminder.Frequency;

public class FrequencyDialog extends Dialog implements DialogInterface.OnClickListener {

    private final AlertDialog dialog;
    private final OnFrequencySetListener listener;

    public FrequencyDialog(Context context, OnFrequencySetListener listener, Frequency defaultFrequency) {
        super(context);
        this.listener = listener;
        dialog = new AlertDialog.Builder(context)
                .setSingleChoiceItems(Frequency.toStringArray(), defaultFrequency.ordinal(), this)
                .create();
    }
    
    @Override public void dismiss() {
        dialog.dismiss();
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // The row index is taken as the enum ordinal, so the label array and values() must line
        // up.
        listener.onFrequencySet(Frequency.values()[which]);
        dialog.dismiss();
    }

    @Override public void show() {
        dialog.show();
    }

    public interface OnFrequencySetListener {
        void onFrequencySet(Frequency frequency);
    }
    
}
