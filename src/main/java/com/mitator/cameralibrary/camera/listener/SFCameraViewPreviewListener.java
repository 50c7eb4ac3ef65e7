package com.mitator.cameralibrary.camera.listener;

import android.graphics.Bitmap;

/**
 * Preview frames of a camera view, called on the camera's thread.
 */
public interface SFCameraViewPreviewListener {

    void onPreviewStart(int width, int height);

    void onCameraPreview(Bitmap bitmap);
}
