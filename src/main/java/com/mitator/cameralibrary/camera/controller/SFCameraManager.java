/*
 * Picks one camera backend from the configured camera type, checks the app license before opening
 * it, and passes status and preview callbacks to that backend. Call init first, because openCamera
 * and getCameraMatrix use the backend and config that init stores. openCamera runs the license
 * check on the caller's thread, then opens the camera and starts preview on a new worker thread. A
 * failure there clears the open flag and is reported through onOpenFailed; otherwise the backend's
 * error timer is armed. release drops the backend and resets both flags, so init can run again.
 */
package com.mitator.cameralibrary.camera.controller;

import android.content.Context;
import android.text.TextUtils;

import com.mitator.auth.SFAuthErrorCode;
import com.mitator.auth.SFAuthManager;
import com.mitator.auth.bean.SFAuthInfo;
import com.mitator.auth.utils.SFUtils;
import com.mitator.cameralibrary.camera.CameraMatrix;
import com.mitator.cameralibrary.camera.SFCameraConfig;
import com.mitator.cameralibrary.camera.SFCameraPreviewSize;
import com.mitator.cameralibrary.config.SFCameraMethods;
import com.mitator.cameralibrary.utils.LogUtils;
import com.mitator.check.jni.ImageProc;

import java.util.ArrayList;
import java.util.List;

public class SFCameraManager {

    private SFCamera camera;
    private Context context;

    private SFCameraConfig cameraConfig;
    private SFCamera.CameraPreviewCallback previewCallback;
    private SFCamera.CameraStatusCallback statusCallback;
    //相机不会重复启动
    private boolean cameraOpen = false;
    /**
     * Makes init run only once; release sets it back to false.
     */
    private boolean initialized = false;
    /**
     * Static, so every manager shares one key: checkAuth sends it unchanged, while setAppAuth
     * gives the native side its md5.
     */
    private static String appAuth;

    /**
     * Product number that checkAuth passes to the auth manager with the app key.
     */
    public static final String ProductNo = "31000";

    /**
     * An empty key is only logged and ignored, so any key set earlier stays in use. A non-empty
     * key is stored for checkAuth and passed, md5-hashed, to the native image processing.
     */
    public static void setAppAuth(String appAuth) {
        if (TextUtils.isEmpty(appAuth)) {
            SFCameraMethods.printLogI("sf camera set app auth is empty");
            return;
        }
        SFCameraManager.appAuth = appAuth;
        SFCameraMethods.printLogI("sf camera set app auth:" + appAuth.substring(0, 5));
        ImageProc.setAppAuth(SFUtils.md5(appAuth));
    }

    public SFCameraManager(Context context) {
        this.context = context;
    }

    /**
     * Clears cameraOpen before closing the backend so a later openCamera goes ahead. The backend
     * object is kept, so reopening does not need another init.
     */
    public synchronized void closeCamera() {
        SFCameraMethods.printLogI("sf camera manager close");
        cameraOpen = false;
        if (camera != null) {
            camera.closeCamera();
        }
        SFCameraMethods.printLogI("sf camera manager end");
    }

    /**
     * Needs init to have run, because it reads both camera and cameraConfig. The matrix rotates by
     * the stored angle for the current camera id, then scales, both about the preview centre. The
     * centre uses integer division, so a 641-pixel-wide preview pivots at x = 320.
     */
    public CameraMatrix getCameraMatrix(float scaleX, float scaleY) {
        CameraMatrix matrix = new CameraMatrix();
        int previewWidth = camera.getPreviewWidth();
        int previewHeight = camera.getPreviewHeight();
        int cameraId = cameraConfig.configSp.getCameraId();
        float rotate = cameraConfig.configSp.getRotateAngle(cameraId);
        //旋转角度
        matrix.setRotate(rotate,previewWidth / 2, previewHeight / 2);
        //镜像
        boolean flip = cameraConfig.configSp.getFlipFlag(cameraId);
        // The x scale is negative when the flip flag is false: with scaleX 1.5 and a 640x480
        // preview, x is scaled by -1.5 about x = 320, which mirrors the image.
        matrix.postScale(flip ? 1 * scaleX : -1 * scaleX, 1 * scaleY, previewWidth / 2, previewHeight / 2);
        return matrix;
    }

    /**
     * Prefers the callback the live backend holds and falls back to the stored one when there is
     * no backend yet or after release.
     */
    public SFCamera.CameraPreviewCallback getCameraPreviewCallback() {
        if (camera != null) {
            return camera.getCameraPreviewCallback();
        }
        return previewCallback;
    }

    public SFCamera.CameraStatusCallback getCameraStatusCallback() {
        if (camera != null) {
            return camera.getCameraStatusCallback();
        }
        return statusCallback;
    }

    /**
     * Returns an empty list when there is no backend or the backend reports no sizes. Sizes
     * narrower than 640 pixels are left out, so 320x240 is dropped while 640x480 stays.
     */
    public List<SFCameraPreviewSize> getSupportedPreviewSize() {
        List<SFCameraPreviewSize> sizes = new ArrayList<>();
        if (camera != null) {
            List<SFCameraPreviewSize> list = camera.getSupportedPreviewSize();
            if (list == null || list.isEmpty()) {
                return sizes;
            }
            for (SFCameraPreviewSize size :
                    list) {
                if (size.width < 640) {
                    continue;
                }
                // Duplicates are removed through List.contains, which relies on how
                // SFCameraPreviewSize defines equals.
                if (!sizes.contains(size)) {
                    sizes.add(size);
                }
            }
        }
        return sizes;
    }

    /**
     * A second call before release returns at once and ignores its arguments.
     */
    public synchronized void init(SFCameraConfig config, SFCamera.CameraStatusCallback statusCallback, SFCamera.CameraPreviewCallback previewCallback) {
        if (initialized) {
            return;
        }
        this.cameraConfig = config;
        this.statusCallback = statusCallback;
        this.previewCallback = previewCallback;
        // Types 1 to 4 each pick their own backend class. Any other value, 0 or negative included,
        // falls back to the legacy controller.
        int type = config.configSp.getCameraType();
        //创建相机类型
        if (type == 1) {
            camera = new LegacyCameraController(this.context);
        } else if (type == 2) {
            camera = new Camera2Wrapper(this.context);
        } else if (type == 3) {
            camera = new UvcCamera(this.context);
        } else if (type == 4) {
            camera = new CameraXWrapper(this.context);
        } else {
            camera = new LegacyCameraController(this.context);
        }
        // Callbacks are attached before initialize, so events raised while the backend initialises
        // already reach them.
        camera.setCameraStatusCallback(this.statusCallback);
        camera.setCameraPreviewCallback(this.previewCallback);
        camera.initialize(cameraConfig);
        initialized = true;

    }


    /**
     * Sends the stored config object to the status callback; nothing happens when no callback is
     * set.
     */
    public synchronized void notifyCameraParamChanged() {
        if (statusCallback != null) {
            this.statusCallback.onCameraParamChanged(cameraConfig);
        }
    }

    /**
     * Holds the instance lock only while the license check runs and the worker thread starts; the
     * actual open happens outside the lock.
     */
    public synchronized void openCamera() {
        LogUtils.print("open camera already open, already open:" + cameraOpen);
        if (cameraOpen) {
            return;
        }
        //权限校验
        int res = checkAuth(context);
        SFCameraMethods.printLogI("camera manager check sf res:" + res);
        // On a non-zero check result cameraOpen stays false. The failure message carries the
        // camera type and the numeric result.
        if (res != 0) {
            if (statusCallback != null) {
                statusCallback.onOpenFailed("SFM-" + cameraConfig.configSp.getCameraType() + " permission denied(" + res + ")");
            }
            return;
        }
        // Set before the thread starts, so a second call made while the first open is still
        // running returns early.
        cameraOpen = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    LogUtils.print("camera manager open camera before open");
                    camera.openCamera();
                    camera.startPreview();
                    LogUtils.print("camera manager open camera finish open");
                } catch (Exception e) {
                    // Runs on the worker thread, so onOpenFailed is called from that thread and
                    // not from the caller's thread.
                    cameraOpen = false;
                    SFCameraMethods.printLogE("camera manager onError exception:", e);
                    if (statusCallback != null) {
                        statusCallback.onOpenFailed(e.getMessage());
                    }
                } finally {
                    //启动错误检查
                    // Only while the open stands, so a failed open reports no camera error later.
                    if (cameraOpen) {
                        sendCameraCheckMessage();
                    }
                }
            }
        }.start();
    }

    public void pauseConvertImage(boolean pause) {
        if (camera != null) {
            camera.pauseConvertImage(pause);
        }

    }

    /**
     * Releases and drops the backend and clears both callbacks and both flags, so the next step
     * has to be init, not openCamera.
     */
    public synchronized void release() {
        SFCameraMethods.printLogI("sf camera manager release enter:" + camera);
        if (camera != null) {
            camera.release();
            camera = null;
        }
        previewCallback = null;
        statusCallback = null;
        initialized = false;
        cameraOpen = false;
        SFCameraMethods.printLogI("sf camera manager release end");
    }


    /**
     * Does nothing without a backend. openCamera calls it after a successful open.
     */
    public void sendCameraCheckMessage() {
        if (camera != null) {
            camera.armErrorTimer();
        }
    }

    /**
     * Stores the callback and passes it on to a live backend. A later init replaces it with the
     * callback given to init.
     */
    public void setCameraPreviewCallback(SFCamera.CameraPreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
        if (camera != null) {
            camera.setCameraPreviewCallback(this.previewCallback);
        }
    }

    public void setCameraStatusCallback(SFCamera.CameraStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
        if (camera != null) {
            camera.setCameraStatusCallback(this.statusCallback);
        }
    }


    /**
     * An empty key returns -6002 at once, without calling the auth manager. Otherwise SUCCESS maps
     * to 0, each listed license code maps to its own negative number (not-activated and
     * deactivated both give -1007), and any other code gives -1006.
     */
    static int checkAuth(Context context) {
        if (TextUtils.isEmpty(appAuth)) {
            SFCameraMethods.printLogI("sf camera check camera, app auth is empty");
            return -6002;
        }
        try {
            SFAuthManager sfAuthManager = SFAuthManager.getInstance(context);
            SFAuthInfo sfAuthInfo = new SFAuthInfo();
            sfAuthInfo.appAuth = appAuth;
            sfAuthInfo.productNo = ProductNo;
            // The auth info is set again on every check, so a key changed through setAppAuth takes
            // effect on the next openCamera.
            sfAuthManager.setAuthInfo(sfAuthInfo);
            SFAuthErrorCode code = sfAuthManager.checkLicense();
            if (code == SFAuthErrorCode.SUCCESS) {
                return 0;
            } else {
                if(code == SFAuthErrorCode.LICENSE_EXPIRED) {
                    return -1002;
                } else if(code == SFAuthErrorCode.LICENSE_INVALID) {
                    return -1001;
                } else if (code == SFAuthErrorCode.LICENSE_NOT_ACTIVATED){
                    return -1007;
                } else if (code == SFAuthErrorCode.LICENSE_DEACTIVED){
                    return -1007;
                } else {
                    return -1006;
                }
            }
        } catch (NoClassDefFoundError e) {
            // A missing auth class is rethrown as a RuntimeException, so openCamera throws on the
            // caller's thread instead of returning a code.
            LogUtils.print("sf camera mgr inner exception1:" + e.getMessage());
            throw new RuntimeException("缺少依赖库:" + e.getMessage());
        } catch (Exception e) {
            LogUtils.print("sf camera mgr inner exception2:" + e.getMessage());
            // Any other exception from the auth calls becomes -6009, and openCamera then reports
            // it like a failed check.
            return -6009;
        }
    }

    public static String getVersion() {
        return "20240726.207af65";
    }
}
