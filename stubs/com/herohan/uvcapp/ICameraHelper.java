package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.IButtonCallback;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;

import java.util.List;

/**
 * Stand-in for the USB camera library's camera helper (the library is not served here; see
 * README). Only the members the app calls.
 */
public interface ICameraHelper {

    interface StateCallback {
        void onAttach(UsbDevice device);

        void onDeviceOpen(UsbDevice device, boolean isFirstOpen);

        void onCameraOpen(UsbDevice device);

        void onCameraClose(UsbDevice device);

        void onDeviceClose(UsbDevice device);

        void onDetach(UsbDevice device);

        void onCancel(UsbDevice device);
    }

    void setStateCallback(StateCallback callback);

    void selectDevice(UsbDevice device);

    void openCamera();

    void closeCamera();

    void startPreview();

    void stopPreview();

    void release();

    ImageCaptureConfig getImageCaptureConfig();

    void setImageCaptureConfig(ImageCaptureConfig config);

    VideoCaptureConfig getVideoCaptureConfig();

    void setVideoCaptureConfig(VideoCaptureConfig config);

    Size getPreviewSize();

    List<Size> getSupportedSizeList();

    List<Integer> getSupportedFormatList();

    void addSurface(Object surface, boolean isRecordable);

    void removeSurface(Object surface);

    void setButtonCallback(IButtonCallback callback);

    void setFrameCallback(IFrameCallback callback, int pixelFormat);
}
