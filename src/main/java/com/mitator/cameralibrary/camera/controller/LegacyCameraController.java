/*
 * Runs a device camera through the legacy android.hardware.Camera API and turns each NV21 preview
 * frame into an ARGB bitmap with the RenderScript YUV-to-RGB intrinsic. initialize stores the
 * config. openCamera opens the configured camera and applies size, format and frame rate.
 * startPreview builds the RenderScript objects and bitmap, queues the single buffer and starts
 * frames flowing into onPreviewFrame, which converts each one and hands the bitmap to the preview
 * callback under this object's lock. stopPreview tears down the conversion objects but keeps the
 * camera, while closeCamera also releases the camera and reports onClosed.
 */
package com.mitator.cameralibrary.camera.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.mitator.cameralibrary.camera.SFCameraConfig;
import com.mitator.cameralibrary.camera.SFCameraPreviewSize;
import com.mitator.cameralibrary.config.SFCameraMethods;

import java.util.List;

@SuppressWarnings("deprecation")
class LegacyCameraController extends SFCamera implements Camera.PreviewCallback {

    private Camera camera;
    private Context appContext;
    private int cameraId;
    /**
     * Gives the camera an off-screen target in openCamera, so preview runs without any view on
     * screen and frames are read through the callback.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * This single NV21 buffer is sized in openCamera and queued in startPreview, and
     * onPreviewFrame hands it back after every frame.
     */
    private byte[] previewBuffer;
    private SFCameraPreviewSize previewSize;
    private SFCameraConfig config;

    //render script
    private RenderScript renderScript;
    /**
     * These allocations are built lazily on the first frame against the current renderScript:
     * input holds raw NV21 bytes and output holds RGBA pixels at preview size.
     */
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private ScriptIntrinsicYuvToRGB yuvToRgbScript;
    /**
     * A null builder tells onPreviewFrame to rebuild the matching allocation, which is why stop
     * and close reset both.
     */
    private Type.Builder inputTypeBuilder;
    private Type.Builder outputTypeBuilder;
    /**
     * The same bitmap is reused for every frame and passed to the preview callback, so its
     * contents are overwritten by the next frame.
     */
    private Bitmap previewBitmap;

    public LegacyCameraController(Context context) {
        appContext = context.getApplicationContext();

        surfaceTexture = new SurfaceTexture(0);
    }

    @Override
    public void initialize(SFCameraConfig config) {
        this.config = config;
        // Gives getPreviewWidth and getPreviewHeight a 640x480 value before openCamera reads the
        // stored size.
        previewSize = SFCameraPreviewSize.PreviewSize640;
    }

    @Override
    public void closeCamera() {
        SFCameraMethods.printLogI("sf camera wrap 1 close enter");

        cancelErrorTimers();

        if (null != camera) {
            camera.setPreviewCallbackWithBuffer(null);

            SFCameraMethods.printLogI("sf camera manager stopPreview 1");
            camera.stopPreview();
            SFCameraMethods.printLogI("sf camera manager stopPreview 2");
        }

        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }

        if (yuvToRgbScript != null) {
            yuvToRgbScript.destroy();
            yuvToRgbScript = null;
        }
        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
        if (inputAllocation != null) {
            inputAllocation.destroy();
            inputAllocation = null;
        }

        if (outputAllocation != null) {
            outputAllocation.destroy();
            outputAllocation = null;
        }

        inputTypeBuilder = null;
        outputTypeBuilder = null;

        // The camera is released after the conversion objects are destroyed and before onClosed is
        // reported.
        if (camera != null) {
            camera.release();
        }

        CameraStatusCallback statusCallback = this.statusCallback;
        if (statusCallback != null) statusCallback.onClosed();
        cancelErrorTimers();

        // Clearing the reference lets a later startPreview reopen the device through openCamera.
        camera = null;
        previewBuffer = null;

        SFCameraMethods.printLogI("sf camera 1 close finish");
    }

    @Override
    public int getPreviewHeight() {
        return previewSize.height;
    }

    @Override
    public int getPreviewWidth() {
        return previewSize.width;
    }

    @Override
    public List<SFCameraPreviewSize> getSupportedPreviewSize() {
        if (camera == null) {
            return null;
        } else {
            return SFCameraMethods.getSupportCameraPreviewSize(camera);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            cancelErrorTimers();

            calSkipCount();

            // With a buffer callback, the camera delivers frames only into queued buffers. The
            // single buffer is therefore returned before any early return; otherwise frames would
            // stop arriving.
            this.camera.addCallbackBuffer(data);

            if (convertPaused) return;

            if (!needRefreshImageByTimeArray()) return;

            // The input length follows the actual frame: for example, a 640x480 NV21 frame gives
            // 460800 bytes.
            if (inputTypeBuilder == null) {
                inputTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript)).setX(data.length);
                Type inputType = inputTypeBuilder.create();
                inputAllocation = Allocation.createTyped(renderScript, inputType, Allocation.USAGE_SCRIPT);
            }

            if (outputTypeBuilder == null) {
                outputTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(previewSize.width).setY(previewSize.height);
                Type outputType = outputTypeBuilder.create();
                outputAllocation = Allocation.createTyped(renderScript, outputType, Allocation.USAGE_SCRIPT);
            }

            // Conversion and delivery share one lock, so code that synchronizes on the controller
            // never sees previewBitmap half written.
            synchronized (LegacyCameraController.this) {
                inputAllocation.copyFrom(data);
                yuvToRgbScript.setInput(inputAllocation);
                yuvToRgbScript.forEach(outputAllocation);
                outputAllocation.copyTo(previewBitmap);

                CameraPreviewCallback callback = LegacyCameraController.this.previewCallback;
                if (callback != null) callback.onPreviewFrame(previewBitmap);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // This runs for skipped frames too. The error timer is cancelled at the top and
            // re-armed here, so it keeps restarting while frames arrive.
            calTimeArray();
            armErrorTimer();
        }
    }

    @Override
    public void openCamera() {
        this.cameraId = config.configSp.getCameraId();

        SFCameraMethods.printLogI("camera wrap 1 open id:" + cameraId);

        CameraStatusCallback callback = this.statusCallback;
        if (callback != null) callback.onOpenStart(config);

        // A nonzero checkAuth result stops the open and is reported through onOpenFailed with that
        // code, and the camera is left untouched.
        int res = SFCameraManager.checkAuth(appContext);
        SFCameraMethods.printLogI("camera 1 check sf res:" + res);
        if (res != 0) {
            if (callback != null) {
                callback.onOpenFailed("SF-1 permission denied(" + res + ")");
            }
            return;
        }

        if (camera == null) {
            try {
                camera = Camera.open(cameraId);
                SFCameraMethods.printLogI("camera wrap 1 open success");
            } catch (Exception e) {
                SFCameraMethods.printLogE("camera wrap openCamera:" + cameraId + ", camera count:" + Camera.getNumberOfCameras() + ", exception:", e);

                //fallback
                SystemClock.sleep(500);
                // After a 500 ms pause, Camera.open() with no id is tried, which opens the first
                // back-facing camera. If that yields null, the first exception is rethrown.
                camera = Camera.open();
                if (camera == null) {
                    SFCameraMethods.printLogE("camera wrap openCamera try failed");
                    throw e;
                } else {
                    SFCameraMethods.printLogE("camera wrap openCamera try success");
                }
            }
        }

        if (camera != null) {

            List<SFCameraPreviewSize> supportedSizes = null;
            try {
                Camera.Parameters cameraParameters = camera.getParameters();

                // The stored size is tried first. If the camera rejects it, the catch takes a size
                // from the supported list, saves it to the config and reports
                // onCameraParamChanged.
                previewSize = config.configSp.getPreviewSize();

                supportedSizes = camera != null ? SFCameraMethods.getSupportCameraPreviewSize(camera) : null;

                SFCameraMethods.printLogI("set camera param mPreviewSize:" + previewSize + ", support size:" + supportedSizes + ", support formats:" + cameraParameters.getSupportedPreviewFormats());

                cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
                camera.setParameters(cameraParameters);
            } catch (Exception ex) {
                SFCameraMethods.printLogE("camera 1 setCameraParameters exception:", ex);

                try {
                    previewSize = SFCameraMethods.getSuitablePreviewSize(supportedSizes);

                    SFCameraMethods.printLogI("camera 1 getSuitablePreviewSize size:" + previewSize);

                    Camera.Parameters cameraParameters = camera.getParameters();
                    cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
                    camera.setParameters(cameraParameters);

                    config.configSp.savePreviewSize(previewSize);

                    if (callback != null) callback.onCameraParamChanged(config);
                } catch (Exception e) {
                    SFCameraMethods.printLogE("camera 1-2 setCameraParameters exception:", e);

                    if (callback != null) {
                        callback.onOpenFailed("Set camera preview size failed, current:" + previewSize + ", supported:" + supportedSizes);
                    }
                }
            }

            //preview buffer
            previewBuffer = new byte[previewSize.width * previewSize.height * 3 / 2];

            // The buffer above holds NV21 at width * height * 3 / 2 bytes (640x480 gives 460800),
            // and NV21 is set here to match.
            try {
                Camera.Parameters cameraParameters = camera.getParameters();

                cameraParameters.setPreviewFormat(ImageFormat.NV21);

                List<Integer> rateList = cameraParameters.getSupportedPreviewFrameRates();

                SFCameraMethods.printLogI("camera 1 getSuitablePreviewSize supportedPreviewFrameRates:" + rateList);
                if (rateList != null && !rateList.isEmpty()) {
                    // The rate is the first listed one from 20 up to but not including 30,
                    // otherwise the first in the list: [15, 24, 30] gives 24, and [15, 30] gives
                    // 15.
                    int frameRate = rateList.get(0);

                    for (Integer rate : rateList) {
                        if (rate >= 20 && rate < 30) {
                            frameRate = rate;
                            break;
                        }
                    }

                    cameraParameters.setPreviewFrameRate(frameRate);
                    SFCameraMethods.printLogI("camera 1 getSuitablePreviewSize frameRate:" + frameRate);
                }


                camera.setParameters(cameraParameters);
            } catch (Exception e) {
                SFCameraMethods.printLogE("camera 2 setCameraParameters exception:", e);
            }

            try {
                camera.setPreviewTexture(surfaceTexture);
            } catch (Exception e) {
                SFCameraMethods.printLogE("camera 3 setPreviewTexture exception:", e);
            }
        }
    }

    @Override
    public void startPreview() {
        if (camera == null) {
            SFCameraMethods.printLogI("sf camera 1 start preview open");
            openCamera();
        }

        // The buffer is queued and the callback registered before the preview starts, so the first
        // frame already has a buffer to land in.
        camera.addCallbackBuffer(previewBuffer);
        camera.setPreviewCallbackWithBuffer(this);

        int sizeWidth = previewSize.width;
        int sizeHeight = previewSize.height;

        //render script
        renderScript = RenderScript.create(appContext);
        // These objects are created on every start because stopPreview destroys them. The builders
        // are null at this point, so the first frame rebuilds the allocations against this
        // context.
        yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));

        previewBitmap = Bitmap.createBitmap(sizeWidth, sizeHeight, Bitmap.Config.ARGB_8888);

        SFCameraMethods.printLogI("before preview width:" + sizeWidth + ", height:" + sizeHeight);
        if (previewCallback != null) {
            previewCallback.onPreviewStart(sizeWidth, sizeHeight);
        }

        camera.startPreview();
        SFCameraMethods.printLogI("start preview size:" + previewSize.getString() + ", buffer size:" + (previewBuffer == null ? null : previewBuffer.length));
        CameraStatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onOpenSuccess();
        }
        // The timer is armed once preview runs, and from here each frame cancels and re-arms it.
        armErrorTimer();
    }

    @Override
    public void stopPreview() {

        // This teardown matches closeCamera but keeps the camera open, so startPreview can restart
        // without reopening it.
        cancelErrorTimers();

        if (null != camera) {
            camera.setPreviewCallbackWithBuffer(null);

            SFCameraMethods.printLogI("sf camera manager stopPreview 1");
            camera.stopPreview();
            SFCameraMethods.printLogI("sf camera manager stopPreview 2");
        }

        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }

        if (yuvToRgbScript != null) {
            yuvToRgbScript.destroy();
            yuvToRgbScript = null;
        }
        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
        if (inputAllocation != null) {
            inputAllocation.destroy();
            inputAllocation = null;
        }

        if (outputAllocation != null) {
            outputAllocation.destroy();
            outputAllocation = null;
        }

        inputTypeBuilder = null;
        outputTypeBuilder = null;
    }
}
