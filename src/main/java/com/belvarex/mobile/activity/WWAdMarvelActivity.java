/*
 * Base class for activities that show an AdMarvel banner, tied to the activity lifecycle. onCreate
 * builds a connectivity receiver, and onStart finds the mask and banner views and initializes the
 * SDK with the partner id. onResume updates the mask, registers the receiver, resumes the SDK and
 * asks for a new ad when there is a banner view and a site id. onPause unregisters and pauses,
 * onStop uninitializes, and onDestroy destroys the banner view. While there is no connectivity the
 * mask covers the banner, and tapping it shows a network error.
 */
package com.belvarex.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.LogIt;
import com.belvarex.mobile.nlnl.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Base WWActivity used by all WWActivities that need to have an AdMarvel banner displayed.
 * The AdMarvel view is part of the XML layout identified by admarvel_view and the mask
 * that covers it by admarvel_mask.
 */
public abstract class WWAdMarvelActivity extends WWActivity
{
    /**
     * Registered in onResume and unregistered in onPause, so it gets connectivity changes only
     * while the activity is in the foreground.
     */
    private BroadcastReceiver networkChangeReceiver;
    /**
     * Covers the AdMarvel if there is no network connectivity
     */
    private View adMarvelMask;
    /**
     * Control that hosts the AdMarvel view
     */
    private AdMarvelView adMarvelView;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        networkChangeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Every connectivity change only reruns the mask check.
                setAdMarvelMask();
            }
            
        };
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // These views are looked up in onStart, after the subclass has set its content view in
        // onCreate; either one may be null if the layout lacks it.
        adMarvelMask = findViewById(R.id.admarvel_mask);
        adMarvelView = (AdMarvelView) findViewById(R.id.admarvel_view);
        try
        {
            Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
            publisherIds.put(AdMarvelUtils.SDKAdNetwork.ADMARVEL, getString(R.string.partnerId));
            AdMarvelView.initialize(this, publisherIds);
        }   
        catch (Exception e)
        {
            // SDK errors are logged and not thrown again, so a failing ad setup does not stop the
            // activity.
            LogIt.e(this, e);
        }
        if (adMarvelMask != null)
        {
            adMarvelMask.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A tap on the mask shows the network error alert instead of reaching the ad.
                    alert(null, getString(R.string.networkErrorMessage));
                }
            });
        }
    }

    private void setAdMarvelMask()
    {
        // Cover the AdMarvel view if there is no usable data connection right now
        if (adMarvelMask != null && EnvUtil.hasConnectivity(this))
        {
            adMarvelMask.setVisibility(View.GONE);
        }
        else if (adMarvelMask != null)
        {
            adMarvelMask.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The mask is brought up to date before the receiver is registered, because changes made
        // while paused were not received.
        setAdMarvelMask();
        IntentFilter is = new IntentFilter();
        is.addAction("android.net.conn.CONNECTIVITY_CHANGE"); 
        registerReceiver(networkChangeReceiver, is);
        try
        {
            Map<AdMarvelUtils.SDKAdNetwork,String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork,String>();
            publisherIds.put(AdMarvelUtils.SDKAdNetwork.ADMARVEL, getString(R.string.partnerId));
            AdMarvelView.resume(this, publisherIds, adMarvelView);    

            // An ad is requested only when the layout has a banner view and getSiteId returns
            // non-null; a null site id skips the request.
            if (adMarvelView != null & getSiteId() != null)
            {
                adMarvelView.setBackgroundColor(Color.WHITE);
                adMarvelView.setTextBorderColor(Color.BLACK);
                adMarvelView.setTextFontColor(Color.BLACK);
                adMarvelView.setTextBackgroundColor(0xFF726D6D);
                adMarvelView.requestNewAd(getTargetParams(),getString(R.string.partnerId),getSiteId(),this);
            }
        }
        catch (Exception e)
        {
            LogIt.e(this, e);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        try
        {
            // This sits inside the try, so if unregistering throws, the pause call below is
            // skipped and only the error is logged.
            unregisterReceiver(networkChangeReceiver);
            Map<AdMarvelUtils.SDKAdNetwork,String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork,String>();
            publisherIds.put(AdMarvelUtils.SDKAdNetwork.ADMARVEL, getString(R.string.partnerId));
            // The banner view is looked up again here and in onDestroy, not read from the field.
            AdMarvelView adMarvelView = (AdMarvelView) findViewById(R.id.admarvel_view);
            AdMarvelView.pause(this, publisherIds, adMarvelView);
        }
        catch (Exception e)
        {
            LogIt.e(this, e);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        try
        {
            Map<AdMarvelUtils.SDKAdNetwork,String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork,String>();
            publisherIds.put(AdMarvelUtils.SDKAdNetwork.ADMARVEL, getString(R.string.partnerId));
            AdMarvelView.uninitialize(this, publisherIds);
        }
        catch (Exception e)
        {
            LogIt.e(this, e);
        }
    }

    @Override
    protected void onDestroy()
    {
        AdMarvelView adMarvelView = (AdMarvelView) findViewById(R.id.admarvel_view);
        if (adMarvelView != null)
        {
            adMarvelView.destroy();
        }
        // The banner view is destroyed before super.onDestroy runs.
        super.onDestroy();
    }
    
    protected Map<String, Object> getTargetParams()
    {
        // Returns an empty map by default, so the ad is requested with no targeting unless a
        // subclass overrides this.
        return new HashMap<String, Object>();
    }

    /**
     * Get the AdMarvel siteId for this view/activity
     * 
     * @return the Ad Marvel Site ID this view is associated with
     */
    protected abstract String getSiteId();
}
