/*
 * Shows, full screen, the image whose URI is the data of the intent that started it, and closes as
 * soon as the image is tapped, going back to the screen before.
 */
package com.belvarex.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belvarex.mobile.nlnl.R;

public class ViewImage extends Activity
{
   @Override protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.viewimage);

      ((ImageView) findViewById(com.belvarex.mobile.nlnl.R.id.image)).setImageURI(getIntent().getData());
      findViewById(com.belvarex.mobile.nlnl.R.id.image).setOnClickListener(new View.OnClickListener()
      {
         @Override public void onClick(View v)
         {
            finish();
         }
      });
   }
}
