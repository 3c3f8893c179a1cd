/*
 * Runs with a plain Application in place of the app's own, so only the built resources are
 * exercised. It checks the package name, that the chat library's R ids resolve to the app's name
 * and to an OK label, and that the library's theme resolves an attribute through another library's
 * R.
 */
package com.belvarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.TypedValue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resources aapt builds are the ones the app's R, the chat library's fixed ids and the libraries' R name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePipelineTest {

    @Test
    public void appAndLibraryIdsResolveToTheBuiltResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.belvarex.mobile.nlnl", context.getPackageName());
        String appName = context.getString(com.belvarex.mobile.nlnl.R.string.app_name);
        // The library's app_name id must yield the same text as the app's.
        assertEquals(appName, context.getString(com.welvitix.interapp.R.string.app_name));
        assertEquals("OK", context.getString(com.welvitix.interapp.R.string.interapp_ok_btn));

        context.setTheme(com.welvitix.interapp.R.style.AppTheme);
        TypedValue value = new TypedValue();
        // resolveAttribute returns true only when the attribute is found in the theme;
        // resolveRefs=true follows references.
        assertTrue(context.getTheme().resolveAttribute(uk.co.chrisjenx.calligraphy.R.attr.actionBarSize, value, true));
    }
}
