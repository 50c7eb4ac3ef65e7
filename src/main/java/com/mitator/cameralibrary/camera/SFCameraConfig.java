/*
 * Reads camera settings from one private SharedPreferences file. Each getter goes to the
 * preferences at call time, so a value saved elsewhere is seen by the next call. Rotation and flip
 * are kept per camera id, and the preview size is stored as a string through SFCameraPreviewSize's
 * converters.
 */
package com.mitator.cameralibrary.camera;

import android.content.Context;
import android.content.SharedPreferences;

import com.mitator.cameralibrary.config.SFCameraConstants;

/**
 * Camera settings, read from the preferences file each time they are asked for.
 */
public class SFCameraConfig {

    public final ConfigSp configSp;

    public SFCameraConfig(Context context) {
        // ConfigSp's constructor is package-private, so outside the package a ConfigSp is reached
        // only through this field.
        configSp = new ConfigSp(context);
    }

    public static class ConfigSp {

        private final SharedPreferences sp;

        ConfigSp(Context context) {
            // Uses the application context, so the config does not keep a shorter-lived context
            // such as an Activity alive.
            sp = context.getApplicationContext().getSharedPreferences(SFCameraConstants.SP_NAME, Context.MODE_PRIVATE);
        }

        public int getCameraType() {
            return sp.getInt(SFCameraConstants.KEY_CAMERA_TYPE, SFCameraConstants.DEFAULT_CAMERA_TYPE);
        }

        public int getCameraId() {
            return sp.getInt(SFCameraConstants.KEY_CAMERA_ID, 0);
        }

        public int getRotateAngle(int cameraId) {
            // The id is appended to the key, so camera 1 reads "rotate_angle_1"; an unset camera
            // gives 0.
            return sp.getInt(SFCameraConstants.KEY_ROTATE_ANGLE + cameraId, 0);
        }

        /** True keeps the image as the camera gives it; false mirrors it horizontally. */
        public boolean getFlipFlag(int cameraId) {
            return sp.getBoolean(SFCameraConstants.KEY_FLIP_FLAG + cameraId, true);
        }

        public SFCameraPreviewSize getPreviewSize() {
            // An unsaved size reaches convertFromString as "".
            return SFCameraPreviewSize.convertFromString(sp.getString(SFCameraConstants.KEY_PREVIEW_SIZE, ""));
        }

        public void savePreviewSize(SFCameraPreviewSize size) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following getPreviewSize already sees the new size.
            sp.edit().putString(SFCameraConstants.KEY_PREVIEW_SIZE, SFCameraPreviewSize.convertToString(size)).apply();
        }
    }
}
