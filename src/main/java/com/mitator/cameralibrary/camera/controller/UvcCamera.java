/*
 * Drives a USB video-class camera through a camera helper and turns its YUV frames into an ARGB
 * Bitmap with a RenderScript intrinsic. initialize must run first; openCamera then builds a helper
 * whose state callbacks select the device, check authorization, open it, start preview and install
 * the frame callback. Each frame cancels the watchdog, may be skipped by the base-class rate
 * thinning, is converted into the shared previewBitmap and handed to the preview listener, and
 * then re-arms the watchdog. closeCamera stops preview and frees the surfaces but keeps the
 * helper; release frees everything and needs initialize again.
 */
package com.mitator.cameralibrary.camera.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.view.Surface;

import com.herohan.uvcapp.CameraHelper;
import com.herohan.uvcapp.ICameraHelper;
import com.serenegiant.usb.IButtonCallback;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.mitator.cameralibrary.camera.SFCameraConfig;
import com.mitator.cameralibrary.camera.SFCameraPreviewSize;
import com.mitator.cameralibrary.config.SFCameraMethods;
import com.mitator.cameralibrary.utils.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class UvcCamera extends SFCamera {
    private Context context;

    /**
     * A null builder means the matching allocation is rebuilt on the next converted frame;
     * beginPreview and release clear both builders.
     */
    private Type.Builder inputTypeBuilder;
    private Allocation inputAllocation;
    private ScriptIntrinsicYuvToRGB yuvConverter;
    private RenderScript renderScript;
    private Type.Builder outputTypeBuilder;
    private Allocation outputAllocation;
    /**
     * One Bitmap is reused for every frame, so the listener receives the same instance each time,
     * overwritten by the next conversion.
     */
    private Bitmap previewBitmap;

    private ICameraHelper cameraHelper;
    private UsbDevice usbDevice;

    private SFCameraConfig cameraConfig;

    /**
     * Starts at 640x480 and is overwritten in place by updatePreviewSize once the opened camera
     * reports its size.
     */
    private final SFCameraPreviewSize previewSize = new SFCameraPreviewSize(640, 480);

    private SurfaceTexture surfaceTexture;

    private Surface previewSurface;

    /**
     * Set by onCameraOpen and cleared by onCameraClose and selectUsbDevice; openCamera replaces
     * the helper only while it is false.
     */
    private boolean cameraOpened = false;

    public UvcCamera(Context context) {
        this.context = context;
    }

    @Override
    public int getPreviewHeight() {
        return previewSize.height;
    }

    @Override
    public int getPreviewWidth() {
        return previewSize.width;
    }

    /**
     * Preview is started from onCameraOpen through beginPreview, so nothing happens here.
     */
    @Override
    public void startPreview() {

    }

    @Override
    public synchronized void stopPreview() {
        cancelErrorTimers();
        if (cameraHelper != null) {
            cameraHelper.stopPreview();
        }
    }

    @Override
    public void closeCamera(){
        // The nested lock on the same object is reentrant. The helper is only closed here, not
        // released, so a later openCamera keeps it unless onCameraClose has marked the camera
        // closed.
        synchronized (this) {
            LogUtils.print( "camera uvc close camera start");

            synchronized (this) {
                cancelErrorTimers();
                if (cameraHelper != null) {
                    cameraHelper.stopPreview();
                }
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (previewSurface != null) {
                previewSurface.release();
                previewSurface = null;
            }
            if (cameraHelper != null) {
                cameraHelper.closeCamera();
            }
            LogUtils.print( "camera uvc close camera finish");


        }
    }

    @Override
    public void openCamera() {
        LogUtils.print( "camera uvc open camera start");


        // Recreates the surfaces that closeCamera or release freed.
        createSurface();

        // A helper whose camera is not open is discarded, so the block below builds a fresh one
        // wired to this state callback.
        if (!cameraOpened) {
            releaseHelper();
        }
        if (cameraHelper == null) {
            cameraHelper = new CameraHelper();
            cameraHelper.setStateCallback(stateCallback);
            cameraHelper.setImageCaptureConfig(cameraHelper
                    .getImageCaptureConfig().setJpegCompressionQuality(90));
            cameraHelper.setVideoCaptureConfig(cameraHelper
                    .getVideoCaptureConfig()
                    .setBitRate(6553600)
                    .setVideoFrameRate(25).setIFrameInterval(1));
        }
        LogUtils.print( "camera uvc open camera finish");

    }

    @Override
    public List<SFCameraPreviewSize> getSupportedPreviewSize() {
        // Returns null, not an empty list, before openCamera has built a helper or after release.
        if (cameraHelper == null) {
            return null;
        }
        List<SFCameraPreviewSize> previewSizes = new ArrayList<>();
        List<Size> sizes = cameraHelper.getSupportedSizeList();
        for (Size size : sizes) {
            previewSizes.add(new SFCameraPreviewSize(size.width, size.height));
        }
        return previewSizes;
    }

    @Override
    public void release() {
        LogUtils.print("uvc camera wrap release start");
        releaseHelper();

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }

        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }

        if (yuvConverter != null) {
            yuvConverter.destroy();
            yuvConverter = null;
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
        // With the helper and surfaces already null, the closeCamera that super.release calls only
        // cancels the timers; super.release then drops both listeners.
        super.release();
        LogUtils.print("uvc camera wrap release finish");
    }

    @Override
    protected void initialize(SFCameraConfig configs) {
        cameraConfig = configs;
        // Must run before any frame arrives: onFrame builds its allocations on this RenderScript
        // and converts with this intrinsic, and release destroys both.
        renderScript = RenderScript.create(context);
        yuvConverter = ScriptIntrinsicYuvToRGB.create(renderScript,Element.U8_4(renderScript));
    }

    private void releaseHelper() {
        LogUtils.print( "uvc camera wrap release helper:"+cameraHelper);
        if (cameraHelper != null) {
            cameraHelper.release();
            cameraHelper = null;
        }
        // Forgotten with the helper, so the next helper's onAttach selects the device again.
        usbDevice = null;
    }

    private void createSurface() {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(0);
        }
        if (previewSurface == null) {
            previewSurface = new Surface(surfaceTexture);
        }
    }
    
    private final IFrameCallback frameCallback = new IFrameCallback() {
        private byte[] frame;
        private long frameIndex = 0;

        @Override
        public void onFrame(ByteBuffer byteBuffer) {
            // Returning before the try skips the finally, so frames without a listener are neither
            // counted nor re-arm the watchdog.
            if (previewCallback == null || cameraHelper == null) {
                return;
            }
            try {
                // A frame arrived, so the pending stall check is dropped; the finally re-arms it
                // for the next 3 s.
                cancelErrorTimers();
                calSkipCount();
                // Skipped frames still go through the finally, so they are counted and keep the
                // watchdog armed.
                if (!needRefreshImageByTimeArray()) {
                    return;
                }

                // Sized from the first buffer's capacity after each beginPreview and reused for
                // every later frame.
                if (inputTypeBuilder == null) {
                    frame = new byte[byteBuffer.capacity()];
                }
                //在rs进行yuv格式转rgb的时候申请大小
                if (inputTypeBuilder == null) {
                    // Uses one unsigned byte per element, matching the length of the raw frame.
                    inputTypeBuilder = new Type.Builder(renderScript,Element.U8(renderScript)).setX(frame.length);
                    //可以理解为输入碗
                    inputAllocation = Allocation.createTyped(renderScript, inputTypeBuilder.create(), Allocation.USAGE_SCRIPT);
                }

                if (outputTypeBuilder == null){
                    // Sized from previewBitmap as it is when the first converted frame arrives.
                    // Kept until beginPreview or release clears the builder.
                    outputTypeBuilder = new Type.Builder(renderScript,Element.RGBA_8888(renderScript)).setX(previewBitmap.getWidth()).setY(previewBitmap.getHeight());
                    //可以理解为输出碗
                    outputAllocation = Allocation.createTyped(renderScript, outputTypeBuilder.create(), Allocation.USAGE_SCRIPT);
                }

                // Locks the frame callback object, not the UvcCamera, so it orders conversions
                // only against each other.
                synchronized (this) {
                    // Reads from the buffer's position. If fewer bytes remain than the array
                    // holds, ByteBuffer throws and the catch below drops the frame.
                    byteBuffer.get(frame, 0, frame.length);

                    //将YUV数据从YUV碗里倒入输入碗中
                    inputAllocation.copyFrom(frame);

                    //将输入碗交给转换脚本
                    yuvConverter.setInput(inputAllocation);

                    //将转换好的内容放入输出碗中
                    yuvConverter.forEach(outputAllocation);

                    //将结果从输出碗拿到Bitmap碗
                    outputAllocation.copyTo(previewBitmap);

                    if (previewCallback != null) {
                        previewCallback.onPreviewFrame(previewBitmap);
                    }
                }
            } catch (Exception e) {
                // A failed conversion is only printed. The finally still counts the frame and
                // re-arms the watchdog, so failures while frames keep arriving are never reported
                // as a stall.
                e.printStackTrace();
            } finally {
                calTimeArray();

                armErrorTimer();
            }
        }
    };
    
    private final ICameraHelper.StateCallback stateCallback = new UvcStateCallback();

    private class UvcStateCallback implements ICameraHelper.StateCallback {

        @Override
        public void onAttach(UsbDevice device) {
            if (device == null) {
                LogUtils.print("sf camera uvc callback onAttach device is null");
            } else {
                LogUtils.print( "sf camera uvc callback onAttach :" + device.getDeviceName());
            }
            // A null device is logged and is still passed on here.
            selectUsbDevice(device);
        }

        @Override
        public void onCameraClose(UsbDevice device) {
            LogUtils.print("sf camera uvc callback onCameraClose :");
            // Removing the surface and clearing cameraOpened makes the next openCamera discard
            // this helper and build a new one.
            cancelErrorTimers();
            if (cameraHelper != null && previewSurface != null) {
                cameraHelper.removeSurface(previewSurface);
            }
            cameraOpened = false;
        }

        @Override
        public void onCameraOpen(UsbDevice device) {
            if (device == null) {
                LogUtils.print( "sf camera uvc callback onOpen device is null");
            } else {
                LogUtils.print( "sf camera uvc callback onOpen :" + device.getDeviceName());
            }
            Size size = cameraHelper.getPreviewSize();
            // A null size keeps the previous preview size, which is 640x480 on the first open.
            if (size != null) {
                updatePreviewSize(UvcCamera.this, size);
            }
            // beginPreview reports onOpenSuccess or onOpenFailed itself; the steps below run
            // either way.
            beginPreview(UvcCamera.this);
            LogUtils.print("uvc camera wrap on open, image width:"+previewBitmap.getWidth()+", height:"+previewBitmap.getHeight()+", getSupportedSizeList"+cameraHelper.getSupportedSizeList()+", getSupportedFormatList"+cameraHelper.getSupportedFormatList());
            // closeCamera may have freed the surfaces, so they are recreated before being attached
            // to the helper.
            createSurface();
            if (previewSurface != null) {
                cameraHelper.addSurface(previewSurface, false);
            }
            cameraOpened = true;
        }

        @Override
        public void onCancel(UsbDevice device) {
            LogUtils.print("sf camera uvc callback onCancel new onAttach:");
            // Clears the selection only for the chosen device, so the next attach can select
            // again.
            if (device.equals(usbDevice)) {
                usbDevice = null;
            }

        }

        @Override
        public void onDetach(UsbDevice device) {
            LogUtils.print("sf camera uvc callback onDetach :");
            // Stops any pending stall report once the device is unplugged.
            cancelErrorTimers();
            if (device.equals(usbDevice)) {
                usbDevice = null;
            }
        }

        @Override
        public void onDeviceClose(UsbDevice device) {
            cancelErrorTimers();
            LogUtils.print("sf camera uvc callback onDeviceClose device:");

        }

        @Override
        public void onDeviceOpen(UsbDevice device, boolean isFirstOpen) {

            if (device == null) {
                LogUtils.print("sf camera uvc callback onConnect device is null");

            } else {
                LogUtils.print("sf camera uvc callback onConnect :" + device.getDeviceName()+", createnew:"+isFirstOpen);

            }
            // Runs the authorization check and the open request; the frame callback below is
            // installed whether or not that succeeds.
            openCameraIfReady(UvcCamera.this);
            cameraHelper.setButtonCallback(new IButtonCallback() {
                @Override
                public void onButton(int button, int state) {
                }
            });

            LogUtils.print("sf camera uvc callback onConnect cur select size:" + previewSize);
            cameraHelper.setFrameCallback(frameCallback, 3);

        }
    }

    static void updatePreviewSize(UvcCamera wrapper,Size size) {
        // Updates the shared size object in place and saves it through the config, so initialize
        // must already have set cameraConfig. It also allocates a bitmap of the new size, which
        // beginPreview replaces right after.
        wrapper.previewSize.width = size.width;
        wrapper.previewSize.height = size.height;
        wrapper.cameraConfig
                .configSp
                .savePreviewSize(wrapper.previewSize);
        wrapper.previewBitmap = Bitmap.createBitmap(wrapper
                .previewSize.width, wrapper
                .previewSize.height, Bitmap.Config.ARGB_8888);
        if (wrapper.statusCallback != null) {
            wrapper.statusCallback.onCameraParamChanged(wrapper.cameraConfig);
        }
    }

    static void beginPreview(UvcCamera wrapper) {
        try {
            wrapper.previewBitmap = Bitmap.createBitmap(wrapper.previewSize.width,
                    wrapper.previewSize.height, Bitmap.Config.ARGB_8888);
            // The size may differ from the last preview's, so the next frame rebuilds the frame
            // array and both allocations.
            wrapper.inputTypeBuilder = null;
            wrapper.outputTypeBuilder = null;
            if (wrapper.previewCallback != null) {
                wrapper.previewCallback.onPreviewStart(wrapper.previewSize.width,
                        wrapper.previewSize.height);
            }
            // The watchdog is armed right after starting, so if no frame arrives within about five
            // seconds the status listener gets onCameraError.
            wrapper.cameraHelper.startPreview();
            wrapper.armErrorTimer();
            if (wrapper.statusCallback != null) {
                wrapper.statusCallback.onOpenSuccess();
            }
        } catch (Throwable e) {
            LogUtils.print("uvc camera wrapper do start preview exception:"+Log.getStackTraceString(e));
            if (wrapper.statusCallback != null) {
                wrapper.statusCallback.onOpenFailed(e.getMessage());
            }
        }
    }
    static void openCameraIfReady(UvcCamera wrapper) {
        // Without a helper this only logs and returns, and no status callback fires.
        if (wrapper.cameraHelper == null) {
            LogUtils.print("camera uvc do open");
            return;
        }
        if (wrapper.statusCallback != null) {
            wrapper.statusCallback.onOpenStart(wrapper.cameraConfig);
        }
        int res = SFCameraManager.checkAuth(wrapper.context);
        SFCameraMethods.printLogI("camera uvc check sf res:" + res);
        // Any non-zero result aborts the open. For example, res 3 is reported as SF-UVC permission
        // denied(3) and the helper's openCamera is never called.
        if (res != 0) {
            if (wrapper.statusCallback != null) {
                wrapper.statusCallback.onOpenFailed("SF-UVC permission denied(" + res + ")");
            }
            return;
        }
        wrapper.cameraHelper.openCamera();
    }

    public void selectUsbDevice(UsbDevice device) {
        // The first device wins. Later attaches are ignored until onCancel, onDetach or a helper
        // release clears the selection. Without a helper the device is only remembered.
        if (usbDevice == null) {
            usbDevice = device;
            // Clearing the flag means the next openCamera rebuilds the helper.
            cameraOpened = false;
            if (cameraHelper != null) {
                cameraHelper.selectDevice(device);
            }
        }
    }
}
