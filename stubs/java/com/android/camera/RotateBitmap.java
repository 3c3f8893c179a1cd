/*
 * Stand-in for com.android.camera.RotateBitmap (a helper class of the Android camera app, not
 * served): the matrix that shows a drawable turned by some degrees within its own box.
 */
package com.android.camera;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

/**
 * A drawable and the angle it is shown at.
 */
public class RotateBitmap {
    private final Drawable drawable;
    private final int rotation;

    public RotateBitmap(Drawable drawable, int rotation) {
        this.drawable = drawable;
        this.rotation = rotation % 360;
    }

    /**
     * Turns the drawable about its centre and moves it back to the top left, for an ImageView
     * with scale type MATRIX. A quarter turn swaps width and height.
     */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (rotation != 0 && drawable != null) {
            int width = Math.max(0, drawable.getIntrinsicWidth());
            int height = Math.max(0, drawable.getIntrinsicHeight());
            boolean quarterTurn = (rotation / 90) % 2 != 0;
            matrix.preTranslate(-width / 2f, -height / 2f);
            matrix.postRotate(rotation);
            matrix.postTranslate((quarterTurn ? height : width) / 2f, (quarterTurn ? width : height) / 2f);
        }
        return matrix;
    }
}
