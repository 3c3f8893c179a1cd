/*
 * Hosts a non-cancelable AlertDialog in its own activity, built from intent extras. The extra keys
 * are the package name followed by ".dialog_title", ".dialog_message", ".dialog_button_negative"
 * and ".dialog_button_positive". Each text is read from its extra only when its field is null. A
 * missing or empty extra leaves that part out of the dialog. A button click dismisses the dialog,
 * sets a result code and finishes the activity; the positive button built from an extra returns 1,
 * and the negative one returns 2.
 */
package com.belvarex.mobile.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;

public class WWActivityDialog extends Activity {
    /**
     * Package-private texts; while one is null, onCreate reads the matching intent extra and keeps
     * it here.
     */
    String title;
    String message;
    String positive;
    String negative;

    /**
     * Kept so that onDestroy can dismiss a dialog that is still showing.
     */
    private AlertDialog alert;

    @Override
    protected void onDestroy() {
        // Dismissing before the activity's window goes away keeps the dialog from outliving the
        // activity.
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WWApplication.forceLocale();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WWApplication.forceLocale();
    
        // The activitydialog layout is inflated into a bare RelativeLayout and shown behind the
        // alert.
        RelativeLayout layoutView = new RelativeLayout(this);
        LayoutInflater inflator = (LayoutInflater) WWActivityDialog.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflator.inflate ( R.layout.activitydialog, layoutView, true);
        setContentView(layoutView);

        Intent intent = getIntent();
    
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The back key cannot close the alert, so only a button ends the activity and sets a
        // result.
        builder.setCancelable(false);
        if (title != null) {
            builder.setTitle(title);
        }else {
            title = intent.getStringExtra(getPackageName() + ".dialog_title");
            // An empty title is treated the same as a missing one.
            if (title != null && title.equals("") == false) {
                builder.setTitle(title);
            }
        }
        if (message != null) {
            builder.setTitle(message);
        }else {
            message = intent.getStringExtra(getPackageName() + ".dialog_message");
            if (message != null && message.equals("") == false) {
                builder.setMessage(message);
            }
        }
        
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    WWActivityDialog.this.setResult(2);
                    WWActivityDialog.this.finish();
                }
            });
        }else {
            // Without a negative text no negative button is added, and a missing positive text
            // likewise leaves the dialog without that button.
            negative = intent.getStringExtra(getPackageName() + ".dialog_button_negative");
            if (negative != null && negative.equals("") == false) {
                builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        WWActivityDialog.this.setResult(2);
                        WWActivityDialog.this.finish();
                    }
                });
            }
        }

        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    WWActivityDialog.this.setResult(2);
                    WWActivityDialog.this.finish();
                }
            });
        }else {
            positive = intent.getStringExtra(getPackageName() + ".dialog_button_positive");
            if (positive != null && positive.equals("") == false) {
                builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        WWActivityDialog.this.setResult(1);
                        WWActivityDialog.this.finish();
                    }
                });
            }
        }        
        
        // Shown straight from onCreate; the activity stays until a button finishes it.
        alert = builder.create();
        alert.show();
    }
}
