/*
 * Base for camera controllers: it holds the status and preview listeners, a frame-rate counter
 * used to thin out converted frames, and a main-thread watchdog that reports a stalled stream. Per
 * frame, a subclass calls calSkipCount and needRefreshImageByTimeArray to decide whether to
 * convert, then calTimeArray to count the frame. A subclass that re-arms the watchdog on each
 * frame gets onCameraError only after about five seconds without one.
 */
package com.mitator.cameralibrary.camera.controller;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mitator.cameralibrary.camera.SFCameraConfig;
import com.mitator.cameralibrary.camera.SFCameraPreviewSize;
import com.mitator.cameralibrary.config.SFCameraMethods;
import com.mitator.cameralibrary.utils.FrameRateCounter;
import com.mitator.cameralibrary.utils.LogUtils;

import java.util.List;

public abstract class SFCamera {

    protected boolean convertPaused = false;

    /**
     * Lifecycle listener; onCameraError is raised from the watchdog on the main thread.
     */
    public interface CameraStatusCallback {

        void onOpenStart(SFCameraConfig configs);

        void onOpenSuccess();

        void onOpenFailed(String msg);

        void onClosed();

        void onCameraError(Throwable e);

        void onCameraParamChanged(SFCameraConfig configs);
    }
    protected CameraStatusCallback statusCallback;

    public CameraStatusCallback getCameraStatusCallback() {
        return statusCallback;
    }

    public void setCameraStatusCallback(CameraStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public interface CameraPreviewCallback {
        void onPreviewStart(int width, int height);

        void onPreviewFrame(Bitmap frame);
    }
    protected CameraPreviewCallback previewCallback;

    public CameraPreviewCallback getCameraPreviewCallback() {
        return previewCallback;
    }

    public void setCameraPreviewCallback(CameraPreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
    }

    protected final FrameRateCounter frameCounter = new FrameRateCounter();

    /**
     * Starts at 1, so each frame passes needRefreshImageByTimeArray until calSkipCount raises it.
     */
    protected int skipCount = 1;
    /**
     * Re-evaluated only when the frame count is a multiple of 5. At 48 fps or more the skip is the
     * rate divided by 15, truncated: 60 fps gives 4 and 50 fps gives 3. Below 48 fps every frame
     * is kept, so the value is never below 1 and the modulo never divides by zero.
     */
    public final void calSkipCount() {
        if ((frameCounter.getCount() % 5) == 0L) {
            double fps = frameCounter.getFps();
            if (fps >= 58) {
                skipCount = (int) (fps / 15);
            } else if (fps >= 48) {
                skipCount = (int) (fps / 15);
            } else {
                skipCount = 1;
            }
        }
    }

    /**
     * With skipCount 4, frame counts 4, 8 and 12 pass, while 5, 6 and 7 do not.
     */
    public final boolean needRefreshImageByTimeArray() {
        return frameCounter.getCount() % skipCount == 0L;
    }

    public final void calTimeArray() {
        frameCounter.recordFrame();
    }

    protected abstract void initialize(SFCameraConfig configs);
    //release后需要重新initialize
    public void release() {
        SFCameraMethods.printLogI("sf camera release enter");
        // Timers are cancelled first so no watchdog message reaches the listeners during the
        // close. The listeners are nulled last, so closeCamera still sees them.
        cancelErrorTimers();
        closeCamera();
        frameCounter.reset();
        statusCallback = null;
        previewCallback = null;
        SFCameraMethods.printLogI("sf camera release end");
    }
    //close要保持release的效果，且可以再次重新打开
    public abstract void openCamera();

    public abstract void closeCamera();

    public abstract void startPreview();

    public abstract void stopPreview();

    public abstract List<SFCameraPreviewSize> getSupportedPreviewSize();

    public abstract int getPreviewWidth();

    public abstract int getPreviewHeight();

    public void pauseConvertImage(boolean pause) {
        convertPaused = pause;
    }

    private boolean cameraErrorPending = false;

    private static final int WHAT_CAMERA_ERROR = 16;

    private static final int WHAT_CAMERA_CHECK_ERROR = 32;

    /**
     * Runs on the main looper. Stage one fires after 3 s, marks an error pending and schedules
     * stage two 2 s later; stage two reports the interruption only if nothing cleared the flag
     * meanwhile.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case WHAT_CAMERA_ERROR:
                    LogUtils.print( "sfcamera WHAT_CAMERA_ERROR");
                    // Cancelling clears the flag, so it has to be set again afterwards.
                    cancelErrorTimers();
                    cameraErrorPending = true;
                    handler.sendEmptyMessageDelayed(WHAT_CAMERA_CHECK_ERROR, 2000);
                    break;
                case WHAT_CAMERA_CHECK_ERROR:
                    LogUtils.print("sfcamera re WHAT_CAMERA_ERROR:"+cameraErrorPending);
                    if (cameraErrorPending) {
                        cancelErrorTimers();
                        if (statusCallback != null) {
                            statusCallback.onCameraError(new RuntimeException("相机出图中断"));
                        }
                    } else {
                        cancelErrorTimers();
                    }
                    break;
            }
        }
    };

    protected void armErrorTimer() {
        cancelErrorTimers();
        handler.sendEmptyMessageDelayed(WHAT_CAMERA_ERROR, 3000);

    }

    /**
     * Clears the pending flag and every queued message of this handler, which disarms both stages.
     */
    protected void cancelErrorTimers() {
        cameraErrorPending = false;
        handler.removeCallbacksAndMessages(null);
        handler.removeMessages(WHAT_CAMERA_ERROR);
        handler.removeMessages(WHAT_CAMERA_CHECK_ERROR);

    }
}
