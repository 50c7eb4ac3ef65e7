package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.IButtonCallback;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the USB camera library's camera helper (the library is not served here; see
 * README). No USB camera is ever attached: no state callback fires, no camera opens and no frame
 * arrives; size and format lists are empty.
 */
public class CameraHelper implements ICameraHelper {

    private StateCallback stateCallback;
    private ImageCaptureConfig imageCaptureConfig = new ImageCaptureConfig();
    private VideoCaptureConfig videoCaptureConfig = new VideoCaptureConfig();

    @Override
    public void setStateCallback(StateCallback callback) {
        stateCallback = callback;
    }

    @Override
    public void selectDevice(UsbDevice device) {
    }

    @Override
    public void openCamera() {
    }

    @Override
    public void closeCamera() {
    }

    @Override
    public void startPreview() {
    }

    @Override
    public void stopPreview() {
    }

    @Override
    public void release() {
        stateCallback = null;
    }

    @Override
    public ImageCaptureConfig getImageCaptureConfig() {
        return imageCaptureConfig;
    }

    @Override
    public void setImageCaptureConfig(ImageCaptureConfig config) {
        imageCaptureConfig = config;
    }

    @Override
    public VideoCaptureConfig getVideoCaptureConfig() {
        return videoCaptureConfig;
    }

    @Override
    public void setVideoCaptureConfig(VideoCaptureConfig config) {
        videoCaptureConfig = config;
    }

    @Override
    public Size getPreviewSize() {
        return null;
    }

    @Override
    public List<Size> getSupportedSizeList() {
        return new ArrayList<>();
    }

    @Override
    public List<Integer> getSupportedFormatList() {
        return new ArrayList<>();
    }

    @Override
    public void addSurface(Object surface, boolean isRecordable) {
    }

    @Override
    public void removeSurface(Object surface) {
    }

    @Override
    public void setButtonCallback(IButtonCallback callback) {
    }

    @Override
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
    }
}
