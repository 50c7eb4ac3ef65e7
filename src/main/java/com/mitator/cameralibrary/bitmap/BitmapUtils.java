package com.mitator.cameralibrary.bitmap;

import android.graphics.Bitmap;

import com.mitator.cameralibrary.config.SFCameraMethods;

public class BitmapUtils {

    /**
     * Rotated copy by degrees about the centre, sized to the rotated bounding box.
     */
    public static Bitmap getRotateBitmap(Bitmap bitmap, int degrees) {
        return SFCameraMethods.rotate(bitmap, degrees);
    }
}
