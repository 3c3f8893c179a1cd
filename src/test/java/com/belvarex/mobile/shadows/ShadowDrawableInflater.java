package com.belvarex.mobile.shadows;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;
import android.view.InflateException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Drawable classes named in XML under Robolectric: resources made with the old three-argument Resources
 * constructor (as appcompat's tint wrapper does) load those classes through the JVM's system class loader, which
 * here is not the one Robolectric runs the framework in, so the class found is not a Drawable there. On a device
 * the system class loader holds the framework. This loads the class where the framework lives instead.
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflater {

    @Implementation
    protected Drawable inflateFromClass(String className) {
        try {
            return Class.forName(className, true, DrawableInflater.class.getClassLoader())
                    .asSubclass(Drawable.class).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new InflateException("Error inflating class " + className, e);
        }
    }
}
