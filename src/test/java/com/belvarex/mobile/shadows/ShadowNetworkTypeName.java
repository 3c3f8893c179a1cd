package com.belvarex.mobile.shadows;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * NetworkInfo under Robolectric: its networks carry a type and subtype but no names, where a device names them
 * ("MOBILE", "EDGE", "WIFI" …); the chat component reads those names. The names come from the platform's own
 * tables. Registered in robolectric.properties.
 */
@Implements(NetworkInfo.class)
public class ShadowNetworkTypeName extends ShadowNetworkInfo {

    @Implementation
    protected String getTypeName() {
        return ReflectionHelpers.callStaticMethod(ConnectivityManager.class, "getNetworkTypeName",
                ClassParameter.from(int.class, getType()));
    }

    @Implementation
    protected String getSubtypeName() {
        return ReflectionHelpers.callStaticMethod(TelephonyManager.class, "getNetworkTypeName",
                ClassParameter.from(int.class, getSubtype()));
    }
}
