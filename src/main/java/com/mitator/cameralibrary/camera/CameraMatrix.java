package com.mitator.cameralibrary.camera;

import android.graphics.Matrix;

/**
 * A Matrix that remembers the scale last given to postScale, signed (negative when mirrored), so
 * views can map between view and preview pixels.
 */
public class CameraMatrix extends Matrix {

    public float scaleX = 1f;
    public float scaleY = 1f;

    @Override
    public boolean postScale(float sx, float sy, float px, float py) {
        scaleX = sx;
        scaleY = sy;
        return super.postScale(sx, sy, px, py);
    }

    public float getAbsScaleX() {
        return Math.abs(scaleX);
    }

    public float getAbsScaleY() {
        return Math.abs(scaleY);
    }
}
