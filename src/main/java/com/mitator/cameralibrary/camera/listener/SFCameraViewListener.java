package com.mitator.cameralibrary.camera.listener;

import android.graphics.Rect;

import com.mitator.cameralibrary.bean.SFCameraCropPoint;

/**
 * Camera view status, always called on the main thread. Crop areas come in preview pixels.
 */
public interface SFCameraViewListener {

    void onOpenSuccess();

    void onCloseSuccess();

    void onOpenFailed(String msg);

    void onCameraError(String msg);

    void onCropRectError(String msg);

    void onCropRectUpdate(Rect rect);

    void onCropRectUpdate(SFCameraCropPoint cropPoint);
}
