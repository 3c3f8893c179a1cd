/*
 * Stand-in for com.google.zxing.client.android.CaptureActivityHandler (the ZXing Android client, not
 * served). The camera stand-in gives no frames, so this plain handler decodes nothing; the preview
 * messages the activity sends it are dropped.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.android.camera.CameraManager;

import java.util.Collection;
import java.util.Map;

/**
 * Runs the preview and decoding for a scanning activity on the main thread.
 */
public final class CaptureActivityHandler extends Handler {

    public CaptureActivityHandler(Activity activity, Collection<BarcodeFormat> decodeFormats,
            Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
    }

    /**
     * Stops decoding; messages and callbacks still waiting are dropped.
     */
    public void quitSynchronously() {
        removeCallbacksAndMessages(null);
    }
}
