package com.mitator.cameralibrary.camera.controller;

import android.content.Context;

/**
 * Camera type 4. CameraX is not available to this build, so this camera runs on Camera2Wrapper,
 * the camera2 preview that CameraX itself is built on.
 */
public class CameraXWrapper extends Camera2Wrapper {

    public CameraXWrapper(Context context) {
        super(context);
    }
}
