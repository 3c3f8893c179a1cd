/*
 * Stand-in for com.google.zxing.client.android.camera.CameraManager (the ZXing Android client, not
 * served; only its core is). The camera is a device: this plain stand-in opens none, so no frame
 * is ever decoded and barcodes reach the app only when typed.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The camera that shows the preview and hands frames to the decoder; here a camera without
 * frames and without a torch.
 */
public final class CameraManager {
    private SurfaceHolder holder;

    public CameraManager(Context context) {
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        this.holder = holder;
    }

    public synchronized boolean isOpen() {
        return holder != null;
    }

    public synchronized void closeDriver() {
        holder = null;
    }

    public boolean isFlashlightAvailable() {
        return false;
    }

    public synchronized void setTorch(boolean newSetting) {
    }

    /**
     * The part of the preview scanned; there is no preview to scan here.
     */
    public synchronized void setManualFramingRect(int width, int height, int top) {
    }
}
