package com.belvarex.mobile.shadows;

import android.content.Context;
import android.support.multidex.MultiDex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * MultiDex under Robolectric: the host loads every class from the class path, so there are no
 * secondary dex files to install, and the real install fails on an application without an APK.
 * Registered in robolectric.properties, so every Robolectric run starts the Application with it.
 */
@Implements(MultiDex.class)
public class ShadowMultiDex {

    @Implementation
    public static void install(Context context) {
    }
}
