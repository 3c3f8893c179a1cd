/*
 * Builds an about-the-app menu of image rows, each starting its own activity with request code
 * 2003. The settings row is shown only to users who are neither visitors nor registered, and the
 * same check picks the drawable for the about row. The impressum row is hidden outside Germany,
 * and the terms row is always shown.
 */
package com.belvarex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

public class WWAboutTheApp extends WWActivity
{
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.abouttheapp);

        RelativeLayout settingsLayout = null;
        ImageView imageView = null;

        // The settings row and its click listener exist only when the user is neither a visitor
        // nor registered; otherwise the row is hidden.
        if (!WWApplication.getUserState().isVisitor() && ! WWApplication.getUserState().isRegistered())
        {
            settingsLayout = (RelativeLayout) findViewById(R.id.settingsLayout);
            if (settingsLayout != null) settingsLayout.setVisibility(View.VISIBLE);

            imageView = (ImageView) findViewById(R.id.settingsimg);
            imageView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick (View v)
                {
                    Intent i = new Intent(WWAboutTheApp.this, WWSettings.class);
                    // REORDER_TO_FRONT brings a running WWSettings instance forward instead of
                    // starting a second one.
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityForResult(i, 2003);
                }
            });
        }
        else
        {
            settingsLayout = (RelativeLayout) findViewById(R.id.settingsLayout);
            if (settingsLayout != null) settingsLayout.setVisibility(View.GONE);
        }

        imageView = (ImageView) findViewById(R.id.portraitgraphlayout);
        // The same check as above picks the about row's drawable: midlistselector when the
        // settings row is shown, toplistselector when it is hidden.
        if (!WWApplication.getUserState().isVisitor() && !WWApplication.getUserState().isRegistered())
            imageView.setImageResource(R.drawable.midlistselector);
        else
            imageView.setImageResource(R.drawable.toplistselector);

        imageView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick (View v)
            {
                startActivityForResult(new Intent(WWAboutTheApp.this, WWAbout.class), 2003);
            }
        });

        imageView = (ImageView) findViewById(R.id.impressumimg);
        
        // Outside Germany the whole impressum layout is hidden and its image gets no listener.
        if (!LocaleUtil.isGermany(this))
        {
           View layout = findViewById(R.id.impressumLayout);
           layout.setVisibility(View.GONE);
        }
        else
        {
           imageView.setOnClickListener(new View.OnClickListener()
           {

               @Override
               public void onClick (View v)
               {
                   startActivityForResult(new Intent(WWAboutTheApp.this, WWImpressum.class), 2003);
               }
           });           
        }

        ImageView termsImage = (ImageView) findViewById(R.id.termsimg);
        termsImage.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick (View v)
            {
                startActivityForResult(new Intent(WWAboutTheApp.this, WWTermsConds.class), 2003);
            }
        });
    }
}
