/*
 * When run, shows a timeout dialog for a long-running operation, unless the shared
 * TimeOutHandlerState says the work has finished or a dialog is already up. A first timeout offers
 * either going back to the scanner or waiting longer; when isFirstTime is false the dialog only
 * offers going back. The state object is shared with whoever passed it in, so the flags set here
 * are visible to that code.
 */
package com.belvarex.mobile.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.belvarex.mobile.activity.ScannerActivity;
import com.belvarex.mobile.nlnl.R;

/**
 * Handler class responsible for displaying the time out dialogs and taking action appropriately
 */
public class TimeOutHandler implements Runnable {
    final boolean isFirstTime;
    final TimeOutDialogListener listener;
    private TimeOutHandlerState state;
    private Activity context;

    public TimeOutHandler(Activity context, boolean isFirstTime, TimeOutDialogListener listener, TimeOutHandlerState state) {
        this.isFirstTime = isFirstTime;
        this.listener = listener;
        this.state = state;
        this.context = context;
    }

    @Override
    public void run() {

        // Checking both flags keeps a late or repeated run from stacking a second dialog or
        // showing one after the work has ended.
        if (!state.isComplete && !state.isShowingTimeOutDialog) {
            listener.hideProgressDialog();
            state.isShowingTimeOutDialog = true;

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            // Not cancelable, so the dialog can only be left through one of its buttons.
            alertDialogBuilder.setCancelable(false);

            if (isFirstTime) {
                alertDialogBuilder
                        .setMessage(R.string.time_out_dialog_message);

                alertDialogBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        state.isShowingTimeOutDialog = false;
                        // Leaving sets userMoveOnTimeOut, closes this activity and opens
                        // ScannerActivity.
                        state.userMoveOnTimeOut = true;
                        context.finish();
                        context.startActivity(new Intent(context, ScannerActivity.class));
                    }
                });

                alertDialogBuilder.setNegativeButton(R.string.labelcontinue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        state.isShowingTimeOutDialog = false;
                        dialog.dismiss();
                        // On waiting longer, the listener is told, and its progress dialog, hidden
                        // when the timeout fired, is shown again.
                        listener.onClickHangOn();
                        listener.showProgressDialog();
                    }
                });
            } else {
                alertDialogBuilder.setMessage(R.string.time_out_dialog_second_message);

                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        state.isShowingTimeOutDialog = false;
                        state.userMoveOnTimeOut = true;
                        context.finish();
                        context.startActivity(new Intent(context, ScannerActivity.class));
                        dialog.dismiss();
                    }
                });
            }
            // The dialog is not shown for an activity that is finishing, since its window may
            // already be going away.
            if (!context.isFinishing())
                alertDialogBuilder.show();
        }
    }
}
