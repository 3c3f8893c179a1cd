/*
 * Runs as an Activity that fills its window with a meal image and a loading spinner. The intent
 * supplies an express flag and a meal type id, under extras keyed with the package name. It asks
 * ImageServiceSaveCall to load an 800×800 meal image into the ImageView and hides the spinner when
 * the completion callback runs. Tapping the image finishes the activity.
 */
package com.belvarex.mobile.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.belvarex.mobile.net.call.ImageServiceSaveCall;
import com.belvarex.mobile.nlnl.R;

public class ImageDialog extends Activity {

    private ImageView mDialog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.image_dialog);
        // Applied after setContentView so the window is stretched to the full screen.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        final boolean isExpress = getIntent().getBooleanExtra(getPackageName() + ".express", false);
        // The id defaults to 0 when the extra is absent.
        final long mealTypeId = getIntent().getLongExtra(getPackageName() + ".id", 0);
        
        mDialog = (ImageView) findViewById(R.id.image);
        mDialog.setClickable(true);
        
        // The Handler is created on the UI thread in onCreate, so the load request is posted to
        // run after onCreate returns.
        new Handler().post(new Runnable() {
            @Override public void run() {
                ImageServiceSaveCall service = new ImageServiceSaveCall(ImageDialog.this);
                service.setMealImage(isExpress, mealTypeId, 800, 800, mDialog, new Runnable() { 
                    @Override public void run() {
                        // new Handler() binds to the looper of whichever thread runs this
                        // completion callback, and the spinner change is posted there.
                        new Handler().post(new Runnable() { 
                            @Override public void run() {
                                // INVISIBLE hides the spinner but keeps its layout space.
                                findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });
            }
        });

        mDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

}
