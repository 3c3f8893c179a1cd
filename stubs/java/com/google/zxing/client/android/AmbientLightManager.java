/*
 * Stand-in for com.google.zxing.client.android.AmbientLightManager (the ZXing Android client, not
 * served): part of the camera stand-in, a plain one; the torch is never switched by the light.
 */
package com.google.zxing.client.android;

import android.content.Context;

import com.google.zxing.client.android.camera.CameraManager;

/**
 * Would switch the torch with the ambient light while the camera runs.
 */
public final class AmbientLightManager {

    public AmbientLightManager(Context context) {
    }

    public void start(CameraManager cameraManager) {
    }

    public void stop() {
    }
}
