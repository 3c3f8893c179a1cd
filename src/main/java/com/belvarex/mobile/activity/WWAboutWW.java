/*
 * Info screen whose buttons each open either a web page, from a URL string resource through a VIEW
 * intent, or an in-app screen. Each button is looked up and wired only if the layout has it, so a
 * layout that lacks some of them still works. Locale decides two cases: in Germany the "what do
 * you get" button is hidden and the newsletter button opens a web page, while elsewhere it opens
 * WWSubscribeNewsletter. The static display mode is set to VIEW if nothing has set it yet.
 */
package com.belvarex.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

public class WWAboutWW extends WWActivity
{
    private RelativeLayout viewLayout;
    private ScrollView     scrollView;

    public enum DisplayMode
    {
        VIEW, FINDMEETING
    }

    /**
     * Static, so its value is shared by all instances and lasts for the life of the process.
     */
    private static DisplayMode mode;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aboutww);
 
        // Both fields are null on a new instance, so these lookups run in every onCreate.
        if (viewLayout == null)
        {
            viewLayout = (RelativeLayout) findViewById(R.id.RelativeLayout01);
        }
        if (scrollView == null)
        {
            scrollView = (ScrollView) findViewById(R.id.ScrollView01);
        }
        
        View btn = findViewById(R.id.btnWhatAreMeetings);
        if (btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v)
                {
                    // "android.intent.action.VIEW" is the value of Intent.ACTION_VIEW; the URL
                    // comes from a string resource, so it can change with the locale.
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.WWAboutMeetingFinder))));
                }
            });
        }
        
        btn = findViewById(R.id.btnWhatHappensMeeting);
        if (btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v)
                {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.WWAboutWhatHappensMeeting))));
                }
            });
        }

        btn = findViewById(R.id.btnHowDoesItWork);
        if (btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v)
                {
                  startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getResources().getString(R.string.WWAboutHowOnlineWorks))));
                }
            });
        }
        
        btn = findViewById(R.id.btnWhatDoYouGet);
        if (btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick (View v)
               {
                  startActivity(new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.WWAboutWhatDoYouget))));
               }
            });
            
            // The listener is still set, but in Germany the button is hidden, so it cannot be
            // tapped.
            if (LocaleUtil.isGermany(this))
            {
               btn.setVisibility(View.GONE);
            }
        }
        
        btn = findViewById(R.id.btnSubscribeNews);
        if (btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick (View v)
               {
                  Intent i;
                  
                  // The locale is checked when the button is tapped, not when the screen is built.
                  if (LocaleUtil.isGermany(WWAboutWW.this))
                  {
                     i = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.WWNewsletterSignupURL)));
                  }
                  else
                  {
                     i = new Intent(WWAboutWW.this, WWSubscribeNewsletter.class);
                  }
                  
                  startActivity(i);
               }
            });
        }
        
        btn = findViewById(R.id.btnFindMeeting);
        if (btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v)
                {
                    startActivity(new Intent(WWAboutWW.this, WWMeetingFinder.class));
                }
            });
        }
        
        // Only set here when still null, so a value set earlier by any instance is kept.
        if (mode == null)
        {
            mode = DisplayMode.VIEW;
        }
    }
}
