/*
 * openCamera checks authorization through SFCameraManager.checkAuth and then blocks in openDevice
 * until the device opens on a dedicated HandlerThread. startPreview sizes an ImageReader and
 * RenderScript buffers from the saved preview size and starts a capture session; its onConfigured
 * sets a repeating request and reports onOpenSuccess. Each frame is converted on the camera thread
 * into one reused Bitmap handed to previewCallback. The object's monitor guards the session,
 * device, reader and conversion buffers, which camera-thread callbacks and stop or close calls
 * from other threads share.
 */
package com.mitator.cameralibrary.camera.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.mitator.cameralibrary.camera.SFCameraConfig;
import com.mitator.cameralibrary.camera.SFCameraPreviewSize;
import com.mitator.cameralibrary.config.SFCameraMethods;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives a camera2 device whose preview goes to an ImageReader. Each YUV_420_888 image is packed
 * as NV21 and converted to an ARGB_8888 Bitmap with RenderScript, like the legacy camera. Expected
 * order: initialize, openCamera, startPreview, then stopPreview or closeCamera.
 */
public class Camera2Wrapper extends SFCamera {

    /**
     * How long openDevice waits for a state callback. A timeout leaves cameraDevice null, which
     * openDevice turns into IllegalStateException.
     */
    private static final long OPEN_TIMEOUT_MS = 3000;

    private final Context appContext;
    private final CameraManager cameraManager;
    private SFCameraConfig config;
    private String cameraId;
    /**
     * Used until openDevice reads the saved size, so getPreviewWidth and getPreviewHeight before
     * opening report this preset.
     */
    private SFCameraPreviewSize previewSize = SFCameraPreviewSize.PreviewSize640;

    /**
     * All device, session and image callbacks run on this thread through cameraHandler; openDevice
     * creates it and closeCamera quits it.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;

    //render script
    private RenderScript renderScript;
    private ScriptIntrinsicYuvToRGB yuvToRgbScript;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    /**
     * width*height*3/2 bytes: 640x480 gives 307200 luma plus 153600 chroma bytes, 460800 in all.
     */
    private byte[] nv21;
    /**
     * Reused for every frame, so a listener gets the same Bitmap each time. Its pixels are
     * overwritten by the next frame and closeCamera recycles it, so keeping a frame needs a copy.
     */
    private Bitmap previewBitmap;

    public Camera2Wrapper(Context context) {
        appContext = context.getApplicationContext();
        cameraManager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    protected void initialize(SFCameraConfig configs) {
        // Only stores the config; settings are read when openDevice runs, so changes saved before
        // opening are honoured.
        this.config = configs;
    }

    @Override
    public void openCamera() {
        // Read once into a local so the null check and the calls use one reference even if the
        // field is replaced meanwhile.
        CameraStatusCallback callback = this.statusCallback;
        // Sent before the authorization check, so a refused check reports onOpenStart and then
        // onOpenFailed.
        if (callback != null) callback.onOpenStart(config);

        // A nonzero result aborts the open with onOpenFailed and leaves the device null.
        int res = SFCameraManager.checkAuth(appContext);
        SFCameraMethods.printLogI("camera 2 check sf res:" + res);
        if (res != 0) {
            if (callback != null) {
                callback.onOpenFailed("SF-2 permission denied(" + res + ")");
            }
            return;
        }
        // openDevice throws on failure, so such failures reach openCamera's caller as exceptions
        // rather than as onOpenFailed.
        openDevice();
    }

    /**
     * Opens the configured camera and waits for it; throws when it does not open in time.
     */
    void openDevice() {
        // A second call while the device is open does nothing.
        if (cameraDevice != null) {
            return;
        }
        // The saved integer id becomes camera2's string id, e.g. 0 becomes "0".
        cameraId = String.valueOf(config.configSp.getCameraId());
        previewSize = config.configSp.getPreviewSize();
        SFCameraMethods.printLogI("camera wrap 2 open id:" + cameraId + ", size:" + previewSize);

        cameraThread = new HandlerThread("sf_camera2");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        // The open result arrives on the camera thread. onOpened, onDisconnected and onError each
        // count the latch down, so this thread stops waiting on any outcome.
        final CountDownLatch opened = new CountDownLatch(1);
        try {
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    opened.countDown();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Counts down without setting cameraDevice, so the wait ends and openDevice
                    // throws.
                    camera.close();
                    opened.countDown();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    opened.countDown();
                    CameraStatusCallback callback = statusCallback;
                    if (callback != null) callback.onCameraError(new RuntimeException("camera 2 error:" + error));
                }
            }, cameraHandler);
            // The await result is not checked; the null test below covers a timeout, a disconnect
            // and an error alike.
            opened.await(OPEN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (CameraAccessException | InterruptedException e) {
            throw new RuntimeException("camera 2 open exception:" + e.getMessage(), e);
        }
        if (cameraDevice == null) {
            throw new IllegalStateException("camera 2 open failed, id:" + cameraId);
        }
    }

    @Override
    public void startPreview() {
        if (cameraDevice == null) {
            SFCameraMethods.printLogI("sf camera 2 start preview, not open");
            return;
        }
        int width = previewSize.width;
        int height = previewSize.height;
        // The listener uses acquireLatestImage, which drops older queued images, so with room for
        // 2 images a slow conversion skips frames.
        imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
        imageReader.setOnImageAvailableListener(imageListener, cameraHandler);

        renderScript = RenderScript.create(appContext);
        // U8_4 matches the intrinsic's four-channel RGBA output.
        yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
        nv21 = new byte[width * height * 3 / 2];
        // One-dimensional byte allocation holding a whole NV21 frame as the intrinsic's input.
        inputAllocation = Allocation.createTyped(renderScript,
                new Type.Builder(renderScript, Element.U8(renderScript)).setX(nv21.length).create(), Allocation.USAGE_SCRIPT);
        // RGBA_8888 bytes match an ARGB_8888 Bitmap's memory layout, so copyTo fills previewBitmap
        // directly.
        outputAllocation = Allocation.createTyped(renderScript,
                new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(width).setY(height).create(), Allocation.USAGE_SCRIPT);
        previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        if (previewCallback != null) {
            // Reports the size before frames start.
            previewCallback.onPreviewStart(width, height);
        }
        try {
            // The reader's surface is the only output; onConfigured or onConfigureFailed later
            // arrive on cameraHandler.
            cameraDevice.createCaptureSession(Collections.singletonList(imageReader.getSurface()), sessionCallback, cameraHandler);
        } catch (CameraAccessException e) {
            throw new RuntimeException("camera 2 session exception:" + e.getMessage(), e);
        }
        // Armed so a preview that never delivers a frame is detected.
        armErrorTimer();
    }

    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            CameraStatusCallback callback = statusCallback;
            try {
                // Holding the lock stops closeCamera from nulling the device or reader between the
                // check and the request. If close already ran, the late session is closed instead
                // of kept.
                synchronized (Camera2Wrapper.this) {
                    if (cameraDevice == null || imageReader == null) {
                        session.close();
                        return;
                    }
                    captureSession = session;
                    CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    builder.addTarget(imageReader.getSurface());
                    // No capture callback is needed, since frames reach imageListener through the
                    // reader.
                    session.setRepeatingRequest(builder.build(), null, cameraHandler);
                }
                // Success is reported only once frames are requested, not when the device opens.
                if (callback != null) callback.onOpenSuccess();
            } catch (Exception e) {
                SFCameraMethods.printLogE("camera 2 repeating request exception:", e);
                if (callback != null) callback.onOpenFailed(e.getMessage());
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            CameraStatusCallback callback = statusCallback;
            if (callback != null) callback.onOpenFailed("camera 2 configure failed, size:" + previewSize);
        }
    };

    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            try {
                // A frame arrived, so the no-frame error timer is cancelled and then re-armed in
                // finally.
                cancelErrorTimers();
                // The conversion below is skipped when convertPaused is set or
                // needRefreshImageByTimeArray returns false. The finally block still closes the
                // image and re-arms the timer.
                calSkipCount();
                if (convertPaused) return;
                if (!needRefreshImageByTimeArray()) return;

                // Same lock as closeCamera, so buffers are not destroyed and previewBitmap not
                // recycled mid-conversion; a null previewBitmap means the camera was closed.
                synchronized (Camera2Wrapper.this) {
                    if (previewBitmap == null) return;
                    packNv21(image.getPlanes(), previewSize.width, previewSize.height, nv21);
                    inputAllocation.copyFrom(nv21);
                    yuvToRgbScript.setInput(inputAllocation);
                    // Runs the YUV-to-RGB intrinsic over every output pixel, reading the NV21
                    // bytes just copied in.
                    yuvToRgbScript.forEach(outputAllocation);
                    outputAllocation.copyTo(previewBitmap);

                    CameraPreviewCallback callback = previewCallback;
                    // Runs on the camera thread with the lock held, so stopPreview and closeCamera
                    // wait until the listener returns.
                    if (callback != null) callback.onPreviewFrame(previewBitmap);
                }
            } catch (Throwable t) {
                // Swallowed so one bad frame does not stop the camera thread.
                t.printStackTrace();
            } finally {
                // Runs on every path, including the early returns, so the reader's image slots are
                // freed.
                image.close();
                calTimeArray();
                armErrorTimer();
            }
        }
    };

    /**
     * Packs the three YUV_420_888 planes, whatever their strides, as NV21: the Y rows, then V and U
     * interleaved at half resolution.
     */
    static void packNv21(Image.Plane[] planes, int width, int height, byte[] out) {
        int pos = 0;
        ByteBuffer y = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        for (int row = 0; row < height; row++) {
            // A row can be padded: with stride 704 and width 640, each row starts 704 bytes after
            // the last and only 640 are copied.
            y.position(row * yRowStride);
            y.get(out, pos, width);
            pos += width;
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int rowStride = planes[1].getRowStride();
        int pixelStride = planes[1].getPixelStride();
        // Chroma is half size both ways, so 640x480 gives 240 rows of 320 V,U pairs. Both the V
        // and U planes are indexed with plane 1's strides.
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // The index works whether chroma samples are packed (pixelStride 1) or interleaved
                // (pixelStride 2).
                int index = row * rowStride + col * pixelStride;
                out[pos++] = v.get(index);
                out[pos++] = u.get(index);
            }
        }
    }

    @Override
    public void stopPreview() {
        cancelErrorTimers();
        synchronized (this) {
            if (captureSession != null) {
                // Only the session is closed; the device, reader and RenderScript buffers stay
                // until closeCamera.
                captureSession.close();
                captureSession = null;
            }
        }
    }

    @Override
    public void closeCamera() {
        SFCameraMethods.printLogI("sf camera wrap 2 close enter");
        cancelErrorTimers();
        // Under the lock, so a frame being converted finishes before its buffers are destroyed,
        // and sessionCallback sees the nulls.
        synchronized (this) {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            if (previewBitmap != null) {
                previewBitmap.recycle();
                previewBitmap = null;
            }
            if (yuvToRgbScript != null) {
                yuvToRgbScript.destroy();
                yuvToRgbScript = null;
            }
            if (inputAllocation != null) {
                inputAllocation.destroy();
                inputAllocation = null;
            }
            if (outputAllocation != null) {
                outputAllocation.destroy();
                outputAllocation = null;
            }
            if (renderScript != null) {
                renderScript.destroy();
                renderScript = null;
            }
        }
        if (cameraThread != null) {
            // Outside the lock; quitSafely lets callbacks already queued run first, and those find
            // the fields nulled.
            cameraThread.quitSafely();
            cameraThread = null;
            cameraHandler = null;
        }
        CameraStatusCallback statusCallback = this.statusCallback;
        // Reported after every resource is released.
        if (statusCallback != null) statusCallback.onClosed();
        cancelErrorTimers();
        SFCameraMethods.printLogI("sf camera 2 close finish");
    }

    @Override
    public List<SFCameraPreviewSize> getSupportedPreviewSize() {
        if (cameraDevice == null) {
            // Null, not empty, while no device is open.
            return null;
        }
        return SFCameraMethods.getSupportCameraPreviewSize(cameraManager, cameraId);
    }

    @Override
    public int getPreviewWidth() {
        return previewSize.width;
    }

    @Override
    public int getPreviewHeight() {
        return previewSize.height;
    }
}
