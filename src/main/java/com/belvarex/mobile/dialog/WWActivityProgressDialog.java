/*
 * Hosts a non-cancelable WWProgressDialog in its own activity, over the same placeholder layout as
 * the alert activity. The message comes from the intent extra named by the package name followed
 * by ".dialog_message", and is used only when the message field is null. The activity has no
 * buttons. When it is destroyed it dismisses the dialog and sets a dialog_exit animation for
 * leaving.
 */
package com.belvarex.mobile.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;

public class WWActivityProgressDialog extends Activity {
    String message;
    
    /**
     * Public and kept for the activity's lifetime, so onDestroy can dismiss the dialog.
     */
    public ProgressDialog sbuilder = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WWApplication.forceLocale();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WWApplication.forceLocale();
    
        RelativeLayout layoutView = new RelativeLayout(this);
        LayoutInflater inflator = (LayoutInflater) WWActivityProgressDialog.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflator.inflate ( R.layout.activitydialog, layoutView, true);
        setContentView(layoutView);

        Intent intent = getIntent();
    
        if (sbuilder != null) {
            sbuilder = null;
        }

        // A new progress dialog is created on every onCreate, replacing any reference held before.
        sbuilder = new WWProgressDialog(WWActivityProgressDialog.this);
        // The back key cannot close the progress dialog.
        sbuilder.setCancelable(false);

        if (message != null) {
            sbuilder.setTitle(message);
        }else {
            message = intent.getStringExtra(getPackageName() + ".dialog_message");
            // An empty message is skipped, leaving the dialog without text.
            if (message != null && message.equals("") == false) {
                sbuilder.setMessage(message);
            }
        }        

        sbuilder.show();
        Log.d("WWActivityProgressDialog", "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.d("WWActivityProgressDialog", "onDestroy");
        
        if (sbuilder != null && sbuilder.isShowing()) {
            sbuilder.dismiss();
        }
        // No enter animation, and dialog_exit for the outgoing screen as this activity closes.
        overridePendingTransition(0, R.anim.dialog_exit);
        
        super.onDestroy();
    }    
}
