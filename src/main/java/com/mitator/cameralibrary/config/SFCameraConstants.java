package com.mitator.cameralibrary.config;

import com.mitator.cameralibrary.camera.SFCameraPreviewSize;

/**
 * Camera settings: the preferences file, its keys and their defaults.
 */
public class SFCameraConstants {

    public static final String SP_NAME = "sf_camera_config";
    public static final String KEY_CAMERA_TYPE = "camera_type";
    public static final String KEY_CAMERA_ID = "camera_id";
    public static final String KEY_ROTATE_ANGLE = "rotate_angle_";
    public static final String KEY_FLIP_FLAG = "flip_flag_";
    public static final String KEY_PREVIEW_SIZE = "preview_size";

    /** 1 Camera1, 2 Camera2, 3 UVC, 4 CameraX. */
    public static final int DEFAULT_CAMERA_TYPE = 1;

    /**
     * Held apart so that SFCameraPreviewSize's own presets are built before the default is read.
     */
    public static class DefaultPreviewSizeHolder {
        public static final SFCameraPreviewSize defaultSize = new SFCameraPreviewSize(640, 480);
    }
}
