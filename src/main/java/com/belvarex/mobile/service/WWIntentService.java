/*
 * Base for the app's intent services, recording a Crittercism breadcrumb tagged with the concrete
 * subclass name at creation, start command, destroy, configuration change, low memory and trim
 * memory. Each breadcrumb is guarded by LocaleUtil.hasCrittercism, and each override still calls
 * the IntentService version, so queueing and the worker thread behave as usual.
 */
package com.belvarex.mobile.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.crittercism.app.Crittercism;
import com.belvarex.mobile.util.LocaleUtil;

public abstract class WWIntentService extends IntentService
{
    public WWIntentService(final String name)
    {
        super(name);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        if (LocaleUtil.hasCrittercism(this)) {
            Crittercism.leaveBreadcrumb(this.getClass().getSimpleName() + ".onCreate");
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (LocaleUtil.hasCrittercism(this)) {
            // The action is appended only when present, so a plain start intent logs just the
            // method name.
            Crittercism.leaveBreadcrumb(this.getClass().getSimpleName() + ".onStartCommand" + (intent.getAction() == null ? "" : " action = " + intent.getAction() + ")"));
            final Bundle extras = intent.getExtras();
            // Extras go into a second breadcrumb, which is skipped when they are absent or empty.
            if (extras != null && !extras.isEmpty()) {
                Crittercism.leaveBreadcrumb(extras.toString());
            }
        }

        // The superclass queues the intent for onHandleIntent and returns the restart mode given
        // to the system.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (LocaleUtil.hasCrittercism(this)) {
            Crittercism.leaveBreadcrumb(this.getClass().getSimpleName() + ".onDestroy");
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (LocaleUtil.hasCrittercism(this)) {
            Crittercism.leaveBreadcrumb(this.getClass().getSimpleName() + ".onConfigurationChanged (" + newConfig.orientation + ")");
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        if (LocaleUtil.hasCrittercism(this)) {
            Crittercism.leaveBreadcrumb(this.getClass().getSimpleName() + ".onLowMemory");
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(final int level)
    {
        super.onTrimMemory(level);

        if (LocaleUtil.hasCrittercism(this)) {
            // The trim level is logged as the raw integer the system passes in.
            Crittercism.leaveBreadcrumb(this.getClass().getSimpleName() + ".onTrimMemory (level = " + level + ")");
        }
    }
}
